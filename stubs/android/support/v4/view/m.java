package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stub of the support library's menu item helper under the obfuscated name the app uses; it hands
 * the action view calls on to MenuItemCompat.
 */
public class m {

    /** sets the item's action view */
    public static MenuItem a(MenuItem item, View view) {
        return MenuItemCompat.setActionView(item, view);
    }

    /** sets the item's action view from a layout */
    public static MenuItem b(MenuItem item, int layoutResId) {
        return MenuItemCompat.setActionView(item, layoutResId);
    }
}
