/*
 * Drives the HttpControl singleton against a local TestServer and records every callback as a
 * string in events, so each test can check which callbacks ran, in what order and with what data.
 * Requests finish off the test thread, and TestServer.await idles the main looper until the
 * expected number of events has arrived. callbackSuccess also asserts that it runs on the main
 * looper. The tests cover GET query and header encoding, POST bodies, HTTP errors, a refused
 * connection, a download with progress and cancelling by tag.
 */
package com.pelronor.hybird.md.engine.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelronor.testing.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpControlTest {
    /**
     * callProcess and callbackFaild make no thread check, so the list is synchronized for
     * additions from any thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the headers of the last success and stays null until callbackSuccess runs; the
     * download test expects it to be null.
     */
    private volatile Map<String, String> replyHeaders;
    private final IHttpCallback callback = new IHttpCallback() {
        @Override
        public void callbackSuccess(Map<String, String> headers, String body) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            replyHeaders = headers;
            events.add("success " + body);
        }

        @Override
        public void callProcess(long done, long total) {
            events.add("process " + done + "/" + total);
        }

        @Override
        public void callbackFaild(int code, String message) {
            events.add("failed " + code + " " + message);
        }
    };

    private static TestServer.Reply text(int status, String body) {
        return new TestServer.Reply(status, "text/plain", body.getBytes());
    }

    @Test
    public void getSendsQueryAndHeadersAndPostSendsItsBody() throws Exception {
        try (TestServer server = new TestServer(path -> text(200, "reply of " + path))) {
            HttpControl.getHttpControl().get(server.url() + "/q", Collections.singletonMap("id", "7 8"),
                    Collections.singletonMap("X-Token", "t1"), callback);
            assertTrue(TestServer.await(() -> events.size() == 2));
            // For a GET, the success entry comes before a single "process 100/100" entry.
            assertEquals("[success reply of /q, process 100/100]", events.toString());
            // The space in "7 8" reaches the server percent-encoded as %20.
            assertEquals("id=7%208", server.lastQuery);
            assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
            // The expected key "Content-type" is the spelling the JDK HttpServer uses for header
            // names it sends.
            assertEquals("text/plain", replyHeaders.get("Content-type"));

            events.clear();
            HttpControl.getHttpControl().post(server.url() + "/p", null,
                    Collections.singletonMap("Content-Type", "application/json"), "{\"a\":1}", "p", 1000, false, callback);
            assertTrue(TestServer.await(() -> events.size() == 2));
            assertEquals("success reply of /p", events.get(0));
            assertEquals("{\"a\":1}", server.lastBody);
            // The JSON body arrives unchanged, and the declared Content-Type is checked only by
            // prefix in case it gains a charset suffix.
            assertTrue(server.lastContentType.startsWith("application/json"));
        }
    }

    @Test
    public void errorStatusAndNoServerReachCallbackFaild() throws Exception {
        try (TestServer server = new TestServer(path -> text(404, "none"))) {
            HttpControl.getHttpControl().get(server.url() + "/missing", callback);
            assertTrue(TestServer.await(() -> events.size() == 1));
            // A 404 reaches callbackFaild with the status code and the server's reason phrase.
            assertEquals("failed 404 Not Found", events.get(0));
        }
        int port;
        // Binding port 0 takes a free port, and closing the socket at once leaves no listener
        // there, so the request below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        events.clear();
        HttpControl.getHttpControl().get("http://127.0.0.1:" + port + "/", callback);
        assertTrue(TestServer.await(() -> events.size() == 1));
        // A connection failure is reported with code 0; the event is also the assertion message,
        // so an unexpected text shows in the failure.
        assertTrue(events.get(0), events.get(0).startsWith("failed 0 Failed to connect"));
    }

    @Test
    public void downloadWritesTheFileWithProgress() throws Exception {
        byte[] content = new byte[20000];
        // The cast wraps, so i=256 gives 0 and i=300 gives 44; the repeating pattern exposes a
        // truncated or shifted copy.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        // The "new/dir" folders do not exist under the fresh temp directory, so the download has
        // to create them.
        File target = new File(Files.createTempDirectory("dl").toFile(), "new/dir/file.bin");
        try (TestServer server = new TestServer(path -> new TestServer.Reply(200, "application/octet-stream", content))) {
            HttpControl.getHttpControl().download(server.url() + "/file.bin", target.getPath(), callback);
            // A download success passes null for both the body and the headers.
            assertTrue(TestServer.await(() -> events.contains("success null")));
            assertNull(replyHeaders);
            // The last progress entry before success reports all 20000 of 20000 bytes.
            assertEquals("process 20000/20000", events.get(events.size() - 2));
            assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(target.toPath())));
        }
    }

    @Test
    public void cancelledRequestNeverSucceeds() throws Exception {
        try (TestServer server = new TestServer(path -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return text(200, "late");
        })) {
            HttpControl.getHttpControl().get(server.url() + "/slow", null, null, "slow-tag", callback);
            // The cancel comes at about 100 ms, while the handler is still sleeping toward its 500
            // ms reply.
            Thread.sleep(100);
            HttpControl.getHttpControl().cannelTask("slow-tag");
            // Waiting past the reply time and draining the main looper gives any late success,
            // progress or failure a chance to appear, and none may.
            Thread.sleep(800);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.toString(), events.isEmpty());
        }
    }
}
