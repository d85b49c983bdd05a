package listener;

import android.view.View;

/** Told when the user taps the center button of FloatingBottomNavigation. */
public interface OnCenterButtonClickListener {
    void onCenterButtonClick(View view);
}
