/*
 * Puts an MDWebview inside a pull-to-refresh container. Pulling reloads the page and clears the
 * spinner at once.
 */
package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDWindow;

/**
 * A frame of a window: an MDWebview that reloads when pulled down.
 */
public class MDBrowser extends SwipeRefreshLayout {
    private final MDWebview mdWebview;

    public MDBrowser(Context context, MDWindow window) {
        super(context);
        mdWebview = new MDWebview(context, window);
        addView(mdWebview);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                mdWebview.reload();
                // The spinner is cleared as soon as the reload is requested, not when loading
                // finishes, so it only flashes.
                setRefreshing(false);
            }
        });
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }
}
