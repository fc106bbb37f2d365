package com.pelronor.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** An HTTP server on 127.0.0.1 for tests: each reply is computed by the given function. */
public class TestServer implements AutoCloseable {
    public final HttpServer server;
    public volatile String lastBody;
    public volatile String lastContentType;
    public volatile String lastQuery;
    public volatile com.sun.net.httpserver.Headers lastHeaders;

    public static class Reply {
        final int status;
        final String type;
        final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public TestServer(Function<String, Reply> handler) throws IOException {
        // Port 0 picks a free port, which url() reads back; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            lastContentType = ex.getRequestHeaders().getFirst("Content-Type");
            lastQuery = ex.getRequestURI().getRawQuery();
            lastHeaders = ex.getRequestHeaders();
            // The body is read in full and decoded as UTF-8 before the reply is computed.
            lastBody = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            Reply reply = handler.apply(ex.getRequestURI().getPath());
            // A null type leaves Content-Type unset.
            if (reply.type != null)
                ex.getResponseHeaders().set("Content-Type", reply.type);
            // The length is the body size; for an empty body, 0 makes the JDK server send a
            // chunked response with no bytes.
            ex.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            // Closing the stream ends the exchange.
            out.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds or 15 s pass. */
    public static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs callbacks that worker threads posted to the main
            // looper, and the 10 ms sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }
}
