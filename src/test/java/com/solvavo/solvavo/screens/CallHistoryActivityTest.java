/*
 * Opens the call history screen and checks its toolbar, the error toast and the hidden loading
 * indicator when the history cannot be loaded, and that the toolbar's navigation button finishes
 * the screen.
 */
package com.solvavo.solvavo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.InterceptingHurlStack;
import com.solvavo.solvavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Call history: its endpoint is a hidden native string that this build doesn't decode. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryActivityTest {

    @Test
    public void opensWithItsToolbarAndShowsItsOwnErrorWithoutTheEndpoint() {
        // Clears the redirect state held by the intercepting HTTP stack before the screen makes
        // its request.
        InterceptingHurlStack.resetRedirectState();
        CallHistoryActivity screen = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.call_history_toolbar);
        assertTrue(screen.getSupportActionBar() != null && toolbar.getNavigationIcon() != null);
        assertEquals("Call history", toolbar.getTitle().toString());
        // The load fails, so the screen shows its own error text and hides the loading indicator.
        assertEquals("Could not load call history. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.loadingIndicator.getVisibility());

        // The navigation button is found as an image button child of the toolbar and clicked,
        // which must finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
