/*
 * Boots the app as a launcher tap would and prints the application class, the launcher activity,
 * its title and each entry of the home list. It asserts nothing and fails only when a step throws,
 * such as when the package has no launch intent or the home screen has no android.R.id.list view.
 */
package com.mivorio.dev627090.app673933;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the application from the manifest, then the launcher activity
 * from its MAIN/LAUNCHER intent. Prints what the home screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent's component, so the activity started is whichever
        // one the manifest makes the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        System.out.println(home.getApplication().getClass().getSimpleName() + " started " + launcher.getSimpleName() + ": " + home.getTitle());
        // Each entry is printed through its toString.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
