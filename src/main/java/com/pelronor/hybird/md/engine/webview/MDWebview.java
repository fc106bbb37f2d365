/*
 * JavaScript calls native code through an injected Bridge and gets its answers through
 * window.mdCallback. Bridge methods run on a WebView background thread and post their work to this
 * view's main thread, so events and modules are only ever touched from that thread. Page modules
 * are created on first use, by reflection on the class name that the config gives. They are cached
 * per webview and released by clean.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.window.MDWindow;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine's WebView. The page reaches it as window.MDBridge: it registers event listeners,
 * opens frames and calls page modules (named by the app's config); callbacks run the page's
 * window.mdCallback(callbackId, data, err).
 */
@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
public class MDWebview extends WebView {
    public static final String BRIDGE_NAME = "MDBridge";

    private final MDWindow window;
    // Maps an event name to the page's callback id; adding a listener again under the same name
    // replaces the earlier one.
    private final HashMap<String, CallbackInfo> events = new HashMap<>();
    // Holds one module instance per name the page passes, for this webview only.
    private final HashMap<String, MDModule> modules = new HashMap<>();

    public MDWebview(Context context, MDWindow window) {
        super(context);
        this.window = window;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public HashMap<String, CallbackInfo> getEvents() {
        return events;
    }

    /** The names of the events the page listens to, as a JSON array. */
    public String getEventListeners() {
        // The order follows the HashMap's key set, so it is not stable; with no listeners the
        // result is "[]".
        return new JSONArray(events.keySet()).toString();
    }

    public void executeCallback(final CallbackInfo info) {
        // Each argument becomes a quoted JSON string literal, or the bare token null. For example,
        // callbackId "7", data null and err "x" give window.mdCallback("7",null,"x").
        final String script = "javascript:window.mdCallback(" + literal(info.callbackId) + ","
                + literal(info.data) + "," + literal(info.err) + ")";
        // Posting lets any thread call this; the script itself is evaluated on the view's thread.
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private static String literal(String text) {
        return text == null ? "null" : JSONObject.quote(text);
    }

    /** Cleans the page modules of this webview. */
    public void clean() {
        // Each cached module is cleaned and then dropped, so a later call builds a fresh instance.
        for (MDModule module : modules.values())
            module.clean();
        modules.clear();
    }

    private MDModule getModule(String name) throws Exception {
        MDModule module = modules.get(name);
        if (module == null) {
            String className = MDModlueUtil.getModuleClass(name, getContext());
            if (className == null)
                throw new IllegalArgumentException("no module " + name + " in Config.json");
            // The class must have a public (Context, MDWebview) constructor; otherwise this
            // throws, and the error ends up in call's error callback.
            module = (MDModule) Class.forName(className).getConstructor(Context.class, MDWebview.class)
                    .newInstance(getContext(), this);
            modules.put(name, module);
        }
        return module;
    }

    /** What the page calls; each call runs on the main thread. */
    public class Bridge {

        @JavascriptInterface
        public void addEventListener(final String name, final String callbackId) {
            post(new Runnable() {
                @Override
                public void run() {
                    events.put(name, new CallbackInfo(callbackId, null, null));
                }
            });
        }

        @JavascriptInterface
        public void call(final String module, final String method, final String param, final String callbackId) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MDModule target = getModule(module);
                        // The method is looked up by name and must take exactly two String
                        // parameters, param and callbackId; any value it returns is dropped.
                        target.getClass().getMethod(method, String.class, String.class).invoke(target, param, callbackId);
                    } catch (Exception e) {
                        // Every failure is logged and answered with the error text as err. That
                        // covers an unknown module, a missing method, or an exception thrown
                        // inside the method and wrapped by invoke.
                        MDModlueUtil.log(module + "." + method + ": " + e);
                        executeCallback(new CallbackInfo(callbackId, null, String.valueOf(e)));
                    }
                }
            });
        }

        @JavascriptInterface
        public void openFrame(final String name, final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Passes the request to the owning window, which lays the frame over its main
                    // page.
                    window.openFrame(name, url);
                }
            });
        }

        @JavascriptInterface
        public void openFrameGroup(final String group, final String name, final String url) {
            post(new Runnable() {
                @Override
                public void run() {
                    window.openFrameGroup(group, name, url);
                }
            });
        }
    }
}
