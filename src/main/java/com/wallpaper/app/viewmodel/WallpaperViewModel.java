/*
 * Keeps a collected flag per wallpaper in the SharedPreferences file "collections", keyed by
 * original_resource; both methods read or write synchronously and call back before returning.
 */
package com.wallpaper.app.viewmodel;

import androidx.lifecycle.ViewModel;

import com.blankj.utilcode.util.SPUtils;
import com.dalreno.wallpaper.datemodel.WallPaperRes;
import com.wallpaper.app.common.ResultCallback;

/**
 * Keeps the collected wallpapers on the device, keyed by their original_resource. Called and answering on the
 * main thread.
 */
public class WallpaperViewModel extends ViewModel {

    private final SPUtils collections = SPUtils.getInstance("collections");

    public void checkCollected(WallPaperRes res, ResultCallback<Boolean> callback) {
        // A missing key reads as false, so a wallpaper never collected reports not collected.
        callback.onResult(collections.getBoolean(res.getOriginal_resource()));
    }

    public void toggleCollect(WallPaperRes res, ResultCallback<Boolean> callback) {
        boolean collected = !collections.getBoolean(res.getOriginal_resource());
        // Removing instead of storing false leaves the file holding only collected keys; the
        // callback gets the new state, e.g. true after the first toggle.
        if (collected) {
            collections.put(res.getOriginal_resource(), true);
        } else {
            collections.remove(res.getOriginal_resource());
        }
        callback.onResult(collected);
    }
}
