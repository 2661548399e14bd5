// Stand-in for Volley's toolbox.Volley (Google's artifact is not served here).
package com.android.volley.toolbox;

import android.content.Context;
import com.android.volley.Cache;
import com.android.volley.RequestQueue;

public class Volley {

    /** The queue sends nothing until its start() is called. */
    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(new Cache());
    }
}
