package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavo.solvavo.config.NativeConfig;

/**
 * The app's session store over SharedPreferences: the signed-in user's token, id, role, balance and
 * unread count, the winner-withdrawal lock with its outstanding amount, and the API URL builder
 * over NativeConfig.
 */
public class ApiClient {
    public static final String PREFS_NAME = "solvavo_session";
    private static boolean initialized;

    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    public ApiClient(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /** Logs the server settings once per process; the app key is never logged. */
    public void initialize() {
        synchronized (ApiClient.class) {
            if (!initialized) {
                initialized = true;
                NativeConfig.logSafeConfigurationDiagnostics();
            }
        }
    }

    /** Absolute URL of an API path, e.g. "user-info" gives {base}api/user-info. */
    public String buildUrl(String path) {
        return NativeConfig.getApiUrlWithPrefix() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** Stores a fresh sign-in; the withdrawal lock of an earlier session is dropped. */
    public void saveSession(String token, int userId, String role) {
        editor.clear()
                .putString("auth_token", token)
                .putInt("user_id", userId)
                .putString("user_role", role)
                .apply();
    }

    public String getAuthToken() {
        return preferences.getString("auth_token", "");
    }

    public boolean isLoggedIn() {
        return !getAuthToken().isEmpty();
    }

    public int getUserId() {
        return preferences.getInt("user_id", 0);
    }

    public String getUserRole() {
        return preferences.getString("user_role", "");
    }

    public String getBalance() {
        return preferences.getString("user_balance", "0.00");
    }

    public void setBalance(String balance) {
        editor.putString("user_balance", balance).apply();
    }

    public int getUnreadCount() {
        return preferences.getInt("unread_count", 0);
    }

    public void setUnreadCount(int count) {
        editor.putInt("unread_count", count).apply();
    }

    public boolean isWinnerWithdrawalLocked() {
        return preferences.getBoolean("winner_withdrawal_locked", false);
    }

    public String getWinnerOutstandingAmount() {
        return preferences.getString("winner_outstanding_amount", "");
    }

    public void setWinnerOutstandingAmount(String amount) {
        editor.putString("winner_outstanding_amount", amount).apply();
    }

    /** Signs out: every stored value goes. */
    public void clearSession() {
        editor.clear().apply();
    }
}
