package E0;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.ralrovik.currencyflow.ui.CurrencyConverterView;
import com.solvavo.solvavo.screens.WorkerChatActivity;

/** Text watcher shared by several screens; the selector tells which job it runs. */
public final class AmountTextWatcher implements TextWatcher {
    private final int selector;
    private final Object target;

    public AmountTextWatcher(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selector == 0) {
            // The converter's amount: convert again.
            ((CurrencyConverterView) target).updateConversion();
        } else if (selector == 7) {
            // The chat's draft: send replaces the mic while there is text, and typing is reported
            // once, then ended 3 s after the last keystroke.
            WorkerChatActivity chat = (WorkerChatActivity) target;
            chat.draftText = s.toString();
            boolean empty = chat.draftText.trim().isEmpty();
            chat.sendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
            chat.micButton.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (!empty) {
                if (!chat.isTypingSent) {
                    chat.sendTypingStatus(true);
                    chat.isTypingSent = true;
                }
                chat.typingHandler.removeCallbacks(chat.typingStopRunnable);
                chat.typingHandler.postDelayed(chat.typingStopRunnable, 3000);
            }
        }
    }
}
