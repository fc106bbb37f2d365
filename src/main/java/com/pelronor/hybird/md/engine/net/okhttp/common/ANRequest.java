/*
 * Wraps one okhttp3 call with its tag, priority, executor and, for downloads, its target file. run
 * registers the request with Networking, executes the call on the executor, passes a successful
 * response to a Step and any failure to fail, and unregisters it in a finally block. Every result,
 * progress tick and error reaches the listener through deliver, which posts to the main thread and
 * drops the runnable if the request has been cancelled by then. The builders collect URL, query,
 * headers and body, and freeze them into an okhttp3 Request when build is called.
 */
package com.pelronor.hybird.md.engine.net.okhttp.common;

import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.net.Networking;
import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadProgressListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.OkHttpResponseAndStringRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request of the client: built by its builder, run on its executor with okhttp3, its results
 * delivered on the main thread. A cancelled request delivers nothing.
 */
public class ANRequest {
    /**
     * Shared by every request built without its own executor.
     */
    private static final Executor defaultExecutor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Object tag;
    private final Request request;
    private final Priority priority;
    private final Executor executor;
    private final File downloadFile;
    private final int percentageThresholdForCancelling;
    private DownloadProgressListener downloadProgressListener;
    /**
     * Written by the worker thread and read by cancel on any thread.
     */
    private volatile Call call;
    private volatile boolean canceled;
    /**
     * Updated by the download loop and read by cancel to decide whether cancelling is still
     * allowed.
     */
    private volatile int percentDone;

    private ANRequest(Builder<?> builder, Request request, File downloadFile) {
        this.tag = builder.tag;
        this.request = request;
        this.priority = builder.priority;
        this.executor = builder.executor != null ? builder.executor : defaultExecutor;
        this.downloadFile = downloadFile;
        this.percentageThresholdForCancelling = builder.percentageThresholdForCancelling;
    }

    public Object getTag() {
        return tag;
    }

    /** Cancels the request, unless it is a download already past its threshold for cancelling. */
    public void cancel() {
        // Example: with a threshold of 50, cancel at 60 percent done is ignored, while at 40
        // percent it cancels. The default threshold of 0 always allows cancelling.
        if (percentageThresholdForCancelling > 0 && percentDone >= percentageThresholdForCancelling)
            return;
        canceled = true;
        // The call may not exist yet; in that case the worker sees canceled right after creating
        // it and stops.
        if (call != null)
            call.cancel();
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.downloadProgressListener = listener;
        return this;
    }

    public void getAsOkHttpResponseAndString(final OkHttpResponseAndStringRequestListener listener) {
        run(new Step() {
            @Override
            public void on(final Response response) throws IOException {
                // string reads the whole body on the worker thread and closes it, so the listener
                // gets the text without touching the network.
                final String body = response.body().string();
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(response, body);
                    }
                });
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        run(new Step() {
            @Override
            public void on(Response response) throws IOException {
                // -1 when the server sends no length; progress is then still reported, but
                // percentDone stays 0.
                final long total = response.body().contentLength();
                long done = 0;
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(downloadFile);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0)
                            percentDone = (int) (done * 100 / total);
                        // The running count is copied into a final local, because the posted
                        // runnable needs a value that no longer changes.
                        final long current = done;
                        if (downloadProgressListener != null) {
                            deliver(new Runnable() {
                                @Override
                                public void run() {
                                    downloadProgressListener.onProgress(current, total);
                                }
                            });
                        }
                    }
                } finally {
                    // The output file is closed before completion is posted, so the listener sees
                    // a finished file.
                    out.close();
                    in.close();
                }
                // Posted after all progress messages, and the main Handler runs them in order, so
                // completion always comes last.
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadComplete();
                    }
                });
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private interface Step {
        void on(Response response) throws IOException;

        void onError(ANError error);
    }

    private void run(final Step step) {
        Networking.started(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Example: ordinal 0 gives thread priority 3, ordinal 1 gives 5 and ordinal 2
                // gives 7.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2 * (priority.ordinal() - 1));
                try {
                    // The call is stored before canceled is checked. Together with cancel setting
                    // the flag before reading call, this ensures that at least one side sees the
                    // other, so a concurrent cancel is never lost.
                    call = Networking.getClient().newCall(request);
                    if (canceled)
                        return;
                    // execute blocks this worker until the headers arrive; a cancelled call fails
                    // with an IOException.
                    Response response = call.execute();
                    // Only 2xx statuses count as success; any other status is reported with its
                    // code and message.
                    if (response.isSuccessful()) {
                        step.on(response);
                    } else {
                        fail(step, new ANError(response.code(), response.message()));
                        // The unread failed response is closed so its connection is released.
                        response.close();
                    }
                } catch (IOException e) {
                    // Code 0 marks a failure with no HTTP status. For a cancelled call this error
                    // is later dropped by deliver.
                    fail(step, new ANError(0, e.getMessage()));
                } finally {
                    // The priority is restored because pooled threads are reused by other
                    // requests.
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    // Runs even on the early return for a cancelled request, so the registry never
                    // keeps finished requests.
                    Networking.finished(ANRequest.this);
                }
            }
        });
    }

    private void fail(final Step step, final ANError error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                step.onError(error);
            }
        });
    }

    private void deliver(final Runnable result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the runnable runs on the main thread, so a cancel after
                // posting still suppresses the result.
                if (!canceled)
                    result.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        final String url;
        Object tag;
        Priority priority = Priority.MEDIUM;
        Executor executor;
        int percentageThresholdForCancelling;
        /**
         * HashMaps, so the order of query parameters and headers is not fixed; a repeated key
         * keeps the last value given.
         */
        final Map<String, String> queryParameters = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();

        Builder(String url) {
            this.url = url;
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        public T setPriority(Priority priority) {
            this.priority = priority;
            return (T) this;
        }

        public T setExecutor(Executor executor) {
            this.executor = executor;
            return (T) this;
        }

        public T addQueryParameter(Map<String, String> queryParameters) {
            this.queryParameters.putAll(queryParameters);
            return (T) this;
        }

        public T addHeaders(Map<String, String> headers) {
            this.headers.putAll(headers);
            return (T) this;
        }

        Request.Builder request() {
            // HttpUrl.get throws IllegalArgumentException for a malformed URL, so that error
            // surfaces at build time.
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> q : queryParameters.entrySet())
                urlBuilder.addQueryParameter(q.getKey(), q.getValue());
            Request.Builder builder = new Request.Builder().url(urlBuilder.build());
            for (Map.Entry<String, String> h : headers.entrySet())
                builder.header(h.getKey(), h.getValue());
            return builder;
        }

        public ANRequest build() {
            // No body is set, so okhttp3 sends a GET.
            return new ANRequest(this, request().build(), null);
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super(url);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private String body = "";
        /**
         * Unless changed, a POST sends an empty plain-text body.
         */
        private String contentType = "text/plain; charset=utf-8";

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addStringBody(String body) {
            this.body = body;
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        @Override
        public ANRequest build() {
            // MediaType.get throws for a malformed content type, at build time.
            return new ANRequest(this, request().post(RequestBody.create(MediaType.get(contentType), body)).build(), null);
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        private final File file;

        public DownloadBuilder(String url, String dir, String fileName) {
            super(url);
            // The target is dir/fileName; the directory must already exist for FileOutputStream to
            // open the file.
            this.file = new File(dir, fileName);
        }

        public DownloadBuilder setPercentageThresholdForCancelling(int percentage) {
            this.percentageThresholdForCancelling = percentage;
            return this;
        }

        @Override
        public ANRequest build() {
            return new ANRequest(this, request().build(), file);
        }
    }
}
