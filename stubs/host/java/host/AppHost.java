/*
 * Stand-in host for the start command (README, Start): Android starts the app on a device; here
 * Robolectric does. It starts the stand-in server, launches MainActivity as the launcher would,
 * signs in through LoginActivity with the server's demo account when asked to, and prints the
 * texts of the visible views of each screen it shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvavo.solvavo.MainActivity;
import com.solvavo.solvavo.auth.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric as one test: it starts the local server and creates MainActivity;
 * if that activity finishes at once, it fills LoginActivity with the demo account, signs in and
 * builds the activity sign-in starts next. settle idles the main looper until its condition holds
 * or ten seconds pass, without failing, and printTexts walks the visible views, printing each
 * TextView's text or else its hint.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).create();
        Activity activity = launcher.get();
        if (!activity.isFinishing()) {
            launcher.start().resume().visible();
        } else {
            // Without a session the launcher finishes and opens sign-in.
            Intent next = shadowOf(activity).getNextStartedActivity();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            print("LoginActivity", login);
            login.emailInput.setText("demo@solvavo.test");
            login.passwordInput.setText("demo1234");
            System.out.println("(signing in as demo@solvavo.test)");
            login.signIn();
            settle(login::isFinishing);
            activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                    .setup().get();
        }
        TextView welcome = activity.findViewById(com.solvavo.solvavo.R.id.homeWelcome);
        settle(() -> welcome.getText().toString().startsWith("Welcome,"));
        print("MainActivity", activity);
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("=== " + title + " ===");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println(text.toString().replace("\n", " | "));
            } else if (hint != null) {
                System.out.println("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
