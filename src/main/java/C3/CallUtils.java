package C3;

import android.widget.EditText;

/** Small shared helpers. */
public final class CallUtils {
    private CallUtils() {
    }

    /** The field's text, trimmed; never null. */
    public static String readText(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
