package com.mivorio.dev627090.app673933;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ads. The banner space that a screen hands it stays
 * empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    static void init() {
    }

    static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(LinearLayout.GONE);
        }
    }

    static void refresh() {
    }

    static void onInterstitialComplete() {
    }
}
