package com.mivorio.dev627090.app673933;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Plain preference fragment; a() is final, so subclasses cannot override it.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    // No extra set-up is needed.
    @Override
    public final void a() {}
}
