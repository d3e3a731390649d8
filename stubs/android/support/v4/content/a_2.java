package android.support.v4.content;

import android.content.Context;

/**
 * Stub of the support library's context helper under the obfuscated name the app uses; it hands
 * the permission check on to ContextCompat.
 */
public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
