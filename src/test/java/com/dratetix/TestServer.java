package com.dratetix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dratetix.retrofit.RestClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server that the app's RestClient is pointed at: it answers each route (the first
 * path segment) with the body a test sets, or 500 when none is set, and records each raw path.
 */
public class TestServer {

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            String body = answers.get(path.split("/")[1]);
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(RestClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public TestServer answer(String route, String body) {
        answers.put(route, body);
        return this;
    }

    /**
     * The answer that the help, check-in, timer and cancel routes give.
     */
    public static String settings(boolean success) {
        return "{\"settings\":{\"success\":" + success + "}}";
    }

    /**
     * Points the app at a local port that takes the connection and never answers; its calls fail
     * once the socket is closed.
     */
    public static ServerSocket silent() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty(RestClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        return socket;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(RestClient.SERVER_URL_PROPERTY);
    }

    /**
     * Runs the main looper, where Retrofit posts its callbacks, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
