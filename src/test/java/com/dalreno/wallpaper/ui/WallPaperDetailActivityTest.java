package com.dalreno.wallpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.dalreno.wallpaper.R;
import com.dalreno.wallpaper.datemodel.WallPaperRes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WallPaperDetailActivityTest {

    static final byte[] IMAGE = readImage();
    static final List<String> posted = new ArrayList<>();
    HttpServer server;

    static byte[] readImage() {
        try {
            return Files.readAllBytes(Paths.get("src/main/res/drawable/ic_setting.png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/walls/", exchange -> {
            exchange.sendResponseHeaders(200, IMAGE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(IMAGE);
            }
        });
        server.start();
        posted.clear();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static ActivityController<WallPaperDetailActivity> open(String url) {
        WallPaperRes res = new WallPaperRes();
        res.setOriginal_resource(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallPaperDetailActivity.class)
                .putExtra("WP_URL", res);
        return Robolectric.buildActivity(WallPaperDetailActivity.class, intent).setup();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void tap(WallPaperDetailActivity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int topIcon(WallPaperDetailActivity activity, int id) {
        Drawable drawable = ((TextView) activity.findViewById(id)).getCompoundDrawables()[1];
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openLoadsImageOrErrorAndDismissesDialog() throws Exception {
        WallPaperDetailActivity activity = open(url("/walls/a.png")).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("加载中...", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        waitFor(() -> !dialog.isShowing());
        ImageView image = activity.findViewById(R.id.iv_wallpaper);
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

        WallPaperDetailActivity failed = open(url("/missing.png")).get();
        Dialog failedDialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !failedDialog.isShowing());
        ImageView failedImage = failed.findViewById(R.id.iv_wallpaper);
        assertEquals(R.drawable.ic_load_fail, shadowOf(failedImage.getDrawable()).getCreatedFromResId());
    }
}
