/*
 * Lists the users who reacted to one feed activity, fetched twenty at a time from
 * FeedNetwork.listFeedReact using the activity key and title from the launching intent. Each
 * page's cursor is kept and sent back when the more button asks for the next page. Each returned
 * creator is inflated into a row that opens that user's profile.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Creator;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.FeedNetwork;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.pf.common.android.DeveloperUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Locale;

public class EngagementListActivity extends BaseActivity {
    private View moreButton;
    private LinearLayout listLayout;
    private String activityKey;
    /**
     * Null for the first request; afterwards it holds the seq of the last page received, which the
     * next loadList call sends as its cursor.
     */
    private String nextCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_like_list);

        listLayout = (LinearLayout) findViewById(R.id.like_list_layout);
        moreButton = findViewById(R.id.more_like_list_btn);
        if (moreButton != null) {
            moreButton.setOnClickListener(moreClickListener);
        }

        Intent intent = getIntent();
        // Without an intent the title stays unset and nothing is loaded.
        if (intent != null) {
            activityKey = intent.getStringExtra("actKey");
            setTopBarTitle(intent.getStringExtra("Title"));
            loadList();
        }
    }

    private void loadList() {
        // With no actKey extra no request is made, so the first load and the more button both do
        // nothing.
        if (activityKey == null) {
            return;
        }

        FeedNetwork.listFeedReact(activityKey, nextCursor, 20)
                .then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<Creator>>() {
                    // Only success is handled; after an error the cursor is unchanged, so pressing
                    // more repeats the same request.
                    @Override
                    protected void onDone(NetworkCommon.PageResult<Creator> result) {
                        nextCursor = result.seq;
                        showCreators(result.results);
                    }
                });
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadList();
        }
    };

    private void showCreators(ArrayList<Creator> list) {
        if (list == null) {
            return;
        }

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        for (final Creator creator : list) {
            View view = inflater.inflate(R.layout.bc_view_item_user_list, listLayout, false);
            bindCreatorView(creator, view);
            // Inserting at index 0 puts each row above the earlier ones: a page [A, B, C] is shown
            // as C, B, A, above any rows from previous pages.
            listLayout.addView(view, 0);
        }
    }

    private void bindCreatorView(final Creator creator, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intents.openUserProfile(EngagementListActivity.this, creator.userId, MeTabItem.MeListMode.Unknown);
            }
        });
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar_image);
        if (avatar != null) {
            avatar.setImageURI(creator.avatar);
        }
        BcUtils.loadImage((ImageView) view.findViewById(R.id.avatar_crown),  creator.userType);
        TextView displayName = (TextView) view.findViewById(R.id.display_name);
        if (displayName != null) {
            // In developer mode the user type is prefixed in brackets, as "[type] name", formatted
            // with Locale.US.
            if (DeveloperUtils.isDeveloperMode())
                displayName.setText(String.format(Locale.US, "[%s] %s", creator.userType, creator.displayName));
            else
                displayName.setText(creator.displayName);
        }

        // The follow area is forced visible with a fixed followings label, and tapping that label
        // opens the same profile as tapping the row.
        view.findViewById(R.id.follow).setVisibility(View.VISIBLE);
        TextView text = (TextView) view.findViewById(R.id.follow_text);
        text.setVisibility(View.VISIBLE);
        text.setText(getString(R.string.bc_me_status_followings));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intents.openUserProfile(EngagementListActivity.this, creator.userId, MeTabItem.MeListMode.Unknown);
            }
        });
    }
}
