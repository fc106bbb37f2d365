/*
 * Exercises HttpService with StringRequest and FileDownRequest against local TestServers under
 * Robolectric. post() stores the base URL in SharedPreferenceUtil and builds a StringRequest whose
 * success listener asserts it runs on the main looper. Errors go straight into the error
 * reference. The tests cover form and multipart bodies, text and CA replies, failure kinds and
 * their decoded messages, timeouts, cancellation, and file downloads with progress.
 */
package com.pelronor.bcpcs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelronor.bcpcs.http.tool.FileDownRequest;
import com.pelronor.bcpcs.http.tool.HttpService;
import com.pelronor.bcpcs.http.tool.StringRequest;
import com.pelronor.bcpcs.util.SharedPreferenceUtil;
import com.pelronor.bcpcs.util.UIHelper;
import com.pelronor.testing.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicReference<String> reply = new AtomicReference<>();
    private final AtomicReference<VolleyError> error = new AtomicReference<>();

    /**
     * The base URL is saved before the request is built. The first test shows the method is
     * appended as a path under it, giving /cdsiService/invoke.
     */
    private StringRequest post(String base, String method, RequestParam param) {
        SharedPreferenceUtil.saveURL(base, context);
        return new StringRequest(context, method, param, response -> {
            // A failed assertion throws inside the listener and leaves reply unset, so the waiting
            // test then fails its await.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            reply.set(response);
        }, error::set);
    }

    private static TestServer.Reply json(String text) throws Exception {
        return new TestServer.Reply(200, "application/json", text.getBytes("UTF-8"));
    }

    @Test
    public void postsParamsAndDeliversTheReplyOnTheMainThread() throws Exception {
        try (TestServer server = new TestServer(path -> {
            try {
                return json("{\"path\":\"" + path + "\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        })) {
            RequestParam param = new RequestParam();
            param.addStringParam("bizcontent", "{\"a\":\"是\"}");
            HttpService.getInstance(context).doPostRequest(post(server.url(), "cdsiService/invoke", param));
            assertTrue(TestServer.await(() -> reply.get() != null));
            assertEquals("{\"path\":\"/cdsiService/invoke\"}", reply.get());
            // The body is form-encoded as UTF-8: the non-ASCII character becomes %E6%98%AF, and
            // the JSON braces, quotes and colon are percent-escaped.
            assertEquals("bizcontent=%7B%22a%22%3A%22%E6%98%AF%22%7D", server.lastBody);
        }
    }

    @Test
    public void aTextReplyComesBackAsTextAndACaReplyThatIsNotJsonBecomesTheParseError() throws Exception {
        // A non-JSON reply passes through as text for a plain request. With setCa(true), the same
        // reply is replaced by the parse-error JSON, delivered through the success listener rather
        // than the error one.
        try (TestServer server = new TestServer(path -> new TestServer.Reply(200, "text/html", "<html/>".getBytes()))) {
            HttpService.getInstance(context).doPostRequest(post(server.url(), "x", new RequestParam()));
            assertTrue(TestServer.await(() -> reply.get() != null));
            assertEquals("<html/>", reply.get());

            reply.set(null);
            StringRequest ca = post(server.url(), "x", new RequestParam());
            ca.setCa(true);
            HttpService.getInstance(context).doPostRequest(ca);
            assertTrue(TestServer.await(() -> reply.get() != null));
            assertEquals("{\"yad907\":-1,\"yad908\":\"解析服务端数据出错\"}", reply.get());
        }
    }

    @Test
    public void failuresReachTheErrorListenerByKind() throws Exception {
        int port;
        // Binding port 0 picks a free port. Closing the socket then leaves nothing listening
        // there, so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpService.getInstance(context).doPostRequest(post("http://127.0.0.1:" + port, "x", new RequestParam()));
        assertTrue(TestServer.await(() -> error.get() != null));
        assertTrue(error.get() instanceof NoConnectionError);

        try (TestServer server = new TestServer(path -> new TestServer.Reply(500, "text/plain", "no".getBytes()))) {
            error.set(null);
            HttpService.getInstance(context).doPostRequest(post(server.url(), "x", new RequestParam()));
            assertTrue(TestServer.await(() -> error.get() != null));
            assertTrue(error.get() instanceof ServerError);
            // A 500 reaches the error listener as a ServerError carrying the response, and
            // decodeErrorInfo turns it into the server-error JSON.
            assertEquals(500, error.get().networkResponse.statusCode);
            assertEquals("{\"yad907\":-1,\"yad908\":\"服务器出错\"}", UIHelper.decodeErrorInfo(error.get()));
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same failed connection decodes to the no-network message
        // instead, so connectivity decides the message here.
        shadowOf(cm).setActiveNetworkInfo(null);
        error.set(null);
        HttpService.getInstance(context).doPostRequest(post("http://127.0.0.1:" + port, "x", new RequestParam()));
        assertTrue(TestServer.await(() -> error.get() != null));
        assertEquals("{\"yad907\":-1,\"yad908\":\"无网络连接\"}", UIHelper.decodeErrorInfo(error.get()));
    }

    @Test
    public void aSilentServerTimesOut() throws Exception {
        // The socket is bound but never accepted or answered, so the request can only end by
        // timing out.
        try (ServerSocket silent = new ServerSocket(0)) {
            HttpService.getInstance(context).doPostRequest(
                    post("http://127.0.0.1:" + silent.getLocalPort(), "x", new RequestParam()));
            long end = System.currentTimeMillis() + 20000;
            // Idles the main looper itself so a posted error can be delivered, giving up after 20
            // seconds.
            while (error.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(error.get() instanceof TimeoutError);
            assertEquals("{\"yad907\":-1,\"yad908\":\"网络连接超时\"}", UIHelper.decodeErrorInfo(error.get()));
        }
    }

    @Test
    public void aCancelledRequestDeliversNothing() throws Exception {
        try (TestServer server = new TestServer(path -> new TestServer.Reply(200, "application/json", "{}".getBytes()))) {
            StringRequest request = post(server.url(), "x", new RequestParam());
            HttpService.getInstance(context).doPostRequest(request);
            // Cancelled right after queueing: the server still receives the body, but after a wait
            // and a looper idle neither listener has fired.
            request.cancel();
            assertTrue(TestServer.await(() -> server.lastBody != null));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(reply.get());
            assertNull(error.get());
        }
    }

    @Test
    public void filesGoAsMultipartWithProgress() throws Exception {
        // Contents are 10, 11 and 10 bytes; the test only checks that each appears in the body.
        File one = File.createTempFile("one", ".txt");
        Files.write(one.toPath(), "first file".getBytes());
        File two = File.createTempFile("two", ".txt");
        Files.write(two.toPath(), "second file".getBytes());
        File three = File.createTempFile("three", ".txt");
        Files.write(three.toPath(), "third file".getBytes());
        try (TestServer server = new TestServer(path -> new TestServer.Reply(200, "application/json", "{}".getBytes()))) {
            RequestParam param = new RequestParam();
            param.addStringParam("sign", "s");
            param.addFileParam("photo", one.getPath());
            HashMap<String, Set<String>> same = new HashMap<>();
            same.put("docs", new LinkedHashSet<>(java.util.Arrays.asList(two.getPath(), three.getPath())));
            // Sends both paths under the one part name docs, in the set's insertion order.
            param.setReqFileSameName(same);
            StringRequest request = post(server.url(), "upload", param);
            AtomicInteger last = new AtomicInteger(), total = new AtomicInteger();
            request.setmProgressListerner((current, all) -> {
                last.set(current);
                total.set(all);
            });
            HttpService.getInstance(context).doPostRequest(request);
            assertTrue(TestServer.await(() -> reply.get() != null));
            // Any file part switches the body to multipart/form-data, and string params become
            // text/plain UTF-8 parts.
            assertTrue(server.lastContentType.startsWith("multipart/form-data; boundary="));
            String body = server.lastBody;
            assertTrue(body.contains("name=\"sign\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\ns\r\n"));
            assertTrue(body.contains("name=\"photo\"; filename=\"" + one.getName() + "\""));
            assertTrue(body.contains("name=\"docs\"; filename=\"" + two.getName() + "\""));
            assertTrue(body.contains("name=\"docs\"; filename=\"" + three.getName() + "\""));
            assertTrue(body.contains("first file") && body.contains("second file") && body.contains("third file"));
            // Progress counts bytes of the whole encoded body, and the last report equals that
            // total.
            assertEquals(body.getBytes("UTF-8").length, total.get());
            assertEquals(total.get(), last.get());
        }
    }

    @Test
    public void fileDownRequestSavesAFileReplyAndReturnsATextReply() throws Exception {
        File target = new File(context.getCacheDir(), "down/a.bin");
        // Paths ending in file get a binary body and all others get JSON, so one server covers
        // both FileDownRequest outcomes.
        try (TestServer server = new TestServer(path -> path.endsWith("file")
                ? new TestServer.Reply(200, "application/octet-stream", "0123456789".getBytes())
                : new TestServer.Reply(200, "application/json", "{\"yad907\":0}".getBytes()))) {
            SharedPreferenceUtil.saveURL(server.url(), context);
            AtomicInteger progress = new AtomicInteger();
            HttpService.getInstance(context).doPostRequest(new FileDownRequest(context, "file", target, new RequestParam(),
                    (current, total) -> progress.set(current), reply::set, error::set));
            assertTrue(TestServer.await(() -> reply.get() != null));
            // A binary reply is written to the target and replaced by the download-success JSON,
            // and progress ends at the 10 bytes written.
            assertEquals("{\"yad907\":1,\"yad908\":\"文件下载成功\"}", reply.get());
            assertEquals("0123456789", new String(Files.readAllBytes(target.toPath())));
            assertEquals(10, progress.get());

            reply.set(null);
            // A JSON reply is returned unchanged, and a null progress listener is accepted.
            HttpService.getInstance(context).doPostRequest(new FileDownRequest(context, "json", target, new RequestParam(),
                    null, reply::set, error::set));
            assertTrue(TestServer.await(() -> reply.get() != null));
            assertEquals("{\"yad907\":0}", reply.get());
        }
    }
}
