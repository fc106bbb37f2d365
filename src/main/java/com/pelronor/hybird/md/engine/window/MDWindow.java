/*
 * The window's view tree is built once in onCreate: a FrameLayout that holds the main MDWebview.
 * The window is registered in WindowNameCache under its name until onDestroy. Frames and frame
 * groups are extra MDBrowser layers on that layout, reused by name, so reopening one only loads a
 * new url. On destroy, the modules of every webview are cleaned before the name leaves the cache.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;

import pelronor.WindowNameCache;

/**
 * A window: its page in an MDWebview on the "WindowParam" argument's realUrl, with the frames
 * the page opens over it.
 */
public class MDWindow extends MDFragment {
    private WindowParam windowParam;
    private FrameLayout layout;
    private MDWebview mainWebview;
    private final HashMap<String, MDBrowser> frames = new HashMap<>();
    private final HashMap<String, HashMap<String, MDBrowser>> frameGroups = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold a WindowParam under "WindowParam", or the next line throws a
        // NullPointerException.
        windowParam = getArguments().getParcelable("WindowParam");
        WindowNameCache.put(windowParam.name, windowParam);
        layout = new FrameLayout(getActivity());
        // Built here rather than in onCreateView, so the page outlives its view being torn down
        // and rebuilt while the window waits on the back stack.
        mainWebview = new MDWebview(getActivity(), this);
        layout.addView(mainWebview);
        mainWebview.loadUrl(windowParam.realUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a rebuild the same layout may still be attached to its old parent. It is detached
        // first because a view can have only one parent.
        if (layout.getParent() != null)
            ((ViewGroup) layout.getParent()).removeView(layout);
        return layout;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The global setting is read at each transition: a 300 ms fade in when entering and a fade
        // out when leaving.
        if (MDAnimation.FADE.equals(MDAnimation.currentWindowAnimation)) {
            Animation fade = enter ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
            fade.setDuration(300);
            return fade;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /** Opened again while on top: the page loads anew. */
    @Override
    public void onNewBundle(Bundle bundle) {
        mainWebview.reload();
    }

    public MDWebview getMainWebview() {
        return mainWebview;
    }

    public HashMap<String, MDBrowser> getFrames() {
        return frames;
    }

    public HashMap<String, HashMap<String, MDBrowser>> getFrameGroups() {
        return frameGroups;
    }

    public void openFrame(String name, String url) {
        // An existing frame of that name is reused and just loads the new url; otherwise a new
        // frame is stacked above everything added before it.
        frames.put(name, addFrame(frames.get(name), url));
    }

    public void openFrameGroup(String group, String name, String url) {
        // A group is created on first use, and frame names only need to be unique within their
        // group.
        HashMap<String, MDBrowser> browsers = frameGroups.get(group);
        if (browsers == null) {
            browsers = new HashMap<>();
            frameGroups.put(group, browsers);
        }
        browsers.put(name, addFrame(browsers.get(name), url));
    }

    private MDBrowser addFrame(MDBrowser browser, String url) {
        if (browser == null) {
            browser = new MDBrowser(getActivity(), this);
            // Added last, so it is drawn above the main page and every earlier frame.
            layout.addView(browser);
        }
        browser.getMdWebview().loadUrl(url);
        return browser;
    }

    /** The window is closed: the page modules of its webviews are cleaned. */
    public void handleViewDisapper() {
        mainWebview.clean();
        for (MDBrowser browser : frames.values())
            browser.getMdWebview().clean();
        for (HashMap<String, MDBrowser> group : frameGroups.values())
            for (MDBrowser browser : group.values())
                browser.getMdWebview().clean();
    }

    @Override
    public void onDestroy() {
        handleViewDisapper();
        WindowNameCache.remove(windowParam.name);
        super.onDestroy();
    }
}
