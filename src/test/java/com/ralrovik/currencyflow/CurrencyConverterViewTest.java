/*
 * Robolectric tests of CurrencyConverterView and CurrencyPairView against rates served by the stub
 * server. Before each test the server is reset, CurrencyServices is started with the server's
 * rates URL, and a plain AppCompatActivity is launched. A converter view set as the activity's
 * content fetches rates, and waitFor idles the main looper until exchangeRate is set. The tests
 * then type amounts, click the swap button, the currency picker and the rate row, and read the
 * view's fields.
 */
package com.ralrovik.currencyflow;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrovik.currencyflow.config.CurrencyFlowConfig;
import com.ralrovik.currencyflow.ui.CurrencyConverterView;
import com.ralrovik.currencyflow.ui.CurrencyPairView;
import com.solvavo.solvavo.R;
import com.solvavo.solvavo.config.NativeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import z0.CurrencyServices;

/** The currency converter against the stand-in server's rates. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterViewTest {
    private StubServer server;
    private Activity activity;

    /**
     * Each call builds fresh services. init also starts the rate fetch of any converter view
     * registered at that moment.
     */
    private static void startServices() {
        CurrencyServices.init(new CurrencyFlowConfig.Builder()
                .setBaseUrl(NativeConfig.getApiUrlWithPrefix() + "rates/")
                .build());
    }

    @Before
    public void start() {
        server = server();
        startServices();
        // The services are started before the activity, so a view created afterwards finds them in
        // place.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private CurrencyConverterView converter() {
        CurrencyConverterView view = new CurrencyConverterView(activity, null);
        activity.setContentView(view);
        // Attaching the view registers it with the services. The rates reply comes from another
        // thread, so the main looper is idled until it lands.
        waitFor("the rates", () -> view.exchangeRate != null);
        return view;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void typedAmountIsConvertedWithRateAndEquivalents() {
        CurrencyConverterView view = converter();
        view.amountInput.setText("100");
        // With USD to BDT at 121.45, an amount of 100 gives 100 × 121.45 = 12,145.00. Only the
        // default formatAmount is configured here, so the result carries the symbol in front and
        // two decimals.
        assertEquals("৳12,145.00", text(view.resultAmount));
        assertEquals("1 USD = 121.45 BDT", text(view.rateLabel));
        assertEquals("100.00 USD", text(view.equivalentFrom));
        assertEquals("12,145.00 BDT", text(view.equivalentTo));
        assertTrue(text(view.lastUpdatedText).startsWith("Updated "));
        // Each card and section draws its own background, at its own size.
        assertNotSame(view.fromCurrencyCard.getBackground(), view.toCurrencyCard.getBackground());
        assertNotSame(view.fromSection.getBackground(), view.toSection.getBackground());

        // An empty amount shows a plain 0.00 with no symbol. The text 12,5 is not accepted as an
        // amount, so both the result and the rate label show their error texts.
        view.amountInput.setText("");
        assertEquals("0.00", text(view.resultAmount));
        view.amountInput.setText("12,5");
        assertEquals("Error", text(view.resultAmount));
        assertEquals("Rate unavailable", text(view.rateLabel));
    }

    @Test
    public void hiddenRateAndAmountStayHiddenOnceRatesArrive() {
        // The attributes turn off the rate label and the amount field. Checking them after the
        // wait shows that arriving rates do not make them visible again. The colour attribute is
        // read into pickerDividerColor.
        CurrencyConverterView view = new CurrencyConverterView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.showRate, "false")
                .addAttribute(R.attr.amountVisible, "false")
                .addAttribute(R.attr.pickerDividerColor, "#FF00FF00")
                .build());
        activity.setContentView(view);
        waitFor("the rates", () -> view.exchangeRate != null);
        assertEquals(View.GONE, view.rateLabel.getVisibility());
        assertEquals(View.GONE, view.amountInput.getVisibility());
        assertEquals(Integer.valueOf(0xFF00FF00), view.pickerDividerColor);
    }

    @Test
    public void swapTurnsTheConversionAround() {
        CurrencyConverterView view = converter();
        view.amountInput.setText("1000");
        view.swapButton.performClick();
        // Swapping fetches rates for the new base, so the test waits until the base currency of
        // the rate is BDT.
        waitFor("the BDT rates", () -> "BDT".equals(view.exchangeRate.getBaseCurrency()));
        assertEquals("BDT", text(view.fromCode));
        assertEquals("USD", text(view.toCode));
        // 1000 BDT shown as $8.23 agrees with 1000 / 121.45 ≈ 8.234, rounded half up to two
        // decimals.
        assertEquals("$8.23", text(view.resultAmount));
    }

    @Test
    public void pickerSearchesAndSetsTheChosenCurrency() {
        CurrencyConverterView view = converter();
        view.fromCurrencyCard.performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        TextView search = sheet.findViewById(R.id.cf_picker_search);
        RecyclerView list = sheet.findViewById(R.id.cf_picker_list);
        TextView empty = sheet.findViewById(R.id.cf_picker_empty);

        // A query with no match shows the empty text. "yen" matches exactly one currency, so the
        // empty text hides and the list holds one row.
        search.setText("zzzz");
        assertEquals(View.VISIBLE, empty.getVisibility());
        search.setText("yen");
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // The list is given an explicit measure and layout so that its first row exists as a child
        // that can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        // Idling runs the work posted by the row click: the sheet closes and the from currency is
        // set before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sheet.isShowing());
        assertEquals("JPY", view.fromCurrency);
        // A new from currency fetches rates again, this time with JPY as the base.
        waitFor("the JPY rates", () -> "JPY".equals(view.exchangeRate.getBaseCurrency()));
    }

    @Test
    public void failedFetchShowsTheErrorAndTheRateRowRetries() {
        // While ratesAvailable is false, the rates call is answered with HTTP 503, and the view
        // shows that status in its error text. The services are started again after the change,
        // before the view exists.
        server.state.ratesAvailable = false;
        startServices();
        CurrencyConverterView view = new CurrencyConverterView(activity, null);
        activity.setContentView(view);
        waitFor("the error", () -> view.errorContainer.getVisibility() == View.VISIBLE);
        assertEquals("Rates service answered HTTP 503", text(view.errorText));

        server.state.ratesAvailable = true;
        // Clicking the rate row retries the fetch; once rates arrive, the error container hides.
        view.rateInfoRow.performClick();
        waitFor("the rates", () -> view.exchangeRate != null);
        assertEquals(View.GONE, view.errorContainer.getVisibility());
    }

    @Test
    public void pairViewShowsFlagsAndCodes() {
        // At xhdpi one unit scales to two pixels, so the text size of 14 set below reads back as
        // 28 pixels.
        RuntimeEnvironment.setQualifiers("xhdpi");
        CurrencyPairView pair = new CurrencyPairView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fromCurrency, "eur")
                .addAttribute(R.attr.toCurrency, "bdt")
                .build());
        // Lowercase codes from the attributes come out upper-cased, and each code gets its own
        // flag text.
        assertEquals("EUR", text(pair.fromCurrencyCode));
        assertEquals("BDT", text(pair.toCurrencyCode));
        assertEquals("\uD83C\uDDEA\uD83C\uDDFA", text(pair.fromFlagText));
        assertEquals("\uD83C\uDDE7\uD83C\uDDE9", text(pair.toFlagText));

        pair.setCurrencyCodeTextSize(14);
        pair.setContainerPadding(4);
        assertEquals(28f, pair.fromCurrencyCode.getTextSize(), 0.01f);
    }
}
