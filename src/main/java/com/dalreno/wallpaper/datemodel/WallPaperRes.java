/*
 * Serializable holder for one wallpaper's original_resource string, which the detail screen
 * receives as an Intent extra and the view model uses as its key; null until set.
 */
package com.dalreno.wallpaper.datemodel;

import java.io.Serializable;

public class WallPaperRes implements Serializable {

    private String original_resource;

    public String getOriginal_resource() {
        return original_resource;
    }

    public void setOriginal_resource(String original_resource) {
        this.original_resource = original_resource;
    }
}
