/*
 * Gives the app's display name for share text. getAppNameId returns the app_name string resource,
 * and getAppName turns an id back into text; for -1 or 0 it uses the label from the package
 * manager instead.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;

/**
 * The app's name, for the screens' share text.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the string resource of the app's name.
     */
    static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /**
     * @param nameId a string resource from getAppNameId; -1 or 0 stand for the app's label.
     */
    static String getAppName(Context context, int nameId) {
        if (nameId == -1 || nameId == 0) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(nameId);
    }
}
