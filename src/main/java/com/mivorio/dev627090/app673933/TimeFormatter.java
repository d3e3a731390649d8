/*
 * Turns a time in milliseconds into minutes-and-seconds text, adding an hours field from one hour
 * on.
 */
package com.mivorio.dev627090.app673933;

import java.util.Locale;

/**
 * Formats track times for display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param millis a time in milliseconds
     * @return "m:ss", or "h:mm:ss" from one hour on; 0:00 for a negative time.
     */
    static String format(long millis) {
        // Partial seconds are truncated: 3,725,999 ms gives 3725 s, which is 1 h, 2 min and 5 s,
        // shown as "1:02:05".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Minutes are not padded, so 65,000 ms shows as "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
