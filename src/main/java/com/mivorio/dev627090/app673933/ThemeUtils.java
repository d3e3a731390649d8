/*
 * Resolves theme attributes through obtainStyledAttributes on the given context. getThemedContext
 * wraps a context in another theme, so the colour getters can read that theme's values instead of
 * the screen's.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme and from the toolbar theme that a screen's
 * controls take their colours from.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the colour the theme gives the attribute, or 0 if the theme has none.
     */
    static int resolveColor(Context context, int attr) {
        // The attribute resolves against the context's theme; the TypedArray must be recycled
        // after reading, which happens before the method returns.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // 0 is both transparent black and the "no value" default, so a theme colour of exactly 0
        // can't be told apart from a missing one.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * @return the resource id the theme gives the attribute, or 0 if the theme has none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // Returns a new wrapper on each call and leaves the base context's theme unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text colour of the theme.
     */
    static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * @return the secondary text colour of the theme, or the active colour at half its alpha when
     * the theme has none.
     */
    static int getSecondaryTextColor(Context themedContext, int activeColor) {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        // A result of 0 counts as "no colour", as it does in resolveColor.
        if (color == 0) {
            // Only the alpha is halved, using integer division: 0xFF336699 becomes 0x7F336699,
            // since 255 / 2 is 127.
            color = Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
        }
        return color;
    }
}
