/*
 * Runs BCPCSTool and CdSi against a local BusinessServer under Robolectric and checks what reaches
 * the Callback. Each test starts a fresh server and empties Constance.PERCON_CERT before init, so
 * every test begins with no key and must apply for one. Results arrive through the shared success
 * and error references. call() waits for either one, fails on any error, and parses the success
 * text as JSON.
 */
package com.pelronor.bcpcs.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelronor.bcpcs.util.Constance;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.si.cd.ui.SiLogin;
import com.pelronor.testing.TestServer;

import cdsi.server.BusinessServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BCPCSToolTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Hold the last data given to the callback; tests reset the one they check, because a leftover
     * value would end a wait at once.
     */
    private final AtomicReference<String> success = new AtomicReference<>();
    private final AtomicReference<String> error = new AtomicReference<>();
    private final Callback callback = new Callback() {
        @Override
        public void onSucess(String data) {
            success.set(data);
        }

        @Override
        public void onError(String data) {
            error.set(data);
        }
    };
    private BusinessServer server;

    @Before
    public void startServer() throws Exception {
        server = new BusinessServer(0, "key-01");
        // Emptying the stored key makes the first call of each test apply for one, and tests read
        // it back to see whether that happened.
        Constance.PERCON_CERT = "";
        BCPCSTool.init(context, server.url(), "key-01");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Clears success but not error, so an error left by an earlier call fails this one too. The
     * download flag goes to handleBusByCusRsa unchanged.
     */
    private JSONObject call(String json, boolean download) throws Exception {
        success.set(null);
        BCPCSTool.handleBusByCusRsa(context, json, callback, download);
        // The reply arrives asynchronously, so the test waits through TestServer.await until
        // either reference is set.
        assertTrue(TestServer.await(() -> success.get() != null || error.get() != null));
        assertEquals(null, error.get());
        return new JSONObject(success.get());
    }

    @Test
    public void aSignedCallAppliesForTheKeyOnceThenInvokes() throws Exception {
        JSONObject reply = call("{\"jybh\":\"q1\"}", false);
        assertEquals(1, reply.getInt("yad907"));
        JSONObject echoed = reply.getJSONObject("yad909");
        assertEquals("q1", echoed.getString("jybh"));
        assertEquals("key-01", echoed.getString("yad900"));
        String key = Constance.PERCON_CERT;
        assertFalse(key.isEmpty());

        assertEquals("q2", call("{\"jybh\":\"q2\"}", false).getJSONObject("yad909").getString("jybh"));
        // assertSame rather than assertEquals: the second call must reuse the very key object
        // stored by the first, showing that no second application was made.
        assertSame(key, Constance.PERCON_CERT);
    }

    @Test
    public void badInputAndARefusedKeyApplicationReachOnError() throws Exception {
        // Unparseable input is reported synchronously, so error is read without waiting.
        BCPCSTool.handleBusByCusRsa(context, "not json", callback, false);
        assertEquals("{\"yad907\":-1,\"yad908\":\"输入的参数格式有误\"}", error.get());

        error.set(null);
        // Re-initialising with an app key the server does not know makes the key application fail,
        // and the stored key must stay empty.
        BCPCSTool.init(context, server.url(), "unknown");
        BCPCSTool.handleBusByCusRsa(context, "{}", callback, false);
        assertTrue(TestServer.await(() -> error.get() != null));
        assertEquals("证书申请出错：应用未授权", new JSONObject(error.get()).getString("yad908"));
        assertTrue(Constance.PERCON_CERT.isEmpty());

        error.set(null);
        // A server that answers plain text instead of a key reply still yields an error with the
        // application-error prefix.
        try (TestServer keyServer = new TestServer(path -> new TestServer.Reply(200, "text/plain", "busy".getBytes()))) {
            BCPCSTool.init(context, keyServer.url(), "key-01");
            BCPCSTool.handleBusByCusRsa(context, "{}", callback, false);
            assertTrue(TestServer.await(() -> error.get() != null));
            assertTrue(new JSONObject(error.get()).getString("yad908").startsWith("证书申请出错："));
        }
    }

    @Test
    public void filesAreUploadedUnderTheirNames() throws Exception {
        // Contents have known lengths: "photo" is 5 bytes, and "page a" and "page b" are 6 each,
        // matching the expected size fields.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "photo".getBytes());
        File a = File.createTempFile("page-a", ".pdf");
        Files.write(a.toPath(), "page a".getBytes());
        File b = File.createTempFile("page-b", ".pdf");
        Files.write(b.toPath(), "page b".getBytes());
        JSONObject files = new JSONObject().put("photo", photo.getPath())
                .put("pages", new JSONArray().put(a.getPath()).put(b.getPath()));
        // One single path plus a two-path array become three uploaded entries, the array's two
        // both named pages.
        JSONArray uploaded = call(new JSONObject().put("files", files).toString(), false).getJSONArray("yad909");
        assertEquals(3, uploaded.length());
        String all = uploaded.toString();
        assertTrue(all.contains("\"name\":\"photo\",\"fileName\":\"" + photo.getName() + "\",\"size\":5"));
        assertTrue(all.contains("\"name\":\"pages\",\"fileName\":\"" + a.getName() + "\",\"size\":6"));
        assertTrue(all.contains("\"name\":\"pages\",\"fileName\":\"" + b.getName() + "\",\"size\":6"));
    }

    @Test
    public void aDownloadIsSavedWhereAsked() throws Exception {
        File target = new File(context.getFilesDir(), "docs/card.pdf");
        JSONObject reply = call(new JSONObject().put("savePath", target.getPath()).put("jybh", "d1").toString(), true);
        assertEquals("文件下载成功", reply.getString("yad908"));
        String file = new String(Files.readAllBytes(target.toPath()), "UTF-8");
        // The expected download body starts with "file of " and echoes the request JSON, which is
        // how jybh d1 is found.
        assertTrue(file, file.startsWith("file of ") && file.contains("\"jybh\":\"d1\""));
    }

    @Test
    public void caCallsStopAtTheRefusedLicence() throws Exception {
        // CA calls fail at the licence step here whichever entry point is used. Only input without
        // yad906 is rejected earlier as a bad parameter.
        BCPCSTool.handleBusByCa(context, "{\"yad906\":{\"loginId\":\"u1\"}}", callback, false);
        assertTrue(new JSONObject(error.get()).getString("yad908").startsWith("CA异常：setLicense error"));

        error.set(null);
        CdSi.callBusiness(context, new JSONObject(), callback);
        assertTrue(new JSONObject(error.get()).getString("yad908").startsWith("CA异常：setLicense error"));
        error.set(null);
        BCPCSTool.handleBusByCa(context, "{}", callback, false);
        assertEquals("输入的参数格式有误", new JSONObject(error.get()).getString("yad908"));
    }

    @Test
    public void caCallWithUiOpensTheLoginScreenWhenAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With showCDSILogin true, the call opens SiLogin, passes the whole input as loginData,
        // and reports nothing yet.
        BCPCSTool.handleBusByCaWithUI(activity, "{\"showCDSILogin\":true,\"yad906\":{}}", callback, false);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SiLogin.class.getName(), started.getComponent().getClassName());
        assertTrue(new JSONObject(started.getStringExtra("loginData")).getBoolean("showCDSILogin"));
        assertEquals(null, error.get());

        // Without the flag it goes straight to the CA path and hits the same licence error.
        BCPCSTool.handleBusByCaWithUI(activity, "{\"yad906\":{}}", callback, false);
        assertTrue(new JSONObject(error.get()).getString("yad908").startsWith("CA异常：setLicense error"));
        error.set(null);
        BCPCSTool.handleBusByCaWithUI(activity, "not json", callback, false);
        assertEquals("输入的参数格式有误", new JSONObject(error.get()).getString("yad908"));
    }

    @Test
    public void logoutClearsTheToken() {
        // logout must return true and leave the stored token as the empty string, not null.
        SharedPreferenceUtil.saveSiToken("t-1", context);
        assertTrue(CdSi.logout(context));
        assertEquals("", SharedPreferenceUtil.getSiToken(context));
    }
}
