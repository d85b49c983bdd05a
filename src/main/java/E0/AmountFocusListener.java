package E0;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.ralrovik.currencyflow.ui.CurrencyConverterView;
import com.solvavo.solvavo.screens.WorkerChatActivity;

/** Focus listener shared by several screens; the selector tells which job it runs. */
public final class AmountFocusListener implements View.OnFocusChangeListener {
    private final int selector;
    private final Object target;

    public AmountFocusListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (selector == 1) {
            // The chat's message input: typing there closes the emoji picker.
            if (hasFocus) {
                ((WorkerChatActivity) target).hideEmojiPicker();
            }
        } else if (selector == 0) {
            // The converter's amount: its section is outlined in the active border colour while
            // focused, and restyled as before when focus leaves.
            CurrencyConverterView view = (CurrencyConverterView) target;
            if (!hasFocus) {
                view.applyStyles();
                return;
            }
            Drawable background = view.fromSection.getBackground();
            if (background instanceof GradientDrawable && background.getConstantState() != null) {
                GradientDrawable focused = (GradientDrawable) background.getConstantState().newDrawable().mutate();
                int width = view.borderWidth != null ? view.borderWidth : view.dpToPx(1.5f);
                int color = view.borderActiveColor != null ? view.borderActiveColor
                        : view.getResources().getColor(2131099714);
                focused.setStroke(width, color);
                view.fromSection.setBackground(focused);
            }
        }
    }
}
