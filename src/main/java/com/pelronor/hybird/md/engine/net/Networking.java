/*
 * Creates request builders and keeps a registry of requests in flight so they can be cancelled by
 * tag. ANRequest.run adds a request through started before executing and removes it through
 * finished when its worker ends. All three registry methods lock on the Networking class. Every
 * request shares the one OkHttpClient and its connection pool.
 */
package com.pelronor.hybird.md.engine.net;

import com.pelronor.hybird.md.engine.net.okhttp.common.ANRequest;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * Entry to the HTTP client: request builders, and cancelling by tag.
 */
public class Networking {
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Only requests that have started running are listed here, so a request that is built but
     * never run cannot be cancelled by tag.
     */
    private static final List<ANRequest> running = new ArrayList<>();

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.DownloadBuilder download(String url, String dir, String fileName) {
        return new ANRequest.DownloadBuilder(url, dir, fileName);
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static synchronized void started(ANRequest request) {
        running.add(request);
    }

    public static synchronized void finished(ANRequest request) {
        running.remove(request);
    }

    /** Cancels every running request with this tag. */
    public static synchronized void cancel(Object tag) {
        for (ANRequest request : new ArrayList<>(running)) {
            // A null tag matches nothing. A matching download that is past its cancel threshold
            // ignores the call.
            if (tag != null && tag.equals(request.getTag())) {
                request.cancel();
            }
        }
    }
}
