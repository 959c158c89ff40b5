/*
 * Shows the last snapshot of a live show in an ImageView. It fetches the show's info, takes the
 * final snapshot URL and, on the main thread, resizes the view and loads the image with Glide. The
 * returned future is true once the image is set. It is false for a null id, an empty snapshot list
 * or a failed load, and fails when the info request fails.
 */
package ycl.livecore.utility;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.PfCommon;
import com.pf.common.utility.PromisedTask;

import java.util.List;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.NetworkLive;

/**
 * Shows the latest snapshot of a live show as its preview.
 */
public final class LivePreviewImageManager {

    private LivePreviewImageManager() {
    }

    public static ListenableFuture<Boolean> loadPreview(Long liveId, ImageView imageView) {
        // A ratio of 0 leaves the view's height untouched, since show resizes only for a ratio
        // above 0.
        return loadPreview(liveId, imageView, 0);
    }

    /**
     * The future tells whether a snapshot was shown; it is false when the show has none. With a
     * videoRatio (width / height) the view's height follows its width at that ratio.
     */
    public static ListenableFuture<Boolean> loadPreview(Long liveId, final ImageView imageView, final double videoRatio) {
        final SettableFuture<Boolean> future = SettableFuture.create();
        if (liveId == null) {
            // A null id settles at once, without any request.
            future.set(false);
            return future;
        }
        NetworkLive.getLiveInfo(liveId).then(new PromisedTask.ResultCallback<Live.GetLiveInfoResponse>() {
            @Override
            protected void onDone(Live.GetLiveInfoResponse info) {
                List<String> snapshots = info == null ? null : info.snapshots;
                if (snapshots == null || snapshots.isEmpty()) {
                    future.set(false);
                    return;
                }
                // The last entry of the snapshot list is the one shown.
                show(snapshots.get(snapshots.size() - 1), imageView, videoRatio, future);
            }

            @Override
            protected void onError(TaskError error) {
                // Request failures reach the caller as the future's exception, not as false.
                future.setException(error);
            }
        });
        return future;
    }

    private static void show(final String url, final ImageView imageView, final double videoRatio, final SettableFuture<Boolean> future) {
        // View changes and Glide's into() must run on the main thread, and onDone may not run
        // there.
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The resize is skipped while the view has no width yet, as before layout. A width
                // of 1080 at 16/9 gives a height of 607, as the division is truncated.
                if (videoRatio > 0 && imageView.getWidth() > 0) {
                    imageView.getLayoutParams().height = (int) (imageView.getWidth() / videoRatio);
                    imageView.requestLayout();
                }
                // With a custom target the drawable is set by hand, only once it is ready, and the
                // future is settled at that point.
                Glide.with(imageView).load(url).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                        future.set(true);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed image load gives false, not an exception.
                        future.set(false);
                    }
                });
            }
        });
    }
}
