/*
 * Robolectric tests of MainActivity with a session stored for user 1 on the stub server. They
 * check the starting section and the user-info text, the floating bar's layout and the tint of its
 * centre-button icon, and section changes from intent extras, item clicks and recreation. They
 * also check the default sizes of a bar made in code, and that a launch with no session opens
 * sign-in.
 */
package com.solvavo.solvavo;

import static com.solvavo.solvavo.AppTestSupport.server;
import static com.solvavo.solvavo.AppTestSupport.signIn;
import static com.solvavo.solvavo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.example.floatingbottomnavigation.FloatingBottomNavigation;
import com.solvavo.solvavo.auth.LoginActivity;
import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A section counts as shown only when it is VISIBLE; GONE and INVISIBLE both fail.
     */
    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launchShowsTheSectionsAndTheSignedInUser() {
        StubServer server = server();
        signIn(server, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shown(activity, R.id.sectionHome));
        // The bar holds three item views; the centre button is not one of them.
        assertEquals(3, activity.bottomNav.itemViews.size());
        assertEquals(MainActivity.SECTION_HOME, activity.bottomNav.getSelectedItem().id);
        TextView welcome = activity.findViewById(R.id.homeWelcome);
        // The user-info reply comes over the network, so the welcome text is polled. The balance
        // is read after that wait and matches the 250.00 that server() restores for user 1.
        waitFor("user-info", () -> welcome.getText().toString().equals("Welcome, Demo Customer"));
        assertEquals("Balance: $250.00", ((TextView) activity.findViewById(R.id.homeBalance)).getText().toString());

        // The centre button sits at the bar's middle, with no item under it.
        FloatingBottomNavigation bar = activity.bottomNav;
        View center = bar.centerButton;
        // At CENTER, as LayoutMetrics computes it, three items plus the button make four slots,
        // which become five; the button takes slot 2 of 0 to 4. Its centre is then at margin + 2.5
        // × (width − 2 × margin) / 5, the bar's middle. The 1-pixel tolerance allows for rounded
        // bounds.
        assertEquals(bar.getWidth() / 2f, (center.getLeft() + center.getRight()) / 2f, 1f);
        for (View item : bar.itemViews) {
            // Item positions are relative to barContainer, so its left is added to compare them
            // with the centre button in the bar's coordinates. Each item must lie fully to one
            // side of the button.
            int left = bar.barContainer.getLeft() + item.getLeft();
            int right = bar.barContainer.getLeft() + item.getRight();
            assertTrue(right <= center.getLeft() || left >= center.getRight());
        }
        // An icon set later keeps the bar's icon colour.
        bar.setCenterButtonIcon(R.drawable.ic_nav_home);
        // The colour is set between two icon changes, so the later icon must keep it.
        bar.setCenterButtonIconColor(Color.WHITE);
        bar.setCenterButtonIcon(R.drawable.ic_nav_mega5d);
        ColorStateList tint = bar.centerButton.getImageView().getImageTintList();
        // A missing tint list reads as 0, which fails the check.
        assertEquals(Color.WHITE, tint == null ? 0 : tint.getDefaultColor());

        // Clicking the centre button opens the Mega 5D section and leaves no bar item selected.
        center.performClick();
        assertTrue(shown(activity, R.id.sectionMega5d));
        assertNull(activity.bottomNav.getSelectedItem());
    }

    @Test
    public void mega5dExtraSelectsTheMega5dSection() {
        signIn(server(), 1);
        // The extras ask for the Mega 5D section at launch, which leaves home hidden and no item
        // selected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("type", "mega5d_home").putExtra("target_fragment", "mega5d");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertTrue(shown(activity, R.id.sectionMega5d));
        assertTrue(!shown(activity, R.id.sectionHome));
        assertNull(activity.bottomNav.getSelectedItem());

        activity.findViewById(R.id.mega5dBuy).performClick();
        assertEquals(Mega5dBuyTicketActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void navItemClickSwitchesAndSurvivesRecreation() {
        signIn(server(), 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Item 2 opens the profile section. recreate builds a new activity from the saved state,
        // so both the section and the bar's selection must be restored.
        controller.get().bottomNav.itemViews.get(2).performClick();
        assertTrue(shown(controller.get(), R.id.sectionProfile));

        controller.recreate();
        MainActivity recreated = controller.get();
        assertTrue(shown(recreated, R.id.sectionProfile));
        assertTrue(!shown(recreated, R.id.sectionHome));
        assertEquals(MainActivity.SECTION_PROFILE, recreated.bottomNav.getSelectedItem().id);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void barMadeInCodeTakesItsDefaultSizesInDp() {
        // With null attributes the bar takes its defaults. At xhdpi's factor of 2, these read as
        // 112, 48 and 128 pixels, that is 56, 24 and 64 dp.
        FloatingBottomNavigation bar = new FloatingBottomNavigation(RuntimeEnvironment.getApplication(), null);
        assertEquals(112f, bar.barHeight, 0);
        assertEquals(48f, bar.iconSize, 0);
        assertEquals(128f, bar.centerButtonSize, 0);
    }

    @Test
    public void withoutASessionSignInOpens() {
        server();
        // Running create alone is enough for the activity to find no stored session, start
        // LoginActivity and finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
