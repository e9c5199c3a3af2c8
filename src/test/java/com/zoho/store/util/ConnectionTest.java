/*
 * Calls Connection's post and getData against PaymentsServer and checks what goes on the wire. The
 * tests cover the method, body, query and the renaming of client headers, and show that a non-OK
 * status still returns the error body. Two further cases check that https URLs are spoken over TLS
 * and that non-http URLs give null.
 */
package com.zoho.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zoho.store.PaymentsServer;
import com.zoho.store.PaymentsServer.Request;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class ConnectionTest {

    /**
     * Points at PaymentsServer under /payments, so every request here lands on its single
     * catch-all handler.
     */
    private static final String URL = "http://localhost:47811/payments/x";

    private static Properties headers() {
        Properties headers = new Properties();
        headers.put("REMOTE_USER_IP", "1.2.3.4");
        headers.put("signedremoteuserip", "S");
        // An empty user agent is included to show that empty values produce no header at all.
        headers.put("useragent", "");
        return headers;
    }

    @Test
    public void postSendsTheBodyAndRenamesTheClientHeaders() throws Exception {
        PaymentsServer.answer("ok");
        assertEquals("ok", Connection.post(URL, "a=1&b=2", headers()));
        Request request = PaymentsServer.received();
        assertEquals("POST", request.method);
        assertEquals("a=1&b=2", request.body);
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        assertEquals("S", request.headers.getFirst("Z-SIGNED_REMOTE_USER_IP"));
        // The lower-case key is sent only under its renamed header, never under its own name.
        assertNull(request.headers.getFirst("signedremoteuserip"));
        assertNull(request.headers.getFirst("Z-UserAgent"));
    }

    @Test
    public void aNonOkReplyGivesTheErrorBody() throws Exception {
        PaymentsServer.answer(500, "broken");
        // A 500 status does not throw: both calls return the error body. post also accepts null
        // headers.
        assertEquals("broken", Connection.post(URL, "a=1", null));
        assertEquals("broken", Connection.getData(URL));
    }

    @Test
    public void getDataOverHttpSendsAGetWithTheHeaders() throws Exception {
        PaymentsServer.answer("ok");
        assertEquals("ok", Connection.getData(URL + "?q=1", headers()));
        Request request = PaymentsServer.received();
        assertEquals("GET", request.method);
        assertEquals("1", request.params.get("q"));
        assertEquals("S", request.headers.getFirst("Z-SIGNED_REMOTE_USER_IP"));
    }

    @Test(expected = SSLException.class)
    public void getDataOverHttpsSpeaksTls() throws Exception {
        // A plain HTTP peer: a TLS client cannot read its answer as a handshake.
        try (final ServerSocket peer = new ServerSocket(0)) {
            // The peer answers in plain HTTP on the first connection. An exception after the
            // client drops the connection is ignored.
            new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                } catch (Exception e) {
                    // the client has gone
                }
            }).start();
            // The port is chosen freely by the system (port 0), so the test cannot clash with a
            // fixed port. The TLS client fails its handshake with SSLException, which the
            // annotation expects.
            Connection.getData("https://localhost:" + peer.getLocalPort() + "/x");
        }
    }

    @Test
    public void getDataWithoutAnHttpUrlGivesNull() throws Exception {
        // An ftp URL and an empty string both give null rather than throwing.
        assertNull(Connection.getData("ftp://localhost/x"));
        assertNull(Connection.getData(""));
    }
}
