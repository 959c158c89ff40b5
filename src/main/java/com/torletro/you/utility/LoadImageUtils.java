/*
 * Loads sticker and sticker-pack images into image views with Glide. Both public sticker methods
 * go through one private loader, which turns the two flags into request options. The avatar loader
 * uses Glide's defaults instead.
 */
package com.torletro.you.utility;

import com.torletro.you.friends.Friend;
import android.content.Context;
import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.sticker.StickerObj;

/**
 * Loads the chat's sticker and pack images into views.
 */
public final class LoadImageUtils {

    private LoadImageUtils() {
    }

    /**
     * The two sticker methods take their flags in different orders: here cached comes before the
     * view, and in loadPackImage animated and cached come after it.
     */
    public static void loadStickerImage(Activity activity, StickerObj sticker, boolean cached, ImageView view,
            boolean animated) {
        load(activity, sticker.url, view, cached, animated);
    }

    public static void loadPackImage(Activity activity, StickerPackObj pack, ImageView view, boolean animated,
            boolean cached) {
        load(activity, pack.imageUrl, view, cached, animated);
    }

    private static void load(Activity activity, String url, ImageView view, boolean cached, boolean animated) {
        // When cached is false, the image is neither read from nor kept in Glide's memory cache.
        RequestOptions options = new RequestOptions().skipMemoryCache(!cached);
        if (!animated) {
            options = options.dontAnimate();
        }
        // Passing the activity ties the request to that activity's lifecycle.
        RequestBuilder<?> request = Glide.with(activity).load(url);
        request.apply(options).into(view);
    }

    /** The user's avatar into the view. */
    public static void loadFriendAvatar(Context context, Friend friend, ImageView view) {
        Glide.with(context).load(friend.avatar).into(view);
    }
}
