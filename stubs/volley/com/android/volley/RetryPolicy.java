// Stand-in for Volley's RetryPolicy (Google's artifact is not served here).
package com.android.volley;

public interface RetryPolicy {

    int getCurrentTimeout();

    /** Returns to send the request again, or throws to deliver the error. */
    void retry(VolleyError error) throws VolleyError;
}
