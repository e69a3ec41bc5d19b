/*
 * Shows one wallpaper passed in through the launching intent and lets the user collect it, save it
 * to shared pictures storage, and hand a saved copy to a wallpaper setter. Opening the screen
 * loads the image with Glide behind a loading dialog. It then works out a file name from the image
 * URL and looks for an earlier saved copy, which decides whether the action button downloads or
 * sets. Downloading runs on the IO pool and reports back on the main thread, where the button is
 * refreshed and the in-flight marker cleared. Collect toggles build up as bit flags that become
 * bus events when the user leaves with back.
 */
package com.dalreno.wallpaper.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.blankj.utilcode.util.BusUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalreno.wallpaper.R;
import com.dalreno.wallpaper.datemodel.WallPaperRes;
import com.qixinginc.module.smartapp.app.QXActivity;
import com.qixinginc.module.smartapp.base.BaseActivity;
import com.wallpaper.app.common.MainExecutor;
import com.wallpaper.app.common.ResultCallback;
import com.wallpaper.app.databinding.DialogLoadingBinding;
import com.wallpaper.app.databinding.WallpaperDetailBinding;
import com.wallpaper.app.util.ClickGuard;
import com.wallpaper.app.util.WallpaperFileUtils;
import com.wallpaper.app.viewmodel.WallpaperViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutionException;

public class WallPaperDetailActivity extends QXActivity implements View.OnClickListener {

    private WallpaperDetailBinding binding;
    private DialogLoadingBinding dialogBinding;
    private Dialog loadingDialog;
    private WallpaperViewModel viewModel;
    private WallPaperRes wallpaperRes;
    //收藏状态 (2: 收藏, 4: 取消收藏)
    private int collectFlags = 8;
    /**
     * Non-null only while a download is queued or running; startDownload uses it as a busy marker
     * and the main-thread result handler resets it.
     */
    private Runnable downloadTask;
    /**
     * Last path segment of the image URL, or its MD5 hex when the URL has no usable segment;
     * refreshActionButton sets it, and downloadToStorage uses it as the saved file's name, so it
     * must be set before a download starts.
     */
    private String fileName;
    /**
     * Uri of an already saved copy found by file name; null means the action button downloads,
     * non-null means it sets the wallpaper.
     */
    private Uri wallpaperUri;
    // Ad state: pending interstitial flag + whether the activity was stopped.
    private boolean adPending;
    private boolean wasStopped;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WallpaperDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The ViewModel is scoped to this activity, and initViews needs both it and the binding,
        // so they are assigned before it runs.
        viewModel = new ViewModelProvider(this).get(WallpaperViewModel.class);
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The pending interstitial event is logged only when the activity was stopped after the
        // set tap, that is, when another screen such as the wallpaper setter covered it; a resume
        // without a stop leaves the flag pending.
        if (wasStopped && adPending) {
            adPending = false;
            getAdManager().logEvent("ad_interstitial_setting_success");
        }
        // Reset on every resume so that only a stop that follows this resume can complete the
        // pending event.
        wasStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    private void initViews() {
        // The dialog stays up until Glide reports success or failure for the image load.
        showDialog("加载中...");
        // 拿到数据
        Intent intent = getIntent();
        // The extra under WP_URL carries the whole WallPaperRes object, not a URL string.
        Serializable serializableExtra = intent.getSerializableExtra("WP_URL");
        if (serializableExtra != null) {
            wallpaperRes = (WallPaperRes) serializableExtra;
        }
        //显示UI
        refreshActionButton();
        // Both listener callbacks return false, so Glide still puts the loaded image or the error
        // drawable into the view; the listener only closes the dialog and switches to FIT_CENTER
        // once the real image arrives.
        Glide.with(this)
                .load(wallpaperRes.getOriginal_resource())
                .placeholder(R.drawable.ic_holder_big)
                .error(R.drawable.ic_load_fail)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        dismissDialog();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        dismissDialog();
                        binding.ivWallpaper.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        return false;
                    }
                })
                .into(binding.ivWallpaper);

        // UI点击事件
        binding.tvDownload.setOnClickListener(this);
        binding.tvCollect.setOnClickListener(this);
        binding.ivBack.setOnClickListener(this);

        // 判断是否收藏
        viewModel.checkCollected(wallpaperRes, new ResultCallback<Boolean>() {
            // A true result picks the collected icon, false the uncollected one.
            @Override
            public void onResult(Boolean result) {
                //设置收藏icon
                setCollectIcon(result);
            }
        });
    }

    /**
    * @Description: 下载输出流到外部存储
    */
    private void downloadToStorage(String url , ResultCallback<Uri> callback) {
        //子线程
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                // The download future is blocked on with get(), which is why this runs on the IO
                // pool; any failure leaves cacheFile null.
                File cacheFile = null;
                try {
                    cacheFile = Glide.with(WallPaperDetailActivity.this)
                            .download(url)
                            .submit()
                            .get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                if (cacheFile == null) {
                    LogUtils.e("Glide获取图片缓存失败");
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }

                // 统一输出Uri
                Uri outUri = null;
                // Below Android Q the file is written directly into the public Pictures directory;
                // on Q and later the copy goes through a MediaStore Uri instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // 非分区存储
                    File albumFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            fileName
                    );
                    if (!copyFile(cacheFile, albumFile)) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }

                    // 尽量触发相册感知
                    ContentValues values = new ContentValues();
                    // Registers the file's path with MediaStore so galleries can list it; the
                    // returned row Uri is then sent in a media scan broadcast.
                    values.put(MediaStore.Images.Media.DATA, albumFile.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    Uri insertUri = getContentResolver()
                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(insertUri);
                    sendBroadcast(intent);

                    // 统一返回Uri给回调
                    outUri = WallpaperFileUtils.insertImage(Utils.getApp(), albumFile.getPath());
                } else {
                    // 分区存储：创建一个公共媒体Uri，然后把缓存文件拷进去
                    outUri = WallpaperFileUtils.createUri(fileName, "jpeg");
                    // A copy failure ends the task with a null result before publish is called.
                    if (!copyToUri(cacheFile, outUri)) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }
                    WallpaperFileUtils.publish(outUri);
                }

                // Each exit path calls a given callback exactly once, on the IO thread, so callers
                // must switch threads before touching views.
                if (callback != null) {
                    callback.onResult(outUri);
                }
            }
        });
    }

    /**
     * Copies in 1 KiB chunks. Exceptions are printed and not rethrown; the result tells the caller
     * whether dst was fully written.
     */
    public static boolean copyFile(File src, File dst) {
        FileInputStream inputStream = null;
        FileOutputStream os = null;
        try {
            inputStream = new FileInputStream(src);
            os = new FileOutputStream(dst);
            int len;
            byte[] bytes = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; with this 1024-byte buffer it
            // returns at least one byte until then.
            while ((len = inputStream.read(bytes)) > 0) {
                os.write(bytes, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close errors are swallowed so they cannot change the result already chosen in try or
            // catch.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same chunked copy as copyFile, but the destination stream is opened by the ContentResolver
     * for the given Uri; any exception, including one from opening, gives false.
     */
    public boolean copyToUri(File src, Uri dstUri) {
        FileInputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = getContentResolver().openOutputStream(dstUri);

            int len;
            byte[] bytes = new byte[1024];
            while ((len = in.read(bytes)) > 0) {
                out.write(bytes, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {}
        }
    }

    /**
    * @Description: 更改收藏按钮显示
    */
    private void setCollectIcon(Boolean result) {
        Drawable drawable = (result ? getDrawable(R.drawable.ic_collected) : getDrawable(R.drawable.ic_uncollected));
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first; without this the icon would have empty bounds and not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        binding.tvCollect.setCompoundDrawables(null, drawable, null, null);
    }

    private void showDialog(String msg) {
        // The dialog and its binding are created once and reused for both the loading and the
        // downloading messages.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            dialogBinding = DialogLoadingBinding.inflate(getLayoutInflater());
            loadingDialog.setContentView(dialogBinding.getRoot());
        }
        // An empty message keeps whatever text was shown last.
        if (!TextUtils.isEmpty(msg)) {
            dialogBinding.tvMessage.setText(msg);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Only a net change is reported: bit 4 without 2 means the user only uncollected here, and bit
     * 2 without 4 means they only collected. Collecting then uncollecting gives 8|2|4 = 14 with
     * both bits set, so nothing is posted; a visit with no toggles keeps 8 and posts nothing.
     */
    @Override
    public void onBackPressed() {
        /*通知收藏状态变化*/
        if (((collectFlags & 2) == 0) && ((collectFlags & 4) != 0)) {
            //取消收藏
            BusUtils.post("TAG_REMOVE_COLLECTIONS", wallpaperRes.getOriginal_resource());
        }
        if (((collectFlags & 2) != 0) && ((collectFlags & 4) == 0)) {
            //收藏成功
            BusUtils.post("TAG_COLLECTIONS_HASCHANGE");
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickGuard reports as too fast are ignored.
        if (ClickGuard.isFastClick()) return;
        switch (v.getId()) {
            case R.id.tv_download:
                handleActionClick();
                break;
            case R.id.iv_back:
                // The back icon goes through onBackPressed so the collect events are posted just
                // as for the system back key.
                onBackPressed();
                break;
            case R.id.tv_collect:
                // The result is the new state: true sets bit 2 and shows a toast, false sets bit
                // 4. Bits only accumulate, so they record which directions occurred rather than
                // the final state.
                viewModel.toggleCollect(wallpaperRes, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        setCollectIcon(result);
                        if (result) {
                            collectFlags |= 2;
                            ToastUtils.make()
                                    .setBgColor(ContextCompat.getColor(WallPaperDetailActivity.this, R.color.colorPrimaryDark))
                                    .setTextColor(ContextCompat.getColor(WallPaperDetailActivity.this, R.color.white))
                                    .setDurationIsLong(false)
                                    .show("收藏成功");
                        } else {
                            collectFlags |= 4;
                        }
                    }
                });
                break;
            default:
                break;
        }

    }

    private void handleActionClick() {
        if (wallpaperRes == null) {
            return;
        }
        String url = wallpaperRes.getOriginal_resource();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // 未下载：先激励广告，再启动下载
        if (wallpaperUri == null) {
            // With no saved copy yet, the download starts only after the reward ad reports
            // completion.
            showRewardAd("ad_reward_settings", new BaseActivity.RewardCallback() {
                @Override
                public void onComplete() {
                    startDownload(url);
                }
            });
            return;
        }

        // 已下载：直接设置（MIUI）/ 走系统选择器（通用/回退）
        if (!adPending) {
            // The start event is logged once per pending interstitial; repeated set taps before
            // the next stop and resume keep adPending true without logging again.
            getAdManager().logEventStart("ad_interstitial_setting_success");
        }
        adPending = true;
        setWallpaperAsync(wallpaperUri);
    }

    private void refreshActionButton() {
        if (wallpaperRes == null) {
            return;
        }
        String url = wallpaperRes.getOriginal_resource();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Example: for img/a/b.jpg the index is 5 and the name is b.jpg. For img/a/ the slash is
        // the last character, so the name becomes the MD5 hex of the whole URL, as it does when
        // there is no slash at all.
        int lastIndexOf = url.lastIndexOf('/');
        if (lastIndexOf != -1 && (lastIndexOf + 1) < url.length()) {
            fileName = url.substring(lastIndexOf + 1);
        } else {
            fileName = EncryptUtils.encryptMD5ToString(url);
        }

        // Looks up an existing saved file by that name; this carries the downloaded state across
        // visits and picks up a file that a download has just saved.
        wallpaperUri = WallpaperFileUtils.find(fileName, this);

        Drawable drawable;
        if (wallpaperUri != null) {
            drawable = getDrawable(R.drawable.ic_setting);
            binding.tvDownload.setText("设为");
        } else {
            drawable = getDrawable(R.drawable.ic_download);
            binding.tvDownload.setText("下载");
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        binding.tvDownload.setCompoundDrawables(null, drawable, null, null);
    }


    private void dismissDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void startDownload(String url) {

        // Further taps are ignored while a download is in flight. The field is cleared on the main
        // thread once the download callback has run, with a null Uri when the download failed.
        if (downloadTask != null) {
            return;
        }

        showDialog("下载中...");
        //子线程下载完成,主线程刷新界面
        LogUtils.iTag("download", "开始处理图片：" + System.currentTimeMillis());
        // The runnable only hands off to downloadToStorage, which queues its own IO task, so two
        // IO pool hops happen before the copy begins.
        downloadTask = new Runnable() {
            @Override
            public void run() {
                downloadToStorage(url, new ResultCallback<Uri>() {
                    @Override
                    public void onResult(Uri result) {
                        //子线程 => 主线程
                        MainExecutor.get().post(new Runnable() {
                            @Override
                            public void run() {
                                // Running refreshActionButton again finds the new file and
                                // switches the button to set mode; after a failure it stays in
                                // download mode.
                                refreshActionButton();
                                ToastUtils.showShort(result != null ? "下载成功" : "下载失败");
                                dismissDialog();
                                downloadTask = null;
                            }
                        });
                    }
                });
            }
        };
        ThreadUtils.getIoPool().execute(downloadTask);
    }

    public void applyWallpaper(Uri outUri) {
        // 系统/厂商差异：
        // - MIUI 优先尝试主题壁纸详情页
        // - 失败回退系统 chooser（通用）
        if (RomUtils.isXiaomi()) {
            // Xiaomi devices try the theme manager's detail screen first, and openMiuiThemeDetail
            // falls back to the chooser itself.
            openMiuiThemeDetail(outUri);
        } else {
            openWallpaperChooser(outUri);
        }
    }

    public void openWallpaperChooser(Uri outUri) {
        // ACTION_ATTACH_DATA with the image Uri asks apps to use the image, and the chooser lets
        // the user pick the wallpaper setter; the read grant lets that app open the content Uri.
        Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        //android7.0及以上需要添加读取权限
        wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        wallpaperIntent.putExtra("mimeType", "image/*");
        wallpaperIntent.setData(outUri);
        Intent chooser = Intent.createChooser(wallpaperIntent, "请选择");
        startActivity(chooser);
    }

    public void openMiuiThemeDetail(Uri outUri) {
        try {
            // Explicit component in the theme manager app; if starting it throws, for example
            // because the component is absent, the generic chooser is used instead.
            final ComponentName componentName = new ComponentName("com.android.thememanager", "com.android.thememanager.activity.WallpaperDetailActivity");
            Intent intent = new Intent("miui.intent.action.START_WALLPAPER_DETAIL");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(outUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) {
            openWallpaperChooser(outUri);
        }

    }

    private void setWallpaperAsync(Uri outUri) {
        // Posted to the main thread even when called from it, so the apply runs after the current
        // click handling; it also clears downloadTask and closes any dialog left open.
        MainExecutor.get().post(new Runnable() {
            @Override
            public void run() {
                applyWallpaper(outUri);
                downloadTask = null;
                LogUtils.iTag("download", "图片处理完成：gotoSetWallpaper");
                dismissDialog();
            }
        });
    }

}
