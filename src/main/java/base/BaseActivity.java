package base;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import common.ActivityHolder;

import java.lang.ref.WeakReference;

/** Base of the app's screens: keeps ActivityHolder pointing at the resumed one. */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHolder.currentActivity = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        Activity current = ActivityHolder.currentActivity.get();
        if (current == this) {
            ActivityHolder.currentActivity = new WeakReference<>(null);
        }
        super.onDestroy();
    }
}
