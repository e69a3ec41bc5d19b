/*
 * A single Robolectric test run on its own as an entry point. It reuses
 * WallPaperDetailActivityTest's open, waitForDismiss and topIcon helpers but starts no HTTP
 * server, so wallpaper.url must name a reachable address. The three printed values are the same
 * signs the other tests assert: the download button label, the collected icon and FIT_CENTER for a
 * loaded image.
 */
package com.dalreno.wallpaper.ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.Utils;
import com.dalreno.wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the screen as the app does, for the URL in -Dwallpaper.url, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailStart {

    @Test
    public void start() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        // A missing property gives null, which becomes the WallPaperRes's original_resource.
        WallPaperDetailActivity activity = WallPaperDetailActivityTest.open(System.getProperty("wallpaper.url")).get();
        // Blocks for up to 10 s of wall time until the loading dialog closes.
        WallPaperDetailActivityTest.waitForDismiss(ShadowDialog.getLatestDialog());
        ImageView image = activity.findViewById(R.id.iv_wallpaper);
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.tv_download)).getText());
        System.out.println("collected: " + (WallPaperDetailActivityTest.topIcon(activity, R.id.tv_collect) == R.drawable.ic_collected));
        System.out.println("image loaded: " + (image.getScaleType() == ImageView.ScaleType.FIT_CENTER));
    }
}
