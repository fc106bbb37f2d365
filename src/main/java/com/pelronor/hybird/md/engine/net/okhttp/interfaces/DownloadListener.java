/*
 * A pair of callbacks that ends a download: completion with no payload, or an ANError.
 */
package com.pelronor.hybird.md.engine.net.okhttp.interfaces;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;

public interface DownloadListener {
    void onDownloadComplete();

    void onError(ANError error);
}
