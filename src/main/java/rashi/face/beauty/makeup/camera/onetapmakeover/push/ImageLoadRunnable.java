/*
 * Posts a push notification once its image has loaded. run() asks Glide for the message's subtitle
 * value as a bitmap, and whichever callback fires posts the notification from the caller's
 * builder: with the bitmap as large icon on success, or plain on failure. Each post takes a fresh
 * id from PushIdGenerator, so a new push does not replace an earlier one still showing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.push;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.push.PushManager;
import com.pf.common.utility.Log;

class ImageLoadRunnable implements Runnable {
    final PushManager.PushMessage message;
    final Context context;
    final NotificationManager notificationManager;
    final NotificationCompat.Builder builder;
    final PushListener pushListener;

    ImageLoadRunnable(final PushListener pushListener, final Context context, final PushManager.PushMessage message, final NotificationManager notificationManager, final NotificationCompat.Builder builder) {
        this.pushListener = pushListener;
        this.context = context;
        this.message = message;
        this.notificationManager = notificationManager;
        this.builder = builder;
    }

    @Override
    public void run() {
        // Load the push image as a bitmap, then post the notification with or without it
        Glide.with(context).asBitmap().load(message.getSubtitle()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> transition) {
                Log.d("PushListener", "PushListener load image succeed");
                // With no manager the notification is dropped quietly, but the image was still
                // loaded.
                if (notificationManager != null) {
                    notificationManager.notify(
                            PushIdGenerator.nextId(),
                            builder.setLargeIcon(resource).build());
                }
            }

            @Override
            public void onLoadFailed(final Drawable errorDrawable) {
                Log.e("PushListener", "PushListener load image failed");
                if (notificationManager != null) {
                    // The builder keeps whatever title, text and icon the caller set; only the
                    // large icon is left out.
                    notificationManager.notify(
                            PushIdGenerator.nextId(),
                            builder.build());
                }
            }
        });
    }
}
