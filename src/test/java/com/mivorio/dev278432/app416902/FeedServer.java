/*
 * Routes all HTTP traffic of the process through a loopback server by replacing the default
 * ProxySelector when constructed, and stop puts the earlier selector back. Bodies are looked up by
 * path plus an optional page token, and every request URI is recorded. Until stop is called, later
 * code in the same process keeps using this proxy.
 */
package com.mivorio.dev278432.app416902;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tiny HTTP server on an ephemeral loopback port that stands in for the stub server while a
 * test runs: every http request of the app is routed to it as a proxy, so the app keeps its own
 * feed URLs. Answers by path (and "?pageToken=X" when the query has one) with the body set by
 * the test, else 404.
 */
final class FeedServer {
    private final HttpServer server;
    /**
     * Captured before the constructor replaces the default, so stop can restore it.
     */
    private final ProxySelector previous = ProxySelector.getDefault();
    private final Map<String, String> bodies = new HashMap<>();
    /**
     * Synchronized because the server's handler thread appends to it while the test thread reads
     * it.
     */
    final List<URI> requests = Collections.synchronizedList(new java.util.ArrayList<URI>());

    FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI());
            String query = exchange.getRequestURI().getRawQuery();
            // Only the first pageToken value is kept and other parameters are ignored, so
            // /a?x=1&pageToken=7 looks up "/a?pageToken=7".
            Matcher token = Pattern.compile("pageToken=([^&]*)").matcher(query == null ? "" : query);
            String body = bodies.get(exchange.getRequestURI().getPath() + (token.find() ? "?pageToken=" + token.group(1) : ""));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which also covers a 200 answer whose body is an empty
            // string.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Requests sent through a proxy carry the full URL, and getPath still reduces it to the
        // path.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent to this proxy, whatever its host.
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Serves body at path (e.g. "/a" or "/a?pageToken=X"); null makes it answer 404. */
    void serve(String path, String body) {
        bodies.put(path, body);
    }

    void stop() {
        ProxySelector.setDefault(previous);
        server.stop(0);
    }
}
