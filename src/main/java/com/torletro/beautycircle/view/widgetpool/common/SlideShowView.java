/*
 * A ViewPager that shows one full-size image page per campaign of the group last set; the view
 * owns the campaign list and its inner adapter reads it. setCampaignGroup replaces the list, tells
 * the adapter and returns to the first page. Each page loads the campaign's cover with Glide and,
 * on a tap, opens the campaign link through the activity last set.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Campaign;
import com.torletro.beautycircle.model.CampaignGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The campaign banner: one page per campaign of a group, showing its cover; a tap opens the
 * campaign's link.
 */
public class SlideShowView extends ViewPager {

    /**
     * Final and edited in place, since the adapter reads this same list for both the page count
     * and each page's campaign.
     */
    private final List<Campaign> campaigns = new ArrayList<>();
    private Activity activity;

    public SlideShowView(Context context) {
        this(context, null);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new CampaignAdapter());
    }

    /**
     * Shows the group's campaigns; a null group clears the banner.
     */
    public void setCampaignGroup(Activity activity, CampaignGroup group) {
        this.activity = activity;
        campaigns.clear();
        // A null group or a null campaign list leaves the list empty, so the pager shows no pages
        // and isEmpty returns true.
        if (group != null && group.campaigns != null) {
            campaigns.addAll(group.campaigns);
        }
        getAdapter().notifyDataSetChanged();
        // Jumps without animation, so a new group opens straight on its first campaign.
        setCurrentItem(0, false);
    }

    public boolean isEmpty() {
        return campaigns.isEmpty();
    }

    private class CampaignAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return campaigns.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every existing page be rebuilt on notifyDataSetChanged, so no
            // page goes on showing a campaign from the previous group.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Campaign campaign = campaigns.get(position);
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The 1080 cover is preferred and the 720 one is the fallback; with neither, the page
            // stays blank but still reacts to taps.
            Uri cover = campaign.coverURL_1080 != null ? campaign.coverURL_1080 : campaign.coverURL_720;
            if (cover != null) {
                Glide.with(container.getContext()).load(cover).into(imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before any activity is set, or on a campaign with no link, does
                    // nothing.
                    if (activity != null && campaign.link != null) {
                        Intents.openUri(activity, campaign.link);
                    }
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
