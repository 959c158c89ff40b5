/*
 * Keeps a container's row of brand banner cards in step with a banner list fetched asynchronously
 * from BcFeatureUtils. The constructor and refreshOnShow(true) each start a fetch. A non-empty
 * result is matched against the current cards by id: cards whose id is gone are removed, and
 * unseen ids get a newly inflated card appended. A null or empty list, or a failed fetch, only
 * hides the container and leaves the existing cards attached. Each card loads its image with Glide
 * and, when tapped, starts LiveEpgActivity with its banner id as an extra.
 */
package com.torletro.beautycircle.controller.livedebug;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.LiveEpgActivity;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ycl.daltarex.model.network.Key;

public class BrandBannerController {
    private final Context context;
    private final ViewGroup container;
    private final LayoutInflater inflater;
    /**
     * Cards this controller has added to the container, in insertion order; a card is removed from
     * here and from the container together, so the two stay matched.
     */
    private final List<BannerCard> banners = new ArrayList<>();

    public BrandBannerController(Context context, ViewGroup container) {
        // Both are needed later when the async result arrives, so nulls are rejected up front
        // instead of failing inside the callback.
        if (context == null || container == null) throw new IllegalArgumentException("Illegal Argument");
        this.context = context;
        this.container = container;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first fetch starts during construction, so the container's visibility is settled
        // only when that future completes.
        loadBanners();
    }

    /**
     * Passing false does nothing; the current cards and visibility are kept.
     */
    public void refreshOnShow(boolean showHome) {
        if (showHome) loadBanners();
    }

    private void loadBanners() {
        FutureUtils.attach(BcFeatureUtils.fetchBrandBanners(), new FutureCallback<List<Key.Init.Response.BrandBanner>>() {
            @Override
            public void onSuccess(final List<Key.Init.Response.BrandBanner> bannerList) {
                applyBanners(bannerList);
            }

            void applyBanners(List<Key.Init.Response.BrandBanner> bannerList) {
                // An empty result is treated like a failure, which hides the container but keeps
                // the cards list, so a later non-empty fetch can reuse the cards.
                if (CollectionUtils.isEmpty(bannerList)) {
                    onFailure(new Throwable("Empty data"));
                    return;
                }

                // Each fetched banner is wrapped as a BannerItem, so containsBannerId can search
                // fetched items and existing cards the same way.
                List<BannerItem> activeBanners = new ArrayList<>();
                for (final Key.Init.Response.BrandBanner banner : bannerList) {
                    activeBanners.add(new BannerItem() {
                        @Override
                        public long getId() {
                            return banner.id;
                        }

                        @Override
                        public String getImageUrl() {
                            return banner.bannerUrl;
                        }
                    });
                }

                // Removal runs before insertion and uses the iterator's remove so the list can
                // shrink while it is being walked. Example: cards [1,2] and fetched [2,3,3] remove
                // card 1, keep 2, add 3 once, leaving [2,3].
                for (Iterator<BannerCard> it = banners.iterator(); it.hasNext(); ) {
                    BannerCard card = it.next();
                    if (!containsBannerId(activeBanners, card.bannerId)) {
                        container.removeView(card.view);
                        it.remove();
                    }
                }

                for (BannerItem item: activeBanners) {
                    // An id that already has a card is skipped, so duplicate ids in the fetch
                    // yield one card and a kept card keeps the image URL it was built with.
                    if (containsBannerId(banners, item.getId())) continue;

                    BannerCard card = new BannerCard(context, inflater.inflate(R.layout.bc_layout_unit_live_brand_schedule_card, null), item.getId(), item.getImageUrl());
                    banners.add(card);
                    container.addView(card.view);
                }
                // Reached only for a non-empty list, so the container is shown even when every
                // fetched id already had a card.
                setContainerVisible(true);
            }

            @Override
            @CallSuper
            public void onFailure(Throwable t) {
                setContainerVisible(false);
            }
        });
    }

    private void setContainerVisible(boolean visible) {
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Linear scan by id. A null or empty list returns false. The generic bound lets one method
     * search both BannerItem and BannerCard lists.
     */
    private static <E extends BannerItem> boolean containsBannerId(List<E> list, long bannerId) {
        if (CollectionUtils.isEmpty(list)) return false;
        for (E item: list) {
            if (item.getId() == bannerId) {
                return true;
            }
        }
        return false;
    }

    private interface BannerItem {
        long getId();
        String getImageUrl();
    }

    /**
     * One inflated banner view plus the id and URL it was built from; the id is what
     * reconciliation compares.
     */
    private static class BannerCard implements BannerItem {
        private final View view;
        private final long bannerId;
        private final String imageUrl;
        private final ImageView image;
        BannerCard(final Context context, View view, final long bannerId, final String imageUrl) {
            this.view = view;
            this.bannerId = bannerId;
            this.imageUrl = imageUrl;
            // If the layout lacks this image view, the card gets neither an image load nor a click
            // handler.
            this.image = view.findViewById(R.id.live_brand_schedule_image);

            if (image != null && !TextUtils.isEmpty(imageUrl)) {
                // The still bitmap is loaded first at IMMEDIATE priority, with the source data
                // cached on disk so a follow-up request for the same URL can reuse it.
                Glide.with(context)
                    .asBitmap()
                    .load(Uri.parse(imageUrl))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .priority(Priority.IMMEDIATE))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            image.setImageBitmap(resource);
                            image.setVisibility(View.VISIBLE);
                            // For URLs ending in "gif" in any case, a second request reloads the
                            // image as an animated GIF. It uses the still frame already shown as
                            // its placeholder and skips transformations.
                            if (imageUrl.toLowerCase(Locale.US).endsWith("gif")) {
                                Glide.with(context)
                                    .asGif()
                                    .load(Uri.parse(imageUrl))
                                    .apply(new RequestOptions()
                                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                                            .priority(Priority.HIGH)
                                            .placeholder(image.getDrawable())
                                            .dontTransform())
                                    .into(image);
                            }
                        }
                    });
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.Launcher launcher = Intents.Launcher.from(context)
                                .setTarget(LiveEpgActivity.class);
                        // The banner id travels to LiveEpgActivity under this extra key.
                        launcher.getIntent().putExtra("LiveIntentKey_private_channel", bannerId);
                        launcher.start();
                    }
                });
            }
        }

        @Override
        public long getId() {
            return bannerId;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * Shows the image on success and hides it on failure. Returning false lets Glide continue
         * its normal handling of the result.
         */
        private final RequestListener<Bitmap> imageListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                image.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException error, Object model, Target<Bitmap> target, boolean isFirstResource) {
                image.setVisibility(View.GONE);
                return false;
            }
        };
    }
}
