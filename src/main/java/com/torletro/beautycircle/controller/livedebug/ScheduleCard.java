/*
 * Controls a launcher card that opens LiveEpgActivity, visible only when setEnabled(true) was
 * called and the schedule flag is true. The flag is first read from preferences, where it is
 * dropped if the account country changed. It is then overwritten by an async live-tab check, but
 * only while the network is available; a true result also notifies the schedule listener. The
 * constructor also sets a downsampled placeholder background, may load a remote feed image from
 * the init response over it, and wires clicks to the card listener, a source log and the activity
 * launch.
 */
package com.torletro.beautycircle.controller.livedebug;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.LiveEpgActivity;
import com.torletro.beautycircle.controller.clflurry.VideoWallLog;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.NetworkErrorUtils;

import ycl.daltarex.model.network.NetworkManager;

public class ScheduleCard {
    /**
     * The drawable's resource id is stored as the URI path, which the constructor reads back.
     */
    private static final Uri placeholderUri = new Uri.Builder()
            .scheme("res")
            .path(String.valueOf(R.drawable.bc_img_ycl_schedule))
            .build();

    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        // A sample size of 2 decodes the placeholder at half width and half height, a quarter of
        // the pixels.
        decodeOptions.inSampleSize = 2;
    }

    private final Context context;
    private final View root, cardView;
    private final ImageView bgImage, tvImage;
    private boolean hasSchedule;
    private boolean enabled;
    private OnScheduleChangeListener scheduleListener = OnScheduleChangeListener.NONE;
    private OnCardClickListener cardClickListener = OnCardClickListener.NONE;

    public ScheduleCard(Activity context, View root, OnScheduleChangeListener scheduleListener) {
        this.context = Preconditions2.checkNotNull(context, "context can't be null");
        this.root = Preconditions2.checkNotNull(root, "root can't be null");
        // A null listener becomes the no-op NONE, so callbacks never need a null check.
        this.scheduleListener = scheduleListener == null ? OnScheduleChangeListener.NONE : scheduleListener;

        cardView = root;
        bgImage = root.findViewById(R.id.live_schedule_bg);
        tvImage = root.findViewById(R.id.live_schedule_tv);
        // The placeholder URI's path holds the drawable resource id.
        Integer resId = placeholderUri.getPath() != null ? Integer.valueOf(placeholderUri.getPath().substring(1)) : null;
        // When an id is recovered, the card gets the decoded placeholder as its background, a feed
        // image check and a click handler; otherwise it gets none of these.
        if (resId != null) {
            cardView.setBackground(new BitmapDrawable(
                    PfCommon.getContext().getResources(),
                    BitmapFactory.decodeResource(PfCommon.getContext().getResources(), resId, decodeOptions)));
            // A separate async live-tab check from the one in loadSchedule; this one only decides
            // whether to load the remote feed image.
            ChainableFuture.wrap(BcFeatureUtils.isLiveTabEnabledAsync()).addCallback(new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(@Nullable Boolean enabled) {
                    applyLaunchCard(enabled);
                }

                void applyLaunchCard(@Nullable Boolean enabled) {
                    if (!HangupFilters.forActivity(context).pass()) return;
                    // The feed image is loaded only when the live tab is enabled and the init
                    // response carries a non-empty launcherFeedImg URL.
                    if (enabled &&
                        NetworkManager.initResponse.misc.banner != null &&
                        !TextUtils.isEmpty(NetworkManager.initResponse.misc.banner.launcherFeedImg)) {
                        Glide.with(context)
                            .load(Uri.parse(NetworkManager.initResponse.misc.banner.launcherFeedImg))
                            .apply(new RequestOptions().placeholder(R.drawable.bc_img_ycl_schedule))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The tv overlay is hidden once the remote image is ready.
                                    // Returning false still lets Glide put the drawable into
                                    // bgImage.
                                    tvImage.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // On failure the tv overlay stays, and Glide's placeholder
                                    // remains in bgImage.
                                    return false;
                                }
                            })
                            .into(bgImage);
                        bgImage.setVisibility(View.VISIBLE);
                        // The decoded background is cleared because bgImage now covers the card
                        // with its own placeholder or the remote image.
                        cardView.setBackgroundResource(0);
                    }
                }

                @Override
                public void onFailure(@NonNull Throwable t) {
                }
            });

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The external click listener runs first, then the source is logged, then the
                    // activity starts.
                    cardClickListener.onCardClick();
                    VideoWallLog.setSources("YMK_Launcher_Card");
                    Intents.Launcher.from(context)
                        .setTarget(LiveEpgActivity.class)
                        .start();
                }
            });
        }

        loadSchedule();
    }

    public void setCardClickListener(OnCardClickListener cardClickListener) {
        this.cardClickListener = cardClickListener == null ? OnCardClickListener.NONE : cardClickListener;
    }

    public void refresh(boolean showCard) {
        if (showCard) loadSchedule();
    }

    public View getRoot() {
        return root;
    }

    public boolean isCardShown() {
        // cardView is the same view as root, so this reflects the combined enabled-and-schedule
        // state.
        return cardView.getVisibility() == View.VISIBLE;
    }

    private void loadSchedule() {
        String lastFetched = BeautyCircleLogger.getInstance().getString("PREF_KEY_LIVE_LAST_COUNTRY", "");
        // A stored country is compared only when the account country is non-empty. Example: stored
        // "US" and account "JP" remove the cached flag, so it reads false and the card hides until
        // the fetch answers.
        if (lastFetched != null && !TextUtils.isEmpty(AccountManager.getCountry())) {
            if (!lastFetched.equals(AccountManager.getCountry())) {
                BeautyCircleLogger.getInstance().remove("PREF_KEY_SHOW_LIVE_SCHEDULE_CARD");
            }
        }
        boolean scheduleKnown = BeautyCircleLogger.getInstance().getBoolean("PREF_KEY_SHOW_LIVE_SCHEDULE_CARD", false);
        // The cached flag is applied at once so the card shows its last known state before the
        // async check finishes.
        applyHasSchedule(scheduleKnown);
        FutureUtils.attach(BcFeatureUtils.isLiveTabEnabledAsync(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(final @Nullable Boolean enabled) {
                applyScheduleResult(enabled);
            }

            void applyScheduleResult(final @Nullable Boolean enabled) {
                // With no network the result is ignored and the cached country and flag stay as
                // they were.
                if (NetworkErrorUtils.isNetworkAvailable()) {
                    BeautyCircleLogger.getInstance().putString("PREF_KEY_LIVE_LAST_COUNTRY", AccountManager.getCountry());
                    BeautyCircleLogger.getInstance().putBoolean("PREF_KEY_SHOW_LIVE_SCHEDULE_CARD", enabled);
                    applyHasSchedule(enabled);

                    // The listener is told only when the schedule becomes available, not when it
                    // turns off.
                    if (enabled) {
                        scheduleListener.onScheduleChanged();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
            }
        });
    }

    private void applyHasSchedule(boolean hasSchedule) {
        this.hasSchedule = hasSchedule;
        updateVisibility();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateVisibility();
    }

    private void updateVisibility() {
        // Both flags must be true; either setter recomputes this, so call order doesn't matter.
        root.setVisibility(enabled && hasSchedule ? View.VISIBLE : View.GONE);
    }

    public interface OnScheduleChangeListener {
        /**
         * No-op default used when no schedule listener is supplied.
         */
        OnScheduleChangeListener NONE = new OnScheduleChangeListener() {
            @Override
            public void onScheduleChanged() {}
        };
        void onScheduleChanged();
    }

    public interface OnCardClickListener {
        /**
         * No-op default used until setCardClickListener is given a listener.
         */
        OnCardClickListener NONE = new OnCardClickListener() {
            @Override
            public void onCardClick() {}
        };
        void onCardClick();
    }
}
