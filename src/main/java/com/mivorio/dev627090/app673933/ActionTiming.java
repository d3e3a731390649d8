/*
 * Holds the int codes an interstitial helper's getState() reports for when its pending action
 * runs, from before the ad shows to after dismissal or a failed load; the private constructor
 * keeps the class from being instantiated.
 */
package com.mivorio.dev627090.app673933;

/**
 * When an interstitial helper runs its pending action, as its getState() reports it.
 */
final class ActionTiming {
    /** before the ad is shown */
    static final int BEFORE_SHOW = 0;
    /** right after the ad is shown */
    static final int AFTER_SHOW = 1;
    /** when the ad is dismissed */
    static final int ON_FINISH = 2;
    /** when the ad is dismissed or fails to load */
    static final int ON_FINISH_OR_FAILURE = 3;

    private ActionTiming() {
    }
}
