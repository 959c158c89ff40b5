package com.torletro.beautycircle.controller.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Loads the pictures of the device's gallery into image views, at the size the view shows them.
 */
public class ImageLoader2 {
    private static ImageLoader2 instance;

    private final Context context;

    private ImageLoader2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader2 getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader2(context);
        }
        return instance;
    }

    /** Shows the picture at path in imageView, decoded at width x height. */
    public void loadImage(String path, ImageView imageView, int width, int height) {
        Glide.with(context).load(new File(path)).override(width, height).centerCrop().into(imageView);
    }
}
