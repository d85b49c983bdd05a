package helper;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** Dialogs raised by the HTTP stack. */
public final class WithdrawalDialogHelper {

    private WithdrawalDialogHelper() {
    }

    /**
     * Tells a winner to withdraw the outstanding amount before going on; "Withdraw" runs
     * onWithdraw.
     */
    public static void showWinnerWithdrawalDialog(Activity activity, String amount, Runnable onWithdraw) {
        String message = amount == null || amount.isEmpty()
                ? "You have winnings to withdraw. Withdraw them to continue."
                : "You have winnings of $" + amount + " to withdraw. Withdraw them to continue.";
        new AlertDialog.Builder(activity)
                .setTitle("Withdrawal required")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Withdraw", (dialog, which) -> onWithdraw.run())
                .show();
    }
}
