/*
 * A single callback that reports the bytes received so far against the total expected.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

public interface DownloadProgressListener {
    void onProgress(long bytesDownloaded, long totalBytes);
}
