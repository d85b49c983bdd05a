/*
 * Signs a user in. onCreate wires the form to a Volley queue built on InterceptingHurlStack, and
 * signIn checks both fields and posts them as JSON to the login endpoint. On success onSignedIn
 * stores token, user id, role and balance through ApiClient and replaces the task with
 * MainActivity. On failure onFailed shows the server's message or a generic one. The queue lives
 * as long as the screen and is stopped in onDestroy.
 */
package com.solvavo.solvavo.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.R;

import api.ApiClient;
import base.BaseActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sign-in with email and password; the session is stored and the app opens. */
public class LoginActivity extends BaseActivity {
    public ApiClient apiClient;
    public RequestQueue requestQueue;
    public EditText emailInput;
    public EditText passwordInput;
    public TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        apiClient = new ApiClient(this);
        requestQueue = Volley.newRequestQueue(this, new InterceptingHurlStack(this));
        emailInput = findViewById(R.id.loginEmail);
        passwordInput = findViewById(R.id.loginPassword);
        errorText = findViewById(R.id.loginError);
        findViewById(R.id.loginButton).setOnClickListener(v -> signIn());
    }

    public void signIn() {
        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Blank input never reaches the server: an email of only spaces trims to empty and shows
        // login_empty.
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_empty));
            return;
        }
        // Hides any earlier error while the new request is in flight.
        errorText.setVisibility(View.GONE);
        JSONObject body = new JSONObject();
        try {
            body.put("email", email).put("password", password);
        } catch (org.json.JSONException e) {
            // Two non-null string values leave put nothing to reject, so a JSONException here is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        requestQueue.add(new JsonObjectRequest(JsonObjectRequest.Method.POST, apiClient.buildUrl("login"), body,
                this::onSignedIn, this::onFailed));
    }

    private void onSignedIn(JSONObject response) {
        JSONObject user = response.optJSONObject("user");
        // If the user object is missing, an empty one stands in, so id falls back to 0, role to ""
        // and balance to "0.00".
        if (user == null) {
            user = new JSONObject();
        }
        apiClient.saveSession(response.optString("token"), user.optInt("id"), user.optString("role"));
        apiClient.setBalance(user.optString("balance", "0.00"));
        // A new session re-arms the 401 handling of the HTTP stack.
        InterceptingHurlStack.resetRedirectState();
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so Back from the
        // main screen does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void onFailed(VolleyError error) {
        String message = getString(R.string.login_failed);
        // Only a response with a body can carry a server message; errors without a response keep
        // the generic text.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                // A JSON body without "message" also keeps the generic text.
                message = body.optString("message", message);
            } catch (org.json.JSONException ignored) {
                // Not JSON: the generic message stays.
            }
        }
        showError(message);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }
}
