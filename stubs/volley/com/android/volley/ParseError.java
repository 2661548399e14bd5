// Stand-in for Volley's ParseError (Google's artifact is not served here).
package com.android.volley;

public class ParseError extends VolleyError {

    public ParseError(NetworkResponse response) {
        super(response);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
