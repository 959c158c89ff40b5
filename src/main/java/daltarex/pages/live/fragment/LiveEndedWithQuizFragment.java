/*
 * Shows the ended-session screen with a quiz. The arguments supply a cover, a quiz type and a quiz
 * URL. The background blur picks its image in the same order as the plain ended screen: file
 * cover, then last snapshot, then host avatar. The quiz button passes buildProductUrl() to
 * openQuiz. The host is told the live has ended, with the cover, when an activity result with
 * request code 48180 arrives, or on a picture-in-picture request unless the quiz type is
 * "AfterSession". Playback hooks are empty.
 */
package daltarex.pages.live.fragment;

import daltarex.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.utility.CollectionUtils;

import java.io.IOException;


/**
 * fragment for showing post session with a quiz
 */
public class LiveEndedWithQuizFragment extends AudienceFragment {
    /**
     * From the arguments. A file-scheme cover is shown directly, without blur, and is also passed
     * to onLiveEnded when the quiz is over.
     */
    private Uri defaultCover;
    private View closeQuizContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_fragment_live_ended_with_quiz, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            defaultCover = getArguments().getParcelable("ARG_DEFAULT_COVER");
            // The quiz type is stored in chatBaseUrl; isPictureInPicture compares getChatBaseUrl()
            // with "AfterSession".
            chatBaseUrl = getArguments().getString("ARG_QUIZ_TYPE");
            // The quiz URL is handed to setProductBaseUrl before the quiz button uses
            // buildProductUrl().
            setProductBaseUrl(getArguments().getString("ARG_QUIZ_URL"));
        }
    }

    @Override
    protected void loadBackgroundBlur() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImageView bluredCover = (ImageView)activity.findViewById(R.id.background_blur);

        if (bluredCover != null && liveRoomInfo != null && liveRoomInfo.live != null) {
            //a local file cover is loaded directly
            if (defaultCover != null &&
                    ContentResolver.SCHEME_FILE.equals(defaultCover.getScheme())) {
                bluredCover.setImageURI(defaultCover);
                return;
            }

            Uri uri = null;
            // Same rule as the plain ended screen: the last snapshot only when there are two or
            // more, otherwise the host avatar if it is set.
            if (!CollectionUtils.isEmpty(liveRoomInfo.live.snapshots) && liveRoomInfo.live.snapshots.size() > 1) {
               uri = Uri.parse(liveRoomInfo.live.snapshots.get(liveRoomInfo.live.snapshots.size()-1));
            } else if (!TextUtils.isEmpty(liveRoomInfo.live.hostAvatar)) {
               uri = Uri.parse(liveRoomInfo.live.hostAvatar);
            }
            if (uri != null)
            {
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

        View surveyBtn = activity.findViewById(R.id.btn_take_quiz);
        if (surveyBtn != null) {
            // Shown whenever the layout has it, with no availability check.
            surveyBtn.setVisibility(View.VISIBLE);
            surveyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap is ignored.
                    if (audienceListener != null) {
                        audienceListener.openQuiz(buildProductUrl());
                    }
                }
            });
        }

        closeQuizContainer = activity.findViewById(R.id.live_close_quiz_container);
        if (closeQuizContainer != null) {
            // The close-quiz container starts hidden.
            closeQuizContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored, and the base implementation is not called.
        if (requestCode == 48180) {
            // overlayVisible is set before the ended callback runs.
            overlayVisible = true;

            liveEndedListener.onLiveEnded(defaultCover);
        }
    }

    @Override
    public boolean isPictureInPicture() {
        // Example: quiz type "AfterSession" skips the callback, while any other value, null
        // included, reports the end; either way the method returns true.
        if (!"AfterSession".equals(getChatBaseUrl())) {
            liveEndedListener.onLiveEnded(defaultCover);
        }
        return true;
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
