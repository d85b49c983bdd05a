package A1;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.ralrovik.currencyflow.model.Currency;

import E0.PickerSession;

import callbacks.CallbackListener;

import F3.CallAudioController;

import voip.ActiveCallManager;

/**
 * Callbacks shared by several screens; the selector tells which job it runs. 5: a currency row
 * tapped in the picker goes to the session's listener, then the picker closes. 20: the call
 * screen's root is padded clear of the system bars. 23: the call's speakerphone was switched.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener, CallAudioController.SpeakerListener {
    private final int selector;
    private final Object target;

    public InsetsListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    public void onCurrencyClick(Currency currency) {
        if (selector == 5) {
            PickerSession session = (PickerSession) target;
            session.selectionListener.onSelected(currency);
            if (session.dialog != null) {
                session.dialog.dismiss();
            }
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        return selector == 20 ? CallbackListener.padToSystemBars(v, insets) : insets;
    }

    @Override
    public void onSpeakerChanged(boolean on) {
        if (selector == 23) {
            ((ActiveCallManager) target).onSpeakerRouteChanged(on);
        }
    }
}
