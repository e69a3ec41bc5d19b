/*
 * Robolectric tests that drive WallPaperDetailActivity end to end: each opens the screen through
 * an Intent carrying a WallPaperRes, lets a local HTTP server supply image bytes, and checks the
 * dialog, image, button labels and icons, toasts, bus posts, MediaStore rows and logged events
 * that follow. setUp resets ClickGuard's static timestamp and starts the server; taps advance the
 * shadow clock first so ClickGuard accepts them, and the main looper is idled so posted work runs
 * before assertions.
 */
package com.dalreno.wallpaper.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.BusUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.dalreno.wallpaper.R;
import com.dalreno.wallpaper.datemodel.WallPaperRes;
import com.wallpaper.app.util.ClickGuard;
import com.wallpaper.app.util.WallpaperFileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WallPaperDetailActivityTest {

    /**
     * Static so the static nested Receiver can append to it; cleared in setUp so earlier tests
     * leave nothing behind.
     */
    static final List<String> posted = new ArrayList<>();
    byte[] imageBytes;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // WallpaperFileUtils takes its resolver from Utils.getApp(), so init must come before any
        // createUri or publish.
        Utils.init(RuntimeEnvironment.getApplication());
        // Robolectric's clock starts anew in each test, ClickGuard's last tap does not
        Field lastClickTime = ClickGuard.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        // A static field, so the target object is null; with 0 the first tap passes once the clock
        // has moved 500 ms or more.
        lastClickTime.setLong(null, 0);
        // A real PNG from the app's resources, so decoding and the MediaStore copy see valid
        // bytes; the path is relative to the module directory the tests run from.
        imageBytes = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_setting.png"));
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /walls/ are served; any other path, such as /missing.png, gets the
        // server's 404, which drives the failure branches.
        server.createContext("/walls/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length is sent up front so the body is not chunked; closing the stream ends
                // the exchange.
                exchange.sendResponseHeaders(200, imageBytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(imageBytes);
                }
            }
        });
        server.start();
        posted.clear();
    }

    @After
    public void tearDown() {
        // Tears down Glide's singleton so the next test builds a new one for its own application.
        Glide.tearDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Static so WallpaperDetailStart can reuse it; setup() runs the activity through create, start
     * and resume, so it is already showing when returned.
     */
    static ActivityController<WallPaperDetailActivity> open(String url) {
        WallPaperRes res = new WallPaperRes();
        res.setOriginal_resource(url);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallPaperDetailActivity.class)
                .putExtra("WP_URL", res);
        return Robolectric.buildActivity(WallPaperDetailActivity.class, intent).setup();
    }

    /**
     * Polls in real time because the load finishes off the main thread: each pass sleeps 10 ms,
     * then runs whatever was posted to the main looper, and fails after 10 s of wall time.
     */
    static void waitForDismiss(Dialog dialog) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (dialog.isShowing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void tap(WallPaperDetailActivity activity, int id) {
        // A full second past the last tap keeps ClickGuard from dropping this one; idle then runs
        // the click's posted work.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int topIcon(WallPaperDetailActivity activity, int id) {
        // Index 1 is the top compound drawable; getCreatedFromResId tells which resource it came
        // from.
        Drawable drawable = ((TextView) activity.findViewById(id)).getCompoundDrawables()[1];
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String toastText() {
        // Works only for toasts that use the default layout with the android message view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openLoadsImageOrErrorAndDismissesDialog() throws Exception {
        WallPaperDetailActivity activity = open(url("/walls/a.png")).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loading dialog is already showing right after setup, before any bytes arrive.
        assertEquals("加载中...", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        waitForDismiss(dialog);
        ImageView image = activity.findViewById(R.id.iv_wallpaper);
        // FIT_CENTER is the sign of a successful load here, the same one WallpaperDetailStart
        // prints.
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

        // Outside /walls/, so the server answers 404 and the error drawable must show instead.
        WallPaperDetailActivity failed = open(url("/missing.png")).get();
        waitForDismiss(ShadowDialog.getLatestDialog());
        ImageView failedImage = failed.findViewById(R.id.iv_wallpaper);
        assertEquals(R.drawable.ic_load_fail, shadowOf(failedImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonReadsSetOnlyWhenFileIsSaved() {
        WallPaperDetailActivity fresh = open(url("/walls/b.png")).get();
        assertEquals("下载", ((TextView) fresh.findViewById(R.id.tv_download)).getText().toString());
        assertEquals(R.drawable.ic_download, topIcon(fresh, R.id.tv_download));

        // Saves rows named b.png and the MD5 hex of url("/"); the loop expects both screens to
        // find them, by the URL's file name for the first and by that hash for the bare URL.
        WallpaperFileUtils.publish(WallpaperFileUtils.createUri("b.png", "jpeg"));
        WallpaperFileUtils.publish(WallpaperFileUtils.createUri(EncryptUtils.encryptMD5ToString(url("/")), "jpeg"));
        for (String saved : new String[]{url("/walls/b.png"), url("/")}) {
            WallPaperDetailActivity activity = open(saved).get();
            assertEquals("设为", ((TextView) activity.findViewById(R.id.tv_download)).getText().toString());
            assertEquals(R.drawable.ic_setting, topIcon(activity, R.id.tv_download));
        }
    }

    @Test
    public void collectToggleIsKeptAcrossScreens() {
        WallPaperDetailActivity activity = open(url("/walls/c.png")).get();
        assertEquals(R.drawable.ic_uncollected, topIcon(activity, R.id.tv_collect));
        tap(activity, R.id.tv_collect);
        assertEquals(R.drawable.ic_collected, topIcon(activity, R.id.tv_collect));
        assertEquals("收藏成功", toastText());

        // A new activity reads the flag back from the collections store, so the state outlives the
        // screen.
        WallPaperDetailActivity reopened = open(url("/walls/c.png")).get();
        assertEquals(R.drawable.ic_collected, topIcon(reopened, R.id.tv_collect));
        tap(reopened, R.id.tv_collect);
        assertEquals(R.drawable.ic_uncollected, topIcon(reopened, R.id.tv_collect));
        assertEquals(R.drawable.ic_uncollected, topIcon(open(url("/walls/c.png")).get(), R.id.tv_collect));
    }

    /**
     * Methods BusUtils invokes by name once the tag mappings below are registered; each records
     * what arrived.
     */
    public static class Receiver {
        public void onChange() {
            posted.add("TAG_COLLECTIONS_HASCHANGE");
        }

        public void onRemove(String url) {
            posted.add("TAG_REMOVE_COLLECTIONS " + url);
        }
    }

    @Test
    public void backPostsWhatChangedOnThisScreen() throws Exception {
        // Private in BusUtils, so it is reached by reflection; the first call maps
        // TAG_COLLECTIONS_HASCHANGE to onChange with no parameter, the second maps
        // TAG_REMOVE_COLLECTIONS to onRemove taking a String.
        Method register = BusUtils.class.getDeclaredMethod("registerBus4Test", String.class, String.class,
                String.class, String.class, String.class, boolean.class, String.class, int.class);
        register.setAccessible(true);
        register.invoke(null, "TAG_COLLECTIONS_HASCHANGE", Receiver.class.getName(), "onChange", "", "", false, "POSTING", 0);
        register.invoke(null, "TAG_REMOVE_COLLECTIONS", Receiver.class.getName(), "onRemove", "java.lang.String", "url", false, "POSTING", 0);
        Receiver receiver = new Receiver();
        // Unregistering in finally stops this instance from receiving posts in later tests.
        BusUtils.register(receiver);
        try {
            String url = url("/walls/d.png");
            WallPaperDetailActivity collecting = open(url).get();
            tap(collecting, R.id.tv_collect);
            tap(collecting, R.id.iv_back);
            // Collecting and then leaving posts only the change tag.
            assertEquals(List.of("TAG_COLLECTIONS_HASCHANGE"), posted);
            assertTrue(collecting.isFinishing());

            posted.clear();
            WallPaperDetailActivity removing = open(url).get();
            tap(removing, R.id.tv_collect);
            // System back takes the same path as the back view.
            removing.onBackPressed();
            assertEquals(List.of("TAG_REMOVE_COLLECTIONS " + url), posted);
            assertTrue(removing.isFinishing());

            posted.clear();
            WallPaperDetailActivity both = open(url).get();
            tap(both, R.id.tv_collect);
            tap(both, R.id.tv_collect);
            tap(both, R.id.iv_back);
            // Two toggles cancel out, so nothing is posted on leaving.
            assertEquals(List.of(), posted);
        } finally {
            BusUtils.unregister(receiver);
        }
    }

    @Test
    public void tapRightAfterAnotherIsDropped() {
        WallPaperDetailActivity activity = open(url("/walls/e.png")).get();
        tap(activity, R.id.tv_collect);
        // No clock advance, so ClickGuard reports a fast click and the icon keeps the state from
        // the first tap.
        activity.findViewById(R.id.tv_collect).performClick();
        assertEquals(R.drawable.ic_collected, topIcon(activity, R.id.tv_collect));
    }

    /**
     * Counts the tag's log lines that contain text, to check how often a step ran.
     */
    static int logged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadSavesImageOnceAndTurnsButtonToSet() throws Exception {
        WallPaperDetailActivity activity = open(url("/walls/f.png")).get();
        TextView button = activity.findViewById(R.id.tv_download);
        waitForDismiss(ShadowDialog.getLatestDialog());
        // The first click after the image loads starts the download; the second, a second later,
        // lands while the dialog shows and must not start another, which the log count of one
        // checks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("下载中...", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        waitForDismiss(dialog);
        assertEquals("设为", button.getText().toString());
        assertEquals("下载成功", toastText());
        assertEquals(1, logged("download", "开始处理图片"));
        // find locates the saved row by the URL's file name; its content must equal the served
        // bytes exactly.
        try (InputStream in = activity.getContentResolver().openInputStream(WallpaperFileUtils.find("f.png", activity))) {
            assertArrayEquals(imageBytes, in.readAllBytes());
        }

        // The 404 URL: the download fails, the label stays on download and a failure toast shows.
        WallPaperDetailActivity failing = open(url("/missing.png")).get();
        waitForDismiss(ShadowDialog.getLatestDialog());
        tap(failing, R.id.tv_download);
        waitForDismiss(ShadowDialog.getLatestDialog());
        assertEquals("下载", ((TextView) failing.findViewById(R.id.tv_download)).getText().toString());
        assertEquals("下载失败", toastText());
    }

    @Test
    public void emptyUrlButtonDoesNothing() {
        // An empty original_resource must never reach the download step.
        tap(open("").get(), R.id.tv_download);
        assertEquals(0, logged("download", "开始处理图片"));
    }

    @Test
    public void setLogsStartThenEventOnceAfterComingBack() {
        // A published g.jpg row makes the screen treat the wallpaper as saved, so the button sets
        // instead of downloading.
        Uri saved = WallpaperFileUtils.createUri("g.jpg", "jpeg");
        WallpaperFileUtils.publish(saved);
        ActivityController<WallPaperDetailActivity> controller = open(url("/walls/g.jpg"));
        WallPaperDetailActivity activity = controller.get();
        tap(activity, R.id.tv_download);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("请选择", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps an ATTACH_DATA intent on the saved MediaStore Uri, with read
        // permission for whichever app is picked.
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(saved, attach.getData());
        assertTrue((attach.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, logged("AdManager", "logEventStart ad_interstitial_setting_success"));

        // Pausing and resuming alone must not log the success event.
        controller.pause().resume();
        assertEquals(0, logged("AdManager", "logEvent ad_interstitial_setting_success"));
        // Two full stop and restart cycles still give one event: it is logged once after coming
        // back, not on every return.
        controller.pause().stop().restart().start().resume();
        controller.pause().stop().restart().start().resume();
        assertEquals(1, logged("AdManager", "logEvent ad_interstitial_setting_success"));
    }

    @Test
    public void setOnXiaomiOpensThemeManagerElseChooser() throws Exception {
        // Brand and manufacturer make RomUtils see a Xiaomi ROM; its cached bean is cleared here
        // and again in finally so no test sees a stale result.
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        Field rom = RomUtils.class.getDeclaredField("bean");
        rom.setAccessible(true);
        rom.set(null, null);
        try {
            WallpaperFileUtils.publish(WallpaperFileUtils.createUri("h.jpg", "jpeg"));
            WallPaperDetailActivity activity = open(url("/walls/h.jpg")).get();
            tap(activity, R.id.tv_download);
            assertEquals("miui.intent.action.START_WALLPAPER_DETAIL", shadowOf(activity).getNextStartedActivity().getAction());

            // The theme manager is missing: only the chooser resolves
            ResolveInfo chooser = new ResolveInfo();
            chooser.activityInfo = new ActivityInfo();
            chooser.activityInfo.packageName = "android";
            chooser.activityInfo.name = "ChooserActivity";
            // checkActivities(true) makes startActivity throw for intents nothing resolves; with
            // only the chooser registered, the theme manager intent fails and the screen falls
            // back to the chooser.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
            shadowOf(activity.getApplication()).checkActivities(true);
            tap(activity, R.id.tv_download);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            rom.set(null, null);
        }
    }

    @Test
    public void copyFileCopiesTheBytes() throws Exception {
        byte[] bytes = new byte[3000];
        // A fixed seed gives the same 3000 bytes every run.
        new Random(1).nextBytes(bytes);
        File src = File.createTempFile("src", ".bin");
        // createTempFile already makes dst, so copyFile must write over an existing file.
        File dst = File.createTempFile("dst", ".bin");
        Files.write(src.toPath(), bytes);
        WallPaperDetailActivity.copyFile(src, dst);
        assertArrayEquals(bytes, Files.readAllBytes(dst.toPath()));
    }
}
