package com.solvavo.solvavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import api.ApiClient;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.InterceptingHurlStack;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.State;
import stubserver.StubServer;

/** Shared steps of the app's tests: the stand-in server, a signed-in user, waiting on the app. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The running stand-in server, with its demo accounts back in their normal state. */
    public static StubServer server() {
        StubServer server = StubServer.ensureStarted();
        synchronized (server.state) {
            for (State.User user : server.state.users.values()) {
                user.frozen = false;
                user.winnerOutstandingAmount = null;
                user.balance = new java.math.BigDecimal(user.id == 1 ? "250.00" : "0.00");
            }
            server.state.ratesAvailable = true;
            server.state.resultsAvailable = true;
            server.state.tickets.clear();
            server.state.clearChats();
            server.state.calls.clear();
            server.state.signals.clear();
        }
        InterceptingHurlStack.resetRedirectState();
        return server;
    }

    /** Stores a session for the user as sign-in would, with a token the server accepts. */
    public static State.User signIn(StubServer server, int userId) {
        State.User user = server.state.users.get(userId);
        new ApiClient(RuntimeEnvironment.getApplication())
                .saveSession(server.state.issueToken(user), user.id, user.role);
        return user;
    }

    /**
     * Runs the main looper until the condition holds (network replies arrive on other threads);
     * the time limit only stops a test that would never end.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the queue's cache and network threads have ended, as they do once it stops. */
    public static void waitForStopped(RequestQueue queue) throws Exception {
        Field network = RequestQueue.class.getDeclaredField("mDispatchers");
        Field cache = RequestQueue.class.getDeclaredField("mCacheDispatcher");
        network.setAccessible(true);
        cache.setAccessible(true);
        List<Thread> threads = new ArrayList<>(Arrays.asList((Thread[]) network.get(queue)));
        threads.add((Thread) cache.get(queue));
        waitFor("the request queue to stop", () -> threads.stream().noneMatch(Thread::isAlive));
    }

    /** The cache and network threads of every request queue running now. */
    public static Set<Thread> queueThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Waits until no request queue runs but those whose threads were running before. */
    public static void waitForNewQueuesToStop(Set<Thread> before) {
        waitFor("the new request queues to stop", () -> before.containsAll(queueThreads()));
    }

    /**
     * Calls the stand-in server's API as that user would from another device: a JSON POST, or a
     * DELETE when there is no body. Returns the answer.
     */
    public static JSONObject api(StubServer server, int userId, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getenv("SOLVAVO_API_BASE_URL") + "api/" + path).openConnection();
        connection.setRequestMethod(body == null ? "DELETE" : "POST");
        connection.setRequestProperty("Authorization", "Bearer " + server.state.issueToken(server.state.users.get(userId)));
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
