/*
 * Horizontal scroller that fills itself with trending keyword tags. Construction inflates the
 * layout into this view and keeps its tag container. loadTrendingTags requests the top keywords
 * with the current account token and, when the request completes, replaces the container's
 * children with one inflated tag view per keyword. Tapping a tag opens the search screen for its
 * trimmed text, from the activity stored by the latest load call.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils2;

import java.util.ArrayList;

public class TrendingTagScrollView extends ObservableHorizontalScrollView {

    private LinearLayout tagContainer;
    /**
     * Written by loadTrendingTags and read at run time by the result callback and the click
     * handlers, so a later call also changes the activity used by tags already shown.
     */
    private Activity activity;

    public TrendingTagScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If no inflater is available tagContainer stays null and later loads draw nothing.
        if (li != null) {
            li.inflate(R.layout.bc_widget_discover_tab_srcoll_view, this);
            tagContainer = (LinearLayout) this.findViewById(R.id.tab_container);
        }
    }

    public void loadTrendingTags(final Activity activity) {
        this.activity = activity;
        NetworkPost.listTopKeywords(AccountManager.getAccountToken(), 10, 1).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object data) {
                onKeywords((ArrayList<Post.TopKeyword>)data);
            }

            protected void onKeywords(final ArrayList<Post.TopKeyword> keywords) {
                // Returns when the HangupFilters check fails for the stored activity, when the
                // result is null or empty, or when there is no container; the tags already shown
                // are then kept.
                if (!HangupFilters.forActivity(TrendingTagScrollView.this.activity).pass() || CollectionUtils.isEmpty(keywords) || tagContainer == null)
                    return;
                // Clearing first makes each successful load replace, not append to, the previous
                // tags.
                tagContainer.removeAllViews();
                final LayoutInflater li = (LayoutInflater) tagContainer.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (li == null)
                    return;
                for (final Post.TopKeyword keyword:keywords) {
                    final View tagView = li.inflate(R.layout.bc_view_item_trending_tag, tagContainer, false);
                    ((TextView)tagView.findViewById(R.id.trending_tag_text)).setText(keyword.tag);
                    tagView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty tags are not searched; others are trimmed and sent with the
                            // "trending_tag" source label.
                            if (StringUtils2.isEmpty(keyword.tag))
                                return;
                            final String tagText = keyword.tag.trim();
                            Intents.startSearchActivity(TrendingTagScrollView.this.activity, true, tagText, false, "trending_tag");
                        }
                    });
                    tagContainer.addView(tagView);
                }
            }
        });
    }
}
