/*
 * Shows the screen after a live session has ended. The background is a blurred image taken from a
 * local cover file, the room's last snapshot or the host's avatar. After the activity is created,
 * the survey button, the follow controls for the host, the host's name and avatar, and the close
 * button are set up from the room info. A picture-in-picture request is answered by clicking the
 * close button. The playback and player hooks from the base are left empty because nothing plays
 * here.
 */
package daltarex.pages.live.fragment;

import daltarex.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;

import java.io.IOException;

import w.PfImageView;

/**
 * fragment for showing post session
 */
public class LiveEndedFragment extends AudienceFragment {
    /**
     * From ARG_DEFAULT_COVER; used only when its scheme is file.
     */
    private Uri defaultCover;
    private View closeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_fragment_live_ended, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            defaultCover = getArguments().getParcelable("ARG_DEFAULT_COVER");
        }
    }

    @Override
    protected void loadBackgroundBlur() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImageView bluredCover = (ImageView)activity.findViewById(R.id.background_blur);

        // Needs the background view and the room's live info; otherwise no background is loaded.
        if (bluredCover != null && liveRoomInfo != null && liveRoomInfo.live != null) {
            //a local file cover is loaded directly
            if (defaultCover != null &&
                    !TextUtils.isEmpty(defaultCover.getScheme()) &&
                    defaultCover.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                bluredCover.setImageURI(defaultCover);
                return;
            }

            Uri uri = null;
            // The last snapshot is used only when there are at least two. Example: 3 snapshots use
            // index 2, while a single snapshot falls through to the host avatar.
            if (!CollectionUtils.isEmpty(liveRoomInfo.live.snapshots) && liveRoomInfo.live.snapshots.size() > 1) {
               uri = Uri.parse(liveRoomInfo.live.snapshots.get(liveRoomInfo.live.snapshots.size()-1));
            } else if (!TextUtils.isEmpty(liveRoomInfo.live.hostAvatar)) {
               uri = Uri.parse(liveRoomInfo.live.hostAvatar);
            }
            if (uri != null)
            {
                // Glide.with(this) ties the load to this fragment's lifecycle; the image is
                // blurred before it is shown.
                Glide.with(this)
                        .load(uri)
                        .apply(new RequestOptions().transform(
                                new BlurTransformation(activity, 0.1f, 4)))
                        .into(bluredCover);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TextView surveyBtn = (TextView) activity.findViewById(R.id.btn_take_survey);
        // Hidden unless the base marks a poll as available.
        surveyBtn.setVisibility(pollAvailable ? View.VISIBLE : View.GONE);
        surveyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = buildPollUrl("live");
                // When buildPollUrl returns null, the tap does nothing.
                if (url != null) {
                    audienceListener.openSurvey(url);
                }
            }
        });

        TextView followText = (TextView) activity.findViewById(R.id.follow_btn);
        TextView followingText = (TextView) activity.findViewById(R.id.following_text);
        // The follow controls target the host's id and pass false as the last flag, where the
        // profile bar passes true.
        actionCallback.bindFollowButton(followText, followText, followingText, Defaults.orZero(liveRoomInfo.live.hostId), false);

        TextView titleView = (TextView) activity.findViewById(R.id.live_title);
        if (titleView != null) {
            // The host's name, not the session title, goes into the title view.
            titleView.setText(liveRoomInfo.live.hostName);
        }

        PfImageView avatarView = (PfImageView) activity.findViewById(R.id.broadcaster_avatar);
        if (avatarView != null ) {
            // Any failure while parsing or setting the avatar URL falls back to the bundled
            // mugshot.
            try {
                avatarView.setImageURI(Uri.parse(liveRoomInfo.live.hostAvatar));
            } catch (Throwable e) {
                avatarView.setImageResource(R.drawable.daltarex_bc_avatar_mugshot);
            }
        }

        // Kept in a field so isPictureInPicture can trigger it.
        closeContainer = activity.findViewById(R.id.live_close_container);
        if (closeContainer != null) {
            closeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeClickListener.onCloseClicked(v);
                }
            });
        }
    }

    @Override
    public boolean isPictureInPicture() {
        if (closeContainer != null) {
            // performClick runs the close listener and returns true when a listener is attached,
            // so a picture-in-picture request closes this screen.
            return closeContainer.performClick();
        } else {
            return super.isPictureInPicture();
        }
    }

    /**
     * An ended session has nothing to start, resume or pause.
     */
    @Override
    protected void startOrResume() {
    }

    @Override
    protected void onResumeLive() {
        //do nothing
    }

    @Override
    protected void pauseForBackground() {
    }

    /** No player to release (the base's onDestroyView releases the room's player). */
    @Override
    protected void releasePlayer() {
    }

    /**
     * Player callbacks are ignored because no stream plays on this screen.
     */
    @Override
    public void onLoadError(IOException error, int errorCount) {

    }

    @Override
    public void onStateChanged(int playbackState) {
    }

    @Override
    public void onBufferHigh() {

    }

    @Override
    public void onBufferLow() {

    }

    @Override
    public void onBufferReconnect() {

    }

    @Override
    public void onBufferNormal() {

    }

    @Override
    public void onVideoRendered() {

    }
}
