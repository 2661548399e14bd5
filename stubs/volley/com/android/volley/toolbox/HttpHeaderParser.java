// Stand-in for Volley's toolbox.HttpHeaderParser (Google's artifact is not served here).
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHeaderParser {

    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    /** An entry for the response, kept until Cache-Control's max-age has passed (none: already stale). */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.lastModified = now;
        String cacheControl = response.headers == null ? null : response.headers.get("Cache-Control");
        Matcher maxAge = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl);
        entry.ttl = maxAge.find() ? now + Long.parseLong(maxAge.group(1)) * 1000 : now;
        return entry;
    }
}
