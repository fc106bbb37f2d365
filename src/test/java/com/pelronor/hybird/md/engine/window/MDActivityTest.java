/*
 * Exercises MDActivity under Robolectric. Launching shows a root window, and MDFragmentManager
 * keeps a named stack of windows. Each window's MDWebview exposes a JavaScript bridge, and
 * lifecycle events are forwarded into pages as mdCallback scripts. Tests call the bridge object
 * taken from the shadow webview and read the last evaluated script to see results. Fragment work
 * is posted, so most steps are followed by idling the main looper. MDBCPCS keeps its config in the
 * static field bcdpConfig, which is cleared before each test so that every test reads the current
 * config.
 */
package com.pelronor.hybird.md.engine.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelronor.bcpcs.util.Constance;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDUncatchExHandler;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.bcpcs.MDBCPCS;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.ui.DemoApplication;
import com.pelronor.si.cd.ui.SiLogin;
import com.pelronor.testing.TestServer;

import cdsi.server.BusinessServer;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import pelronor.ActivityLifecycleHandler;

@RunWith(RobolectricTestRunner.class)
public class MDActivityTest {
    private static final String START = "file:///android_asset/index.html";
    /**
     * This is the test application; the first test checks that it is a DemoApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MDActivity> controller;
    private MDFragmentManager windows;

    @Before
    public void resetModuleConfig() throws Exception {
        java.lang.reflect.Field config = MDBCPCS.class.getDeclaredField("bcdpConfig");
        config.setAccessible(true);
        config.set(null, null);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; recreate later replaces
        // this instance, so the fragment manager must be fetched again.
        controller = Robolectric.buildActivity(MDActivity.class).setup();
        windows = controller.get().getMdFragmentManager();
        // Idling runs the posted transaction that shows the root window.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MDWebview.Bridge bridge(MDWebview webview) {
        // This is the object the webview registered as a JavaScript interface under BRIDGE_NAME;
        // calling it directly acts as page script would.
        return (MDWebview.Bridge) shadowOf(webview).getJavascriptInterface(MDWebview.BRIDGE_NAME);
    }

    private static String lastScript(MDWebview webview) {
        // This is null until some script has been evaluated in that webview, and the event test
        // relies on that.
        return shadowOf(webview).getLastEvaluatedJavascript();
    }

    @Test
    public void appStartsWithItsHandlersConfigAndSettings() {
        assertTrue(app instanceof DemoApplication);
        // The application installs MDUncatchExHandler's handler as the process-wide default.
        assertEquals(MDUncatchExHandler.getAppExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(MDModlueUtil.getThirdConfigInfo("yhbcp", app).contains("\"key\":\"hysb-demo\""));
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(3, SettingData.getInstance().getPoseNum());
        List<String> heard = new ArrayList<>();
        // A dynamic proxy implements the listener interface and records each method name it
        // receives, so the order of lifecycle callbacks can be compared as a list.
        MDApplication.getInstance().setActivityLifecycleListener((ActivityLifecycleHandler.ActivityLifecycleListener)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {ActivityLifecycleHandler.ActivityLifecycleListener.class},
                        (proxy, method, args) -> heard.add(method.getName())));
        // A plain Activity is enough, because the listener is set on the application and hears
        // every activity.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals("[onActivityCreated, onActivityStarted, onActivityResumed, onActivityPaused, "
                + "onActivityStopped, onActivityDestroyed]", heard.toString());
    }

    /** Run by README: the app's launcher, with the business server, and what its root window shows. */
    @Test
    public void launcherOpensTheRootWindowOnTheStartPage() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launcher intent must resolve to MDActivity.
        assertEquals(MDActivity.class.getName(), launch.getComponent().getClassName());
        JSONObject yhbcp = new JSONObject(MDModlueUtil.getThirdConfigInfo("yhbcp", app));
        // BusinessServer listens on the port of the configured host and gets the configured key;
        // try-with-resources stops it when the test ends.
        try (BusinessServer server = new BusinessServer(new URL(yhbcp.getString("host")).getPort(), yhbcp.getString("key"))) {
            launch();
            MDWebview page = windows.getTopWindowFragment().getMainWebview();
            assertEquals("[root]", windows.windowNames.toString());
            assertEquals(START, shadowOf(page).getLastLoadedUrl());
            String html = new String(app.getAssets().open("index.html").readAllBytes(), "UTF-8");
            // The printed text drops script blocks, the title and tags, then collapses whitespace,
            // leaving the page's visible words.
            System.out.println("window root: " + shadowOf(page).getLastLoadedUrl() + "\n  shows: "
                    + html.replaceAll("(?s)<script.*</script>|<title>.*</title>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());

            Constance.PERCON_CERT = "";
            // The arguments are the module name, the method, the JSON parameters and the callback
            // name that the await below looks for.
            bridge(page).call("bcpcs", "callBusiness", "{\"jybh\":\"query\"}", "query");
            // String.valueOf guards against a null last script while the reply is still pending.
            assertTrue(TestServer.await(() -> String.valueOf(lastScript(page)).contains("query")));
            System.out.println("  查询 -> " + lastScript(page));
            // After the call, the stored URL is the configured host with "/?" appended.
            assertEquals(yhbcp.getString("host") + "/?", SharedPreferenceUtil.getURL(app));
            // The result is JSON inside a script argument, so its quotes appear escaped, as in
            // \"yad907\":1.
            assertTrue(lastScript(page).contains("\\\"yad907\\\":1"));
        }
    }

    @Test
    public void windowStackOpensPopsAndGoesBack() {
        launch();
        // Window a is pushed with dispathcTranscation and b with startWindow, and both end up on
        // the same stack.
        windows.dispathcTranscation(new WindowParam("a", START + "#a"), 0, 0);
        idle();
        windows.startWindow(new WindowParam("b", START + "#b"));
        idle();
        assertEquals("[root, a, b]", windows.windowNames.toString());
        // Windows below the top one stay in the stack but are hidden.
        assertTrue(windows.findWindowFragment("a").isHidden());

        MDWebview pageA = windows.findWindowFragment("a").getMainWebview();
        WindowParam again = new WindowParam("a", START + "#a");
        again.reload = true;
        // Reopening an existing name with reload set pops every window above it (here b) and
        // reloads its page at the same URL.
        windows.startWindow(again);
        idle();
        assertEquals("[root, a]", windows.windowNames.toString());
        assertNull(windows.findWindowFragment("b"));
        assertEquals(START + "#a", shadowOf(pageA).getLastLoadedUrl());
        windows.startWindow(new WindowParam("a", START + "#a2"));
        // Without reload, reopening a with a new URL loads it in the same webview, right away and
        // without idling.
        assertEquals(START + "#a2", shadowOf(pageA).getLastLoadedUrl());

        windows.back();
        windows.back();
        assertEquals("[root]", windows.windowNames.toString());
        windows.startWindow(new WindowParam("c", START + "#c"));
        idle();
        windows.startWindow(new WindowParam("d", START + "#d"));
        idle();
        // popTo removes every window above the named one, here c and d.
        windows.popTo("root");
        idle();
        assertEquals("[root]", windows.windowNames.toString());

        windows.startWindow(new WindowParam("e", START + "#e"));
        idle();
        // A back press with e on top closes e and keeps the activity open.
        controller.get().onBackPressed();
        idle();
        assertEquals("root", windows.getTopWindowName());
        assertFalse(controller.get().isFinishing());
        // With only root left, a back press finishes the activity.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void windowStackFollowsTheRestoredBackStackAfterRecreation() {
        launch();
        windows.startWindow(new WindowParam("news", START + "#news"));
        idle();
        controller.recreate();
        // recreate builds a new activity instance, so the manager is read from it again.
        windows = controller.get().getMdFragmentManager();
        idle();
        // The window names are rebuilt from the restored fragments, and root and news keep their
        // order.
        assertEquals("[root, news]", windows.windowNames.toString());
        windows.startWindow(new WindowParam("b", START + "#b"));
        idle();
        assertTrue(windows.findWindowFragment("news").isHidden());
        windows.startWindow(new WindowParam("c", START + "#c"));
        idle();
        windows.popTo("root");
        idle();
        windows.startWindow(new WindowParam("b", START + "#b"));
        idle();
        // Starting the window that is already on top adds no second entry.
        windows.startWindow(new WindowParam("b", START + "#b"));
        idle();
        assertEquals("[root, b]", windows.windowNames.toString());
        android.support.v4.app.FragmentManager stack = controller.get().getSupportFragmentManager();
        // The support back stack holds one entry per window, root included, and the top entry is
        // named b.
        assertEquals(2, stack.getBackStackEntryCount());
        assertEquals("b", stack.getBackStackEntryAt(1).getName());
    }

    @Test
    public void pageEventsReachEveryWebview() {
        launch();
        MDWindow root = windows.getTopWindowFragment();
        // addEventListener maps a page event name to the JavaScript callback that should run for
        // it.
        bridge(root.getMainWebview()).addEventListener("pause", "onPause");
        bridge(root.getMainWebview()).openFrame("menu", START + "#menu");
        // A frame group has a name (tabs) and holds named frames (one).
        bridge(root.getMainWebview()).openFrameGroup("tabs", "one", START + "#one");
        idle();
        MDWebview frame = root.getFrames().get("menu").getMdWebview();
        MDWebview tab = root.getFrameGroups().get("tabs").get("one").getMdWebview();
        bridge(frame).addEventListener("pause", "menuPause");
        bridge(tab).addEventListener("resume", "tabResume");
        idle();
        // getEnentListeners returns the root window's registered event names as a JSON array.
        assertEquals("[\"pause\"]", windows.getEnentListeners("root", null));

        controller.pause();
        idle();
        // Pause reaches every webview that listens for it: the script calls window.mdCallback with
        // the callback name, an empty data string and null.
        assertEquals("javascript:window.mdCallback(\"onPause\",\"\",null)", lastScript(root.getMainWebview()));
        assertEquals("javascript:window.mdCallback(\"menuPause\",\"\",null)", lastScript(frame));
        // The tab listens only for resume, so nothing has been evaluated in it yet.
        assertNull(lastScript(tab));
        controller.resume();
        idle();
        assertEquals("javascript:window.mdCallback(\"tabResume\",\"\",null)", lastScript(tab));

        List<MDWebview> all = new ArrayList<>();
        // dispatchAllWebView visits the main webview, the frame and the tab once each.
        windows.dispatchAllWebView(null, (param, webview) -> all.add(webview));
        assertEquals(3, all.size());
    }

    @Test
    public void bcpcsModuleTakesTheCaPathOrLogsAMissingHost() throws Exception {
        // The test edits this config object directly and the module sees the edits, so the finally
        // block restores host and cakey for later tests.
        JSONObject yhbcp = MDConfigLoad.getConfig(app).getJSONObject("yhbcp");
        String host = yhbcp.getString("host");
        launch();
        try {
            yhbcp.put("cakey", "ca-1");
            windows.startWindow(new WindowParam("w", START + "#w"));
            idle();
            MDWebview page = windows.getTopWindowFragment().getMainWebview();
            // With cakey set and showCDSILogin true, callBusiness starts the SiLogin screen.
            bridge(page).call("bcpcs", "callBusiness", "{\"showCDSILogin\":true,\"yad906\":{}}", "login");
            idle();
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(SiLogin.class.getName(), started.getComponent().getClassName());
            // The login result arrives as a "com.si.cd.login" broadcast and goes to the page's
            // "login" callback as its data.
            app.sendBroadcast(new Intent("com.si.cd.login").putExtra("result", "{\"yad907\":1}"));
            idle();
            assertEquals("javascript:window.mdCallback(\"login\",\"{\\\"yad907\\\":1}\",null)", lastScript(page));

            windows.back();
            idle();
            // Closing window w leaves no broadcast receiver registered.
            assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

            // The static config is cleared again so that the module rereads the edited config with
            // its empty host.
            resetModuleConfig();
            yhbcp.put("host", "");
            bridge(windows.getTopWindowFragment().getMainWebview()).call("bcpcs", "download", "{}", "d");
            idle();
            // With no host configured, the module logs a request to set host and key under
            // MDModlueUtil.TAG.
            assertTrue(ShadowLog.getLogsForTag(MDModlueUtil.TAG).stream()
                    .anyMatch(log -> log.msg.equals("请在Config.json中配置host和key信息")));
        } finally {
            yhbcp.put("host", host).put("cakey", "");
        }
    }
}
