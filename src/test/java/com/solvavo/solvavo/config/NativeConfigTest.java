package com.solvavo.solvavo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertThrows;

import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.PusherOptions;
import com.solvavo.solvavo.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** NativeConfig with this machine's settings, given by the native-lib stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeConfigTest {

    @Test
    public void readsTheSettingsThroughTheNativeLibrary() {
        String base = System.getenv("SOLVAVO_API_BASE_URL");
        assertEquals(base, NativeConfig.getApiBase());
        // The auth URL is the API base with api/broadcasting/auth appended, so the base must end
        // with a slash.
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
        // An empty token gives options with no channel authorizer at all.
        assertNull(NativeConfig.createAuthenticatedPusherOptions("", "code").getChannelAuthorizer());
    }

    @Test
    public void authorizerSignsPrivateChannelsWithTheStoredToken() {
        StubServer server = AppTestSupport.server();
        String token = server.state.issueToken(server.state.users.get(1));
        String auth = NativeConfig.createAuthenticatedPusherOptions(token, "com.solvavo.solvavo")
                .getChannelAuthorizer().authorize("private-worker-user-call.1", "1.2");
        // The response is passed as the message so a mismatch shows what came back.
        assertTrue(auth, auth.contains(server.reverb.sign("1.2", "private-worker-user-call.1")));
        assertThrows(AuthorizationFailureException.class, () -> NativeConfig
                .createAuthenticatedPusherOptions("expired", "com.solvavo.solvavo")
                .getChannelAuthorizer().authorize("private-worker-user-call.1", "1.2"));
    }
}
