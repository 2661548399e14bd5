// Stand-in for Volley's RequestQueue (Google's artifact is not served here): a started queue sends
// each request over HttpURLConnection on a worker thread and delivers the answer there.
package com.android.volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    /** Indexed by the request's method number. */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final Cache cache;
    private final List<Request<?>> waiting = new ArrayList<>();
    private ExecutorService executor;

    public RequestQueue(Cache cache) {
        this.cache = cache;
    }

    public Cache getCache() {
        return cache;
    }

    public synchronized void start() {
        stop();
        executor = Executors.newFixedThreadPool(4);
        for (Request<?> request : waiting) {
            executor.execute(() -> perform(request));
        }
        waiting.clear();
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Requests added before start() wait for it. */
    public synchronized <T> Request<T> add(Request<T> request) {
        if (executor == null) {
            waiting.add(request);
        } else {
            executor.execute(() -> perform(request));
        }
        return request;
    }

    /**
     * Unlike Volley, which delivers results on the main thread and serves cacheable requests from
     * the Cache, this stub delivers on the pool thread and never uses the cache.
     */
    private <T> void perform(Request<T> request) {
        while (true) {
            VolleyError error;
            boolean retry;
            try {
                NetworkResponse response = send(request);
                if (response.statusCode >= 200 && response.statusCode <= 299) {
                    Response<T> parsed = request.parseNetworkResponse(response);
                    if (parsed.isSuccess()) {
                        request.deliverResponse(parsed.result);
                    } else {
                        request.deliverError(parsed.error);
                    }
                    return;
                }
                // Every non-2xx status becomes a plain VolleyError, retried under
                // shouldRetryServerErrors; Volley raises subclasses such as ServerError and ties
                // that flag to 5xx statuses.
                error = new VolleyError(response);
                retry = request.shouldRetryServerErrors;
            } catch (IOException e) {
                // Here a timeout is retried only under shouldRetryConnectionErrors; Volley always
                // passes socket timeouts to the retry policy.
                error = new VolleyError(e);
                retry = request.shouldRetryConnectionErrors;
            }
            if (!retry) {
                request.deliverError(error);
                return;
            }
            try {
                request.retryPolicy.retry(error);
            } catch (VolleyError last) {
                request.deliverError(last);
                return;
            }
        }
    }

    private static NetworkResponse send(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            int timeout = request.retryPolicy.getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(METHODS[request.method]);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            boolean sendsBody = request.method == 1 || request.method == 2 || request.method == 7;
            if (sendsBody && body != null && body.length > 0) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            connection.getHeaderFields().forEach((name, values) -> {
                if (name != null) {
                    headers.put(name, String.join(", ", values));
                }
            });
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(data);
                }
            }
            return new NetworkResponse(status, data.toByteArray(), headers);
        } finally {
            connection.disconnect();
        }
    }
}
