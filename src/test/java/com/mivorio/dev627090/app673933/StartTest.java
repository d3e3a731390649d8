/*
 * Robolectric test that checks the running application is a MivorioApplication, builds the home
 * screen, and clicks every row of its list in order. Each click must start exactly the activity
 * class named at the same index of the home_screen_classes string array, and that intent is then
 * used to build and set up the screen it names.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndHomeOpensEachListedScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        new Host();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        // The list must hold exactly one row per array entry, or the loop below would click rows
        // that do not exist or skip some.
        assertEquals(classes.length, list.getCount());
        for (int i = 0; i < classes.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(home).getNextStartedActivity();
            // getNextStartedActivity consumes the intent, so each click is matched against its own
            // intent and not one left over from an earlier row.
            assertNotNull(started);
            assertEquals(classes[i], started.getComponent().getClassName());
            // the screen opens as Android would open it from that intent
            Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(android.app.Activity.class), started).setup();
        }
    }
}
