package com.mivorio.dev627090.app673933;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Plain preference fragment; onCreatePreferences is final, so subclasses cannot override it.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    // No extra set-up is needed.
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
