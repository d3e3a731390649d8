/*
 * Base screen that sets the layout in onCreate, then shows or hides the action bar and its up
 * arrow and, when asked, tints the status bar from the theme. Subclasses answer the abstract
 * questions that steer these choices, and onPostCreate then reports the theme's toolbar colour.
 * Tapping the up arrow finishes the screen. Unless the screen is a detail screen, it first starts
 * the parent that ParentNavigator finds from getParentClassNamesArray.
 */
package com.mivorio.dev627090.app673933;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, the toolbar and its title, and the up navigation
 * to the parent screen named by the screen's parent class names array.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds the parent screen that up navigation returns to.
     */
    public static class ParentNavigator {

        /**
         * @return the first class of the activity's parent class names that exists in this app,
         * or null if there is none.
         */
        Class<?> findParent(MivorioActivity activity) {
            // Names are tried in array order and the first that loads wins. A name that doesn't
            // load is skipped, and a null array or no loadable name gives null.
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // try the next one
                    }
                }
            }
            return null;
        }

        /**
         * @param style the navigation style of the screen; the up arrow belongs to the material
         *              style, so other styles have no reachable parent.
         */
        boolean isReachable(MivorioActivity activity, String style) {
            return "material".equals(style) && findParent(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is read; subclasses override it to choose their layout.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows for detail screens, whose up tap only finishes, and for
                // screens that report a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            // The colour comes from the theme's colorPrimaryDark attribute, resolved through
            // ThemeUtils.
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Passes the theme's colorPrimary as the background and -1 as the foreground, so screens
        // that override the callback derive the foreground themselves.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called once the toolbar colours are known; -1 means the colour is not known and the screen
     * derives it from its theme.
     */
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarForeground) {
    }

    /**
     * Ends a screen's menu creation after it has inflated its own items: the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // Always true, so the menu is shown whatever the arguments.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ParentNavigator navigator = new ParentNavigator();
            Class<?> parent = navigator.findParent(this);
            // Detail screens, and screens without a loadable parent, only finish and return to
            // whatever lies below them in the back stack.
            if (!isDetailActivity() && parent != null) {
                Intent intent = new Intent(this, parent);
                // With CLEAR_TOP, a parent already in the task is brought forward and the screens
                // above it are closed, instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs on both paths, so this screen closes whether or not a parent was started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the screen's layout; a playlist screen's is audio_main.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();
}
