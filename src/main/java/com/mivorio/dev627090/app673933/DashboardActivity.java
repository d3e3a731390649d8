/*
 * Fixes the behaviour hooks of MivorioActivity for top-level screens: toolbar on, not a detail
 * screen, no parent classes, no custom window color, and the analytics type "Dashboard".
 */
package com.mivorio.dev627090.app673933;

/**
 * Base of the top-level screens: they have a toolbar and no parent to return to.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
