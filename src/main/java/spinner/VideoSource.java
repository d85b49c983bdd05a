package spinner;

import android.net.Uri;

/** A video or sound the spinner plays, by its address. */
public final class VideoSource {
    public final Uri uri;

    public VideoSource(Uri uri) {
        this.uri = uri;
    }
}
