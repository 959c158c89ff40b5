/*
 * Shows one viewer's profile bar in a live room. After the activity is created, the viewer JSON
 * from the arguments is parsed and bindViewer fills the avatar, name, profile button and follow
 * controls, looking each view up through the activity. Both listeners come from the host activity
 * in onAttach, when it implements their interfaces, and are cleared in onDetach, so binding relies
 * on attachment having happened first. updateFollowState later flips the follow and following
 * labels for the bound viewer.
 */
package daltarex.pages.live.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;

import daltarex.R;
import ycl.daltarex.model.Live;
import ycl.livecore.utility.LiveUtils;

public class AudienceProfileFragment extends Fragment {
    private static String TAG = "LiveAudienceProfileFragment";
    private AudienceFragment.LiveActionCallback audienceListener;

    /**
     * Implemented by the host activity; bindListeners picks it up in onAttach.
     */
    public interface ProfileActionListener {
        void onProfileClicked(View anchor, Live.Viewer viewer);
    }

    private Live.Viewer viewer;
    private ProfileActionListener profileListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String audienceJson = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            audienceJson = bundle.getString("BaseLiveFragment_KEY_LIVE_AUDIENCE_INFO");
        }

        if (TextUtils.isEmpty(audienceJson)) {
            // Only logs; execution continues and the empty string is still handed to the parser.
            Log.wtf(TAG, new RuntimeException("The audience info is empty, Boundle: " + bundle));
        }
        // Whatever the parser returns goes to bindViewer, which ignores a null viewer.
        Live.Viewer viewer = Model.fromJson(Live.Viewer.class, audienceJson);
        bindViewer(viewer);
    }

    public void bindViewer(Live.Viewer viewer) {
        Activity activity = getActivity();
        // When the viewer is null or the activity is no longer alive, nothing is bound and the
        // stored viewer keeps its previous value.
        if (viewer == null || !LiveUtils.isActivityAlive(activity)) {
            return;
        }
        this.viewer = viewer;

        // A click listener makes the bar clickable, so taps on it are consumed instead of reaching
        // views underneath.
        activity.findViewById(R.id.audience_profile_bottom_bar_root)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //DO NOTHING
                    }
                });

        // An empty or null avatar URL falls back to the bundled mugshot drawable.
        if (!TextUtils.isEmpty(viewer.avatarUrl)) {
            ((ImageView) activity.findViewById(R.id.audience_profile_image))
                    .setImageURI(Uri.parse(viewer.avatarUrl));
        } else {
            ((ImageView) activity.findViewById(R.id.audience_profile_image))
                    .setImageResource(R.drawable.daltarex_bc_avatar_mugshot);
        }

        ((TextView) activity.findViewById(R.id.audience_profile_user_name)).setText(viewer.displayName);

        activity.findViewById(R.id.audience_profile_btn_profile)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the tapped view together with the viewer passed to this
                        // bindViewer call.
                        profileListener.onProfileClicked(v, viewer);
                    }
                });

        TextView followText = (TextView) activity.findViewById(R.id.audience_profile_follow);
        TextView followingText = (TextView) activity.findViewById(R.id.audience_profile_following);
        // Hands the follow and following labels and the viewer's user id to the activity's
        // callback; the follow label fills two argument positions.
        audienceListener.bindFollowButton(followText, followText, followingText, Defaults.orZero(viewer.userId), true);
    }

    /**
     * Example: with a bound viewer whose userId is 42, updateFollowState(42, true) hides the
     * follow label and shows the following label, while a call for any other id changes nothing.
     * Before the view exists or after the activity dies it returns early.
     */
    public void updateFollowState(long followedUserId, boolean followed) {
        if (getView() == null || !LiveUtils.isActivityAlive(getActivity())) {
            return;
        }

        // Unlike bindViewer, these lookups go through the fragment's own view.
        TextView followView = (TextView) getView().findViewById(R.id.audience_profile_follow);
        TextView followingView = (TextView) getView().findViewById(R.id.audience_profile_following);
        if (viewer != null && viewer.userId != null && viewer.userId.equals(followedUserId)) {
            followView.setVisibility(followed ? View.GONE : View.VISIBLE);
            followingView.setVisibility(followed ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daltarex_fragment_audience_profile, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindListeners(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearListeners();
    }

    /**
     * Each listener is set only when the context implements its interface; otherwise it stays as
     * it was, null after construction or detach.
     */
    private void bindListeners(Context context) {
        if (context instanceof ProfileActionListener) {
            profileListener = (ProfileActionListener) context;
        }
        if (context instanceof AudienceFragment.LiveActionCallback) {
            audienceListener = (AudienceFragment.LiveActionCallback) context;
        }
    }

    /**
     * Drops the references to the activity on detach so the fragment no longer holds it.
     */
    private void clearListeners() {
        profileListener = null;
        audienceListener = null;
    }
}
