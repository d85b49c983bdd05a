package com.solvavo.solvavo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pusher.client.PusherOptions;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NativeConfig with this machine's settings, given by the native-lib stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeConfigTest {

    @Test
    public void readsTheSettingsThroughTheNativeLibrary() {
        String base = System.getenv("SOLVAVO_API_BASE_URL");
        assertEquals(base, NativeConfig.getApiBase());
        assertEquals(base + "api/broadcasting/auth", NativeConfig.getBroadcastingAuthUrl());
        assertEquals(System.getenv("SOLVAVO_REVERB_APP_KEY"), NativeConfig.getAppKey());
        assertEquals("127.0.0.1", NativeConfig.getHost());
        assertEquals(Integer.parseInt(System.getenv("SOLVAVO_REVERB_PORT")), NativeConfig.getPort());
        assertEquals("ws", NativeConfig.getScheme());
        assertFalse(NativeConfig.isTlsEnabled());
    }

    @Test
    public void pusherOptionsPointAtTheReverbServer() {
        PusherOptions options = NativeConfig.createPusherOptions();
        assertEquals("ws://127.0.0.1:" + System.getenv("SOLVAVO_REVERB_PORT") + "/app/key",
                options.buildUrl("key").replaceAll("\\?.*", ""));
        assertEquals(30000, options.getActivityTimeout());
        assertEquals(10000, options.getPongTimeout());
        assertNull(NativeConfig.createAuthenticatedPusherOptions("", "code").getChannelAuthorizer());
    }

    @Test
    public void authorizerPostsToBroadcastingAuthWithTheTokenAndCodeKey() throws Exception {
        int port = URI.create(NativeConfig.getApiBase()).getPort();
        Map<String, String> seen = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            seen.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            seen.put("code-key", exchange.getRequestHeaders().getFirst("code-key"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes()));
            byte[] reply = "{\"auth\":\"key:signature\"}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String auth = NativeConfig.createAuthenticatedPusherOptions("tok", "com.solvavo.solvavo")
                    .getChannelAuthorizer().authorize("private-worker-user-chat.1", "1.2");
            assertEquals("{\"auth\":\"key:signature\"}", auth);
        } finally {
            server.stop(0);
        }
        assertEquals("/api/broadcasting/auth", seen.get("path"));
        assertEquals("Bearer tok", seen.get("authorization"));
        assertEquals("com.solvavo.solvavo", seen.get("code-key"));
        assertTrue(seen.get("body").contains("socket_id=1.2"));
    }
}
