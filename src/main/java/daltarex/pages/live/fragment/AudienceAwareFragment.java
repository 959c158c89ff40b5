/*
 * Holds the host's live-action callback while the fragment is attached. onAttach takes the host
 * context when it implements the callback and otherwise falls back to the shared default. onDetach
 * clears the field to null.
 */
package daltarex.pages.live.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

public class AudienceAwareFragment extends Fragment {
    protected AudienceFragment.LiveActionCallback audienceListener;

    public AudienceAwareFragment() {
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AudienceFragment.LiveActionCallback) {
            audienceListener = (AudienceFragment.LiveActionCallback) context;
        } else {
            audienceListener = AudienceFragment.defaultActionCallback;
        }
    }

    public void onDetach() {
        super.onDetach();
        audienceListener = null;
    }
}
