/*
 * Inflates dialog_loading with no parent and keeps its FrameLayout root and the tv_message view,
 * looked up once at construction.
 */
package com.wallpaper.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalreno.wallpaper.R;

/**
 * What view binding generates for layout dialog_loading, written by hand since Maven has no generator.
 */
public final class DialogLoadingBinding {

    private final FrameLayout rootView;
    public final TextView tvMessage;

    private DialogLoadingBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Null when the layout has no view with id tv_message; findViewById does not throw.
        this.tvMessage = rootView.findViewById(R.id.tv_message);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogLoadingBinding inflate(LayoutInflater inflater) {
        // Null parent with attachToRoot false, so the caller attaches the root itself.
        View root = inflater.inflate(R.layout.dialog_loading, null, false);
        return new DialogLoadingBinding((FrameLayout) root);
    }
}
