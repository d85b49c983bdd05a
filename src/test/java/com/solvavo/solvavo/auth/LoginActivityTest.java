/*
 * Drives the login screen against the stub server. fill builds the activity, types into both
 * fields and taps the login button, then each test waits on the outcome. Good credentials store a
 * session for user 1, whose token the server recognises, and start MainActivity. A wrong password
 * shows the server's error and stores no session; an empty password is rejected on the device
 * without waiting.
 */
package com.solvavo.solvavo.auth;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;

import api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Returns right after the click; the sign-in runs in the background, so callers wait before
     * asserting.
     */
    private static LoginActivity fill(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.emailInput.setText(email);
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsStoreTheSessionAndOpenTheApp() {
        StubServer server = server();
        LoginActivity activity = fill("demo@solvavo.test", "demo1234");
        waitFor("sign-in", activity::isFinishing);

        ApiClient session = new ApiClient(activity);
        assertEquals(1, session.getUserId());
        assertEquals("customer", session.getUserRole());
        // Looks the stored token up on the server, proving it is the token the server issued for
        // user 1.
        assertEquals(1, server.state.userForToken(session.getAuthToken()).id);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void badCredentialsAndEmptyFieldsShowTheError() {
        server();
        LoginActivity wrong = fill("demo@solvavo.test", "nope");
        waitFor("the error", () -> wrong.errorText.getVisibility() == View.VISIBLE);
        assertEquals("Invalid email or password.", wrong.errorText.getText().toString());
        assertFalse(new ApiClient(wrong).isLoggedIn());

        LoginActivity empty = fill("demo@solvavo.test", "");
        // No wait: the empty-field message is set during the click itself.
        assertEquals("Enter your email and password.", empty.errorText.getText().toString());
        assertTrue(!empty.isFinishing());
    }
}
