/*
 * Fetches circle types from the network and builds one tappable tab per named type inside the
 * inflated tab container. loadTabs starts the request, and its callback drops the result when the
 * activity's hang-up filter does not pass or the page or its list is null; otherwise it hands the
 * list to showTabs. showTabs rebuilds the container and the shared static name list together, so
 * after each build both hold the same names in the same order.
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
import com.torletro.beautycircle.controller.clflurry.DiscoverFeaturedClickLog;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The discover page's strip of featured tabs: one tab per circle type; a tap opens that type's
 * posts. featuredTabNames holds the names of the tabs shown, for the impression log.
 */
public class DiscoverTabScrollView extends ObservableHorizontalScrollView {

    /**
     * Static, so every instance shares it, and it holds the names from whichever instance built
     * its tabs last; it is cleared before each build.
     */
    public static final List<String> featuredTabNames = new ArrayList<>();

    private LinearLayout tabContainer;

    public DiscoverTabScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bc_widget_discover_tab_srcoll_view, this);
        tabContainer = (LinearLayout) findViewById(R.id.tab_container);
    }

    public void loadTabs(final Activity activity) {
        NetworkCircle.listCircleTypes(0, 20).then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<CircleType>>() {
            @Override
            protected void onDone(NetworkCommon.PageResult<CircleType> result) {
                // When any of these checks fails nothing is changed, so tabs from an earlier load
                // stay on screen.
                if (!HangupFilters.forActivity(activity).pass() || result == null || result.results == null) {
                    return;
                }
                showTabs(activity, result.results);
            }
        });
    }

    private void showTabs(final Activity activity, List<CircleType> types) {
        // Clearing both the views and the names first keeps a second load from appending
        // duplicates to either.
        tabContainer.removeAllViews();
        featuredTabNames.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final CircleType type : types) {
            // Types without a name get neither a tab nor an entry in featuredTabNames; for
            // example, three types with the middle one unnamed give two tabs and two names.
            if (type.circleTypeName == null) {
                continue;
            }
            // Inflated with the container as parent but not attached, so the item layout's params
            // apply; addView below attaches it.
            View tab = inflater.inflate(R.layout.bc_view_item_trending_tag, tabContainer, false);
            ((TextView) tab.findViewById(R.id.trending_tag_text)).setText(type.circleTypeName);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is logged with the tab's name before the type's page is opened
                    // with the type's id and default type.
                    new DiscoverFeaturedClickLog("click", type.circleTypeName);
                    Intents.goCircleType(activity, type.circleTypeName, type.id, type.defaultType, false, false, false, null);
                }
            });
            tabContainer.addView(tab);
            featuredTabNames.add(type.circleTypeName);
        }
    }
}
