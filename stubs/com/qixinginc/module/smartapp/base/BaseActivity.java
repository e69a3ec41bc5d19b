// Stand-in for the maker's module com.qixinginc.module.smartapp, which no registry serves: no ad is shown, and
// events go to the log.
package com.qixinginc.module.smartapp.base;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {

    private final AdManager adManager = new AdManager();

    public interface RewardCallback {
        void onComplete();
    }

    public static class AdManager {
        public void logEvent(String event) {
            Log.i("AdManager", "logEvent " + event);
        }

        public void logEventStart(String event) {
            Log.i("AdManager", "logEventStart " + event);
        }
    }

    /**
     * Shows no ad: reports the reward as earned at once.
     */
    public void showRewardAd(String placement, RewardCallback callback) {
        callback.onComplete();
    }

    public AdManager getAdManager() {
        return adManager;
    }
}
