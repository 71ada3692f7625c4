/*
 * Checks which screen HomeActivity leads to. On a fresh install it shows the registration form.
 * After register() it finishes at once and starts MainActivity, which shows the AlertFragment
 * under a Help header.
 */
package com.dratetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dratetix.fragments.AlertFragment;
import com.dratetix.views.HomeActivity;
import com.dratetix.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void freshInstallShowsRegistration() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(home.findViewById(R.id.activity_home_btnVerify));
        assertTrue(home.findViewById(R.id.activity_home_etnumber).isShown());
    }

    @Test
    public void verifiedUserIsLedToTheHelpScreen() {
        register();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A registered user never stays here: HomeActivity finishes during setup.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Builds MainActivity from the very intent HomeActivity started, as the system would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The fragment is found by the tag it is shown under, its simple class name.
        AlertFragment alert = (AlertFragment) controller.get().getFragmentManager().findFragmentByTag(AlertFragment.class.getSimpleName());
        assertTrue(alert.isVisible());
        assertEquals("Help", ((TextView) controller.get().findViewById(R.id.activity_main_tvHeader)).getText().toString());
    }
}
