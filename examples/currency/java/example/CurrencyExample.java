/*
 * Runs the currency converter example under Robolectric (README, Examples): starts the stand-in
 * server's rates, opens CurrencyExampleActivity, types 100 and prints what the converter shows.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CurrencyExample {

    @Test
    public void convert() throws InterruptedException {
        // The stub server is started before the activity is built, because setup() runs onCreate,
        // which initialises the converter's services.
        StubServer.ensureStarted();
        CurrencyExampleActivity activity = Robolectric.buildActivity(CurrencyExampleActivity.class).setup().get();
        // The deadline is 10,000 ms of wall-clock time; if no rate arrives by then, the lines
        // below still print whatever the view shows at that point.
        long end = System.currentTimeMillis() + 10_000;
        while (activity.converter.exchangeRate == null && System.currentTimeMillis() < end) {
            // Main-thread work under Robolectric runs only when the looper is idled, so each pass
            // advances it by 20 ms and then sleeps 10 ms of real time to let background work
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        activity.converter.amountInput.setText("100");
        System.out.println("100 " + activity.converter.fromCurrency + " = "
                + activity.converter.resultAmount.getText() + " (" + activity.converter.rateLabel.getText() + ")");
        System.out.println(activity.converter.equivalentFrom.getText() + " -> " + activity.converter.equivalentTo.getText());
    }
}
