/*
 * A single JDK HttpServer context on "/" sends every request to handle, which picks the status
 * page or the audio bytes by path. The status string is volatile, so setStatus from another thread
 * reaches later requests. An empty body is sent with length -1, which means no body.
 */
package com.lorrolia.djlaylaylay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a live stream's server (a SHOUTcast-style server), which can't be had here: a loopback
 * HTTP server on 127.0.0.1 that answers its status page "/7.html" from the counts it is given and serves
 * the given audio bytes on every other path (the stream).
 */
public class StreamServer {

    private final HttpServer server;
    private final byte[] audio;
    private volatile String status = "0,0,0,0,0,0,";

    /** Listens on 127.0.0.1 at port (0: any free port). */
    public StreamServer(int port, byte[] audio) throws IOException {
        this.audio = audio != null ? audio : new byte[0];
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The values of the status page, in its order. */
    public void setStatus(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.status = currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners + "," + bitrate + "," + songTitle;
    }

    /** The stream's uri, e.g. "http://127.0.0.1:41234/stream". */
    public String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if ("/7.html".equals(exchange.getRequestURI().getPath())) {
            body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        } else {
            body = audio;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        }
        exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
