/*
 * Debounces taps app-wide: one static timestamp is shared by every caller, so a tap on any view
 * soon after any accepted tap is dropped.
 */
package com.wallpaper.app.util;

import android.os.SystemClock;

public class ClickGuard {

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * @return true for a tap that follows the previous accepted one within MIN_CLICK_INTERVAL ms.
     */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Example: accepted at 1000, tap at 1300 gives 300 < 500, true, timestamp kept; tap at
        // 1600 gives 600, false, timestamp becomes 1600.
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
