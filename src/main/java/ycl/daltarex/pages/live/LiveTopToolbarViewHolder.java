/*
 * Base for the top bar of the live screen. It fills in the host's name, avatar, brand cover and
 * viewer count from a LiveRoomInfo, and forwards taps to empty protected hooks that subclasses
 * override. The constructor finds every view, wires the audience list and click listeners, and
 * asks the subclass once to set up the follow button. Afterwards, bindLiveInfo refreshes the count
 * and title, and setReplayState switches the bar into replay display. setMode shows or hides the
 * follow button, audience list and share control, keeping the follow button's hidden state in
 * followHidden so it can be restored after compact mode.
 */
package ycl.daltarex.pages.live;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;

import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.livecore.utility.ItemClickSupport;
import ycl.livecore.utility.LiveUtils;

/**
 * LiveTopToolbarViewHolder is the base class to hold the top toolbar of the Live UI.
 *
 * Extend this class to handle user actions in Live UI.
 */
public abstract class LiveTopToolbarViewHolder extends BaseViewHolder implements ItemClickSupport.OnItemClickListener {

    public enum Mode {
        LIVE_AUDIENCE,
        LIVE_BROADCASTER,
        VIDEO_ON_DEMAND,
        COMPACT,
    }

    ////////////////////////
    // UI related fields //
    //////////////////////

    /**
     * The brand's cover.
     */
    private final ImageView brandCoverView;

    /**
     * Broadcaster's title
     */
    private final TextView titleView;

    /**
     * Broadcaster info container
     */
    private final View broadcasterInfoView;

    /**
     * Broadcaster's avatar
     */
    private final ImageView avatarView;

    /**
     * Live user icon
     */
    private final ImageView liveUserIcon;

    /**
     * Replay view
     */
    private final View replayIcon;

    /**
     * Live replayed
     */
    private final View wasReplayView;

    /**
     * View count
     */
    private final TextView audienceCountView;

    /**
     * Close button
     */
    private final View closeContainer;

    /**
     * The live schedule container
     */
    private final View scheduleContainer;

    /**
     * Follow button
     */
    private final TextView followButton;

    /**
     * Live audience list
     */
    private final RecyclerView audienceList;

    /**
     * Live static view
     */
    private final View staticLiveView;

    /**
     * Live share icon
     */
    private final View shareContainer;

    /**
     * For Audience List' Item click
     */
    private ItemClickSupport audienceListHelper;

    //////////////////
    // Data fields //
    ////////////////

    private final LiveRoomInfo liveRoomInfo;

    /**
     * Starts empty so the first non-empty host avatar seen in the constructor is always loaded.
     */
    private String hostAvatarUrl = "";

    private long brandId;
    /**
     * Broadcaster ID
     */
    private final long hostUserId;

    /**
     * Live ID
     */
    private final long liveId;

    /**
     * Starts as LIVE_AUDIENCE without setMode running, so no view reflects a mode until setMode is
     * called.
     */
    private Mode mode = Mode.LIVE_AUDIENCE;

    /**
     * Acts only when isReplay is set: it hides the live badges and share control, shows the replay
     * markers and writes the replay count. With isReplay false it changes nothing. The count is
     * written only while the base holder's context is still reachable.
     */
    private void updateViewState() {
        if (isReplay) {
            replayIcon.setVisibility(View.VISIBLE);
            wasReplayView.setVisibility(View.VISIBLE);
            shareContainer.setVisibility(View.GONE);
            staticLiveView.setVisibility(View.GONE);
            liveUserIcon.setVisibility(View.GONE);
            Context context = contextRef.get();
            if (context != null) {
                String formatText = LiveUtils.formatCount(new Long(this.replayViewCount));
                audienceCountView.setText(formatText);
            }
        }
    }

    /** Redraws the viewer list with the viewers loaded last. */
    public void refreshViewers() {
        if (audienceList.getAdapter() != null) {
            audienceList.getAdapter().notifyDataSetChanged();
        }
    }

    public Mode getMode() {
        return mode;
    }

    public void refreshFollowButton() {
        onFollowStateChanged(followButton, followButton);
    }

    /**
     * Ignores ids other than the host's, and any call when the live has no host id. The flag is
     * kept so setMode can restore the button after compact mode.
     */
    public void setFollowState(long userId, boolean followHidden) {
        if (liveRoomInfo.live.hostId != null && liveRoomInfo.live.hostId.longValue() == userId) {
            this.followHidden = followHidden;
            followButton.setVisibility(followHidden ? View.GONE : View.VISIBLE);
        }
    }

    protected void onTitleClicked(View view) {
    }

    protected void onFollowStateChanged(View view, TextView textView) {
    }

    protected void onBroadcasterClicked(View view, Live.Viewer viewer) {
    }

    protected void onCloseClicked(View view) {
    }

    protected void onShareClicked(View view) {
    }

    /**
     * isReplay also guards updateLiveInfo, so live viewer counts do not overwrite the replay
     * count.
     */
    private boolean isReplay;
    private int replayViewCount;
    private boolean followHidden;

    /**
     * The count is displayed at once through updateViewState; calling with isReplay false only
     * stores the values.
     */
    public void setReplayState(boolean isReplay, int viewCount) {
        this.isReplay = isReplay;
        this.replayViewCount = viewCount;
        updateViewState();
    }

    /**
     * info and info.live must be non-null; ids missing from them fall back through
     * Defaults.orZero.
     */
    protected LiveTopToolbarViewHolder(
            Context context,
            View root,
            AudienceAdapter adapter,
            LiveRoomInfo info,
            String uri) {

        super(context, root);

        liveRoomInfo = info;
        hostUserId = Defaults.orZero(info.live.hostId);
        brandId = Defaults.orZero(info.live.brandId);
        liveId = Defaults.orZero(info.live.liveId);

        brandCoverView = root.findViewById(R.id.brand_cover);
        titleView = root.findViewById(R.id.broadcaster_title);
        broadcasterInfoView = root.findViewById(R.id.broadcaster_info);
        avatarView = broadcasterInfoView.findViewById(R.id.broadcaster_avatar);
        liveUserIcon = broadcasterInfoView.findViewById(R.id.live_user_icon);
        liveUserIcon.setColorFilter(0xFFFFFFFF);
        wasReplayView = broadcasterInfoView.findViewById(R.id.daltarex_was_replay);
        replayIcon = broadcasterInfoView.findViewById(R.id.replay_view_icon);
        audienceCountView = broadcasterInfoView.findViewById(R.id.live_audience_number);
        closeContainer = root.findViewById(R.id.live_close_container);
        scheduleContainer = root.findViewById(R.id.live_schedule_container);
        followButton = broadcasterInfoView.findViewById(R.id.follow_btn);
        audienceList = root.findViewById(R.id.live_audience_list);
        staticLiveView = root.findViewById(R.id.static_live);
        shareContainer = root.findViewById(R.id.live_share_container);

        // ItemClickSupport reports audience-list taps to this class as OnItemClickListener.
        // Without an adapter, the list is hidden but keeps its space, and no click helper is
        // attached.
        if (adapter != null) {
            audienceList.setAdapter(adapter);
            audienceListHelper = new ItemClickSupport(audienceList);
            audienceListHelper.setOnItemClickListener(this);
        }
        else {
            audienceList.setVisibility(View.INVISIBLE);
        }

        // hostAvatarUrl records the URL before loading; anything thrown while parsing or setting
        // it falls back to the stock avatar drawable.
        if (!hostAvatarUrl.equals(info.live.hostAvatar) && !TextUtils.isEmpty(info.live.hostAvatar)) {
            try {
                hostAvatarUrl = info.live.hostAvatar;
                avatarView.setImageURI(Uri.parse(info.live.hostAvatar));
            } catch (Throwable e) {
                // parsing error
                avatarView.setImageResource(R.drawable.daltarex_bc_avatar_mugshot);
            }
        }

        // An empty URI, or one equal to INVALID_URL_STRING, leaves the layout's own cover; a
        // throwing parse shows the logotype instead.
        if (!TextUtils.isEmpty(uri) && uri.compareTo(LiveRoomInfo.INVALID_URL_STRING) != 0) {
            try {
                brandCoverView.setImageURI(Uri.parse(uri));
            } catch (Throwable e) {
                // parsing error
                brandCoverView.setImageResource(R.drawable.daltarex_perfect_logotype);
            }
        }

        titleView.setText(info.live.hostName);
        setupClickListeners();
    }

    /**
     * The broadcaster area builds a Live.Viewer from the room's host fields, so
     * onBroadcasterClicked receives the host in the same shape as an audience entry.
     */
    private void setupClickListeners() {
        broadcasterInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("LiveBottomToolbarViewHolder", "onBroadcasterAvatarClicked");
                Live.Viewer broadcasterJoinInfo = new Live.Viewer();
                broadcasterJoinInfo.userId = hostUserId;
                broadcasterJoinInfo.displayName = liveRoomInfo.live.hostName;
                broadcasterJoinInfo.avatarUrl = liveRoomInfo.live.hostAvatar;
                onBroadcasterClicked(view, broadcasterJoinInfo);
            }
        });
        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("LiveBottomToolbarViewHolder", "onCloseClicked");
                LiveTopToolbarViewHolder.this.onCloseClicked(view);
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTitleClicked(view);
            }
        });
        // Not a listener: gives the subclass one chance to set up the follow button once all views
        // exist.
        onFollowStateChanged(followButton, followButton);
        shareContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClicked(view);
            }
        });
    }

    public void bindLiveInfo(Live.GetLiveInfoResponse response) {
        if (response != null) {
            updateLiveInfo(response);
        }
    }

    /**
     * Call this API when we have new Live info
     */
    private void updateLiveInfo(Live.GetLiveInfoResponse res) {
        // During replay the count stays at the replay figure; the title always updates.
        if (!isReplay) {
            audienceCountView.setText(LiveUtils.formatCount(Defaults.orZero(res.currentViewers)));
        }
        titleView.setText(res.hostName);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        super.hide();
    }

    /**
     * Only LIVE_AUDIENCE and COMPACT change views; the other modes just record the mode and run
     * updateViewState.
     */
    public void setMode(Mode mode) {
        Mode previousMode = this.mode;
        this.mode = mode;
        switch (this.mode) {
            case LIVE_AUDIENCE:
                // Passing the host's own id makes setFollowState apply the saved flag; a room
                // without a host id is skipped there.
                setFollowState(Defaults.orZero(liveRoomInfo.live.hostId), this.followHidden);
                audienceList.setVisibility(View.VISIBLE);
                staticLiveView.setVisibility(View.VISIBLE);
                shareContainer.setVisibility(View.GONE);
                break;
            case COMPACT:
                // Records whether follow was hidden only on entering compact, because compact
                // itself hides the button and a repeated call would otherwise record it as hidden.
                if (previousMode != Mode.COMPACT) {
                    this.followHidden = followButton.getVisibility() != View.VISIBLE;
                }
                followButton.setVisibility(View.GONE);
                audienceList.setVisibility(View.GONE);
                staticLiveView.setVisibility(View.GONE);
                shareContainer.setVisibility(View.VISIBLE);
                break;
        }
        updateViewState();
    }
}
