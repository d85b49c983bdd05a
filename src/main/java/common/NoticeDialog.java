/*
 * Builds a notice dialog from dialog_notice in which both buttons start out dismissing it.
 * okButton is exposed so a caller can swap its listener once onCreate has run. setTitleAndMessage
 * looks up views in the content, so it only works after onCreate, for example after show().
 */
package common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solvavo.solvavo.R;

/** A notice with a title, a message and up to two buttons; the first dismisses it by default. */
public class NoticeDialog extends Dialog {
    public View okButton;

    public NoticeDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window accepts this feature request only before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice);
        okButton = findViewById(R.id.btnNotice1);
        okButton.setOnClickListener(v -> dismiss());
        findViewById(R.id.btnNotice2).setOnClickListener(v -> dismiss());
    }

    public void setTitleAndMessage(String title, String message) {
        ((TextView) findViewById(R.id.noticeTitle)).setText(title);
        ((TextView) findViewById(R.id.noticeMessage)).setText(message);
    }
}
