/*
 * Reads boolean switches from the default shared preferences through the application context.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The download cache's preferences, read from the application's default preferences.
 */
final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * @return true when downloaded copies are kept; when false, tracks are no longer treated as
     * downloaded.
     */
    static boolean isCachingEnabled() {
        return get("cache_enabled", true);
    }

    /**
     * @return true when queued downloads are started again when a screen shows them.
     */
    static boolean isAutoDownloadEnabled() {
        return get("cache_auto_download", true);
    }

    static boolean isStorageAvailable() {
        // True only while external storage is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean get(String key, boolean defaultValue) {
        Context context = MivorioApplication.appContext;
        // Before the application context is set, the default is returned, so both switches then
        // read as true.
        return context == null ? defaultValue : PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
