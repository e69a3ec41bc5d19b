/*
 * Inflates wallpaper_detail with no parent and looks up the back, image, collect and download
 * views once, so callers use fields instead of repeated lookups.
 */
package com.wallpaper.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreno.wallpaper.R;

/**
 * What view binding generates for layout wallpaper_detail, written by hand since Maven has no generator.
 */
public final class WallpaperDetailBinding {

    private final FrameLayout rootView;
    /**
     * Typed as TextView despite its iv_ prefix; the assignment casts, so the constructor throws
     * ClassCastException if the layout's view is of another type.
     */
    public final TextView ivBack;
    public final ImageView ivWallpaper;
    public final TextView tvCollect;
    public final TextView tvDownload;

    private WallpaperDetailBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.ivBack = rootView.findViewById(R.id.iv_back);
        this.ivWallpaper = rootView.findViewById(R.id.iv_wallpaper);
        this.tvCollect = rootView.findViewById(R.id.tv_collect);
        this.tvDownload = rootView.findViewById(R.id.tv_download);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static WallpaperDetailBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.wallpaper_detail, null, false);
        // The cast fails unless the layout's root element is a FrameLayout.
        return new WallpaperDetailBinding((FrameLayout) root);
    }
}
