package screenhelpers;

import android.view.View;

import com.solvavo.solvavo.screens.Mega5dPreviewActivity;

/** Close (0) and continue (1) of the replay: both go back to the Mega 5D section. */
public final class PreviewClickListener implements View.OnClickListener {
    private final Mega5dPreviewActivity screen;

    public PreviewClickListener(Mega5dPreviewActivity screen, int action) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.returnToLotterySelection();
    }
}
