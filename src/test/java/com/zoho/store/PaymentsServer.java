/*
 * Runs a real local HTTP server on a fixed port for tests that exercise outgoing payments calls.
 * answer(...) starts it on first use, empties the queue of recorded requests and sets the status
 * and body returned to every request that follows. Each incoming request is parsed into a Request
 * and queued before its reply is written. As a result, a synchronous caller that has its response
 * back can rely on received() or nothingReceived(). All state is static, so it is shared by every
 * test class in the JVM.
 */
package com.zoho.store;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the payments service at the address that the test store.properties names: records each
 * request and answers the status and body that the test scripted.
 */
public class PaymentsServer {

    public static class Request {
        public String method;
        public String path;
        public String body;
        public Headers headers;
        public final Map<String, String> params = new HashMap<>();
    }

    /**
     * Unbounded and thread-safe: the server's handler thread adds to it while the test thread
     * polls or checks it.
     */
    private static final BlockingQueue<Request> RECEIVED = new LinkedBlockingQueue<>();
    private static HttpServer server;
    /**
     * volatile because answer(...) writes these on the test thread and the handler reads them on
     * the server's dispatch thread.
     */
    private static volatile int status;
    private static volatile String reply;

    /** Starts the server once, clears what it received and scripts its next answers. */
    public static synchronized void answer(int replyStatus, String replyBody) throws Exception {
        if (server == null) {
            // Set before the first request so that ticket parameters built from this property
            // match what the tests expect.
            System.setProperty("iam.ticket", "T1");
            server = HttpServer.create(new InetSocketAddress("localhost", 47811), 0);
            server.createContext("/", exchange -> {
                Request request = new Request();
                request.method = exchange.getRequestMethod();
                request.path = exchange.getRequestURI().getPath();
                request.headers = exchange.getRequestHeaders();
                request.body = read(exchange.getRequestBody());
                parse(exchange.getRequestURI().getRawQuery(), request.params);
                // Body pairs are parsed after the query pairs, so a body parameter overwrites a
                // query parameter with the same name.
                parse(request.body, request.params);
                // Queued before the reply is sent, so the request is already visible once the
                // client has read its answer.
                RECEIVED.add(request);
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // An empty reply gives a length of 0, which HttpServer sends as a chunked response
                // with no data, so the client reads an empty body.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }
        RECEIVED.clear();
        status = replyStatus;
        reply = replyBody;
    }

    public static void answer(String replyBody) throws Exception {
        answer(200, replyBody);
    }

    /** The next request received, or null when none comes within two seconds. */
    public static Request received() throws InterruptedException {
        return RECEIVED.poll(2, TimeUnit.SECONDS);
    }

    /** Whether no request has come since the last answer(...); a synchronous call has sent any it sends. */
    public static boolean nothingReceived() {
        return RECEIVED.isEmpty();
    }

    private static void parse(String query, Map<String, String> params) throws java.io.UnsupportedEncodingException {
        // JSON bodies are left unparsed, so their content is read from Request.body while params
        // then holds only the query pairs. Each pair must contain an '='.
        if (query == null || query.isEmpty() || query.startsWith("{")) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop. It never returns 0 here because
        // the buffer is not empty.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
