/*
 * Plays a standalone Mega5D spin animation toward a winning number passed in the intent. onCreate
 * sets the header to preview mode, turns the first five characters of winning_numbers into digits,
 * and posts a StatusRunnable to the spinner, so the spin starts on a later main-thread pass rather
 * than during onCreate. The spinner is cancelled when the activity is finishing or destroyed. Back
 * presses leave through returnToLotterySelection.
 */
package com.solvavo.solvavo.screens;

import callbacks.StatusRunnable;
import callbacks.InsetsListener;

import screenhelpers.PreviewClickListener;
import screenhelpers.SpinListener;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrovik.spin.Mega5DHeaderView;
import com.ralrovik.spin.Mega5DSpinnerView;

import base.BaseActivity;

public class Mega5dPreviewActivity extends BaseActivity {


    public Mega5DSpinnerView spinnerView;
    public Mega5DHeaderView headerView;
    public ImageView closeButton;
    public TextView continueText;
    /**
     * If this is the task root, MainActivity is started with the mega5d extras before finishing,
     * so the user does not fall out of the app. Otherwise it only finishes.
     */
    public final void returnToLotterySelection() {
        android.content.Intent intent;
        boolean wasInTask = isTaskRoot();

        if (wasInTask) {
            intent = new android.content.Intent(this, com.solvavo.solvavo.MainActivity.class);
            intent.putExtra("type", "mega5d_home");
            intent.putExtra("target_fragment", "mega5d");
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }


        finish();
    }

    @Override
    public final void onBackPressed() {
        returnToLotterySelection();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558442);



        closeButton = findViewById(2131361974);
        continueText = findViewById(2131361984);
        spinnerView = findViewById(2131362814);
        headerView = findViewById(2131362808);
        if (headerView != null) {
            headerView.setHeaderMode(header.HeaderMode.PREVIEW);
            headerView.setCountdownTime(0L);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new PreviewClickListener(this, 0));
        }

        if (continueText != null) {
            continueText.setOnClickListener(new PreviewClickListener(this, 1));
        }

        String winningNumbersString = getIntent().getStringExtra("winning_numbers");
        // A missing extra or one shorter than five characters closes the screen with a toast. At
        // that point the click listeners are already set, but the spinner is not.
        if (winningNumbersString == null || winningNumbersString.length() < 5) {
            Toast.makeText(this, "Winning number is not available yet.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        int[] targetDigits = new int[5];
        // Only the first five characters are read, and a non-digit becomes 0. For example,
        // "12a45x" gives [1, 2, 0, 4, 5].
        for (int i = 0; i < 5; i++) {
            char c = winningNumbersString.charAt(i);
            if (Character.isDigit(c)) {
                targetDigits[i] = Character.getNumericValue(c);
            } else {
                targetDigits[i] = 0;
            }
        }

        android.util.Log.i("Mega5dPreviewActivity", "Starting isolated Mega5D preview with target digits: " + java.util.Arrays.toString(targetDigits));

        if (spinnerView != null) {
            spinnerView.setSoundEnabled(true);
            spinnerView.setFinalWinningAnimationDuration(10000L);
            spinnerView.setOnCountdownTickListener(new InsetsListener(19, this));
            spinnerView.setSpinListener(new SpinListener(this));

            spinnerView.post(new StatusRunnable(26, this, targetDigits));
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancels only when finishing, so an ordinary pause does not cancel the spin. onDestroy
        // cancels again in any case.
        if (isFinishing()) {
            if (spinnerView != null) {
                spinnerView.cancel();
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (spinnerView != null) {
            spinnerView.cancel();
        }
        super.onDestroy();
    }
}
