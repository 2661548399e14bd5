// Stand-in for Volley's Request (Google's artifact is not served here): the members the SDK uses.
package com.android.volley;

import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {

    final int method;
    final String url;
    private final Response.ErrorListener errorListener;
    RetryPolicy retryPolicy = new DefaultRetryPolicy();
    boolean shouldRetryConnectionErrors;
    boolean shouldRetryServerErrors;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public final Request<?> setShouldRetryConnectionErrors(boolean shouldRetryConnectionErrors) {
        this.shouldRetryConnectionErrors = shouldRetryConnectionErrors;
        return this;
    }

    public final Request<?> setShouldRetryServerErrors(boolean shouldRetryServerErrors) {
        this.shouldRetryServerErrors = shouldRetryServerErrors;
        return this;
    }

    /**
     * Always null in this stub, whereas Volley's version returns the form-encoded getParams() map
     * when a subclass supplies a non-empty one, and null otherwise.
     */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
