/*
 * Single-method callback through which the view model hands back a result of type T.
 */
package com.wallpaper.app.common;

public interface ResultCallback<T> {
    void onResult(T result);
}
