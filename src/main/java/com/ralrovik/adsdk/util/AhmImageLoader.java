package com.ralrovik.adsdk.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads ad images into views through Glide; a failed load leaves the view as it is. */
public final class AhmImageLoader {
    private AhmImageLoader() {
    }

    public static void load(String url, ImageView target) {
        if (url == null || url.trim().isEmpty() || target == null) {
            return;
        }
        try {
            Glide.with(target).load(url.trim()).into(target);
        } catch (Exception e) {
            AhmLogger.w("Image load failed for " + url + ": " + e.getMessage());
        }
    }
}
