/*
 * Abstract base for live pages. It resolves five host callbacks on attach, reads its root id and
 * room info from the arguments on create, and tracks whether it is stopped. attachListeners runs
 * from onAttach and uses the host context for each callback interface the host implements; for any
 * other interface it uses a static default. clearListeners nulls all five on detach, so subclasses
 * can count on non-null listeners only between attach and detach. The stopped flag is set in
 * onStop and cleared in onResume, and each lifecycle override logs its event under the concrete
 * class name.
 */
package daltarex.pages.live.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

import daltarex.R;
import ycl.daltarex.pages.live.LiveRoomInfo;

public abstract class BaseLiveFragment extends Fragment {

    /**
     * Fallback used when the host does not implement the interface; it only shows a debug toast,
     * so the error is otherwise ignored.
     */
    private static final OnLiveErrorListener defaultLiveErrorListener = new OnLiveErrorListener() {
        @Override
        public void onLiveError(final LiveError error) {
            Toasts.showDebug("onLiveError: default do nothing");
        }
    };
    private static final OnCloseClickListener defaultCloseClickListener = new OnCloseClickListener() {
        @Override
        public void onCloseClicked(View v) {
            Toasts.showDebug("onCloseClicked: default do nothing");
        }
    };
    /**
     * Empty fallback, because the interface declares no methods to implement.
     */
    private static final LiveEventListener defaultLiveEventListener = new LiveEventListener() {};
    private static final OnShareClickListener defaultShareClickListener = new OnShareClickListener() {
        @Override
        public void onShareClicked(View v) {
            Toasts.showDebug("onShareClickedListener: default do nothing");
        }
    };

    private static final OnProductListIconClickListener defaultProductListIconClickListener = new OnProductListIconClickListener() {
        @Override
        public void onProductListIconClicked(View v) {
            Toasts.showDebug("onPruductListIconClickedListener: default do nothing");
        }
    };
    /**
     * False until the first onStop, then true from each onStop until the next onResume.
     */
    private boolean stopped;
    protected OnLiveErrorListener liveErrorListener;
    protected OnCloseClickListener closeClickListener;
    protected LiveEventListener liveEventListener;
    protected OnShareClickListener shareClickListener;
    protected OnProductListIconClickListener productListIconClickListener;
    /**
     * Read from ARG_ROOT_ID in onCreate; stays 0 when the fragment has no arguments.
     */
    protected int rootId;
    /**
     * Parsed from ARG_LIVE_ROOM_INFO in onCreate; stays null when the fragment has no arguments.
     */
    protected LiveRoomInfo liveRoomInfo;


    /**
     * Hides the keyboard using the window token of the activity's content view; returns without
     * effect when getActivity() is null, before attach or after detach.
     */
    protected final void hideSoftInput() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Asks for the keyboard on the given view with SHOW_IMPLICIT; returns without effect on a null
     * view, with no activity or with no input service.
     */
    protected final void showSoftInput(final View view) {
        if (view == null || getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * onStart does not reset the flag, so after a stop this still returns true between onStart and
     * onResume.
     */
    protected final boolean isStopped() {
        return stopped;
    }

    /**
     * Each field gets the host context when the host implements that interface and the static
     * default otherwise, so all five are non-null once this has run.
     */
    private void attachListeners(Context context) {
        if (context instanceof OnLiveErrorListener) {
            liveErrorListener = (OnLiveErrorListener) context;
        } else {
            liveErrorListener = defaultLiveErrorListener;
        }
        if (context instanceof OnCloseClickListener) {
            closeClickListener = (OnCloseClickListener) context;
        } else {
            closeClickListener = defaultCloseClickListener;
        }
        if (context instanceof LiveEventListener) {
            liveEventListener = (LiveEventListener) context;
        } else {
            liveEventListener = defaultLiveEventListener;
        }
        if (context instanceof OnShareClickListener) {
            shareClickListener = (OnShareClickListener) context;
        } else {
            shareClickListener = defaultShareClickListener;
        }
        if (context instanceof OnProductListIconClickListener) {
            productListIconClickListener = (OnProductListIconClickListener) context;
        } else {
            productListIconClickListener = defaultProductListIconClickListener;
        }

    }

    private void clearListeners() {
        liveErrorListener = null;
        closeClickListener = null;
        liveEventListener = null;
        shareClickListener = null;
        productListIconClickListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onCreate");
        super.onCreate(savedInstanceState);
        // The keys match the ones LiveFragmentFactory.Builder.build writes, so fragments built
        // there always reach this branch.
        if (getArguments() != null) {
            rootId = getArguments().getInt("ARG_ROOT_ID");
            liveRoomInfo = LiveRoomInfo.fromJson(getArguments().getString("ARG_LIVE_ROOM_INFO"));
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onAttach");
        super.onAttach(context);
        attachListeners(context);
    }

    @Override
    public void onDetach() {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onDetach");
        super.onDetach();
        // Runs after super; until the next onAttach, every listener field is null.
        clearListeners();
    }

    @Override
    public void onPause() {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onStop");
        super.onStop();
        stopped = true;
    }

    @Override
    public void onStart() {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        stopped = false;
    }

    @Override
    public void onDestroyView() {
        Log.d("BaseLiveFragment", getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();
    }

    public interface OnShareClickListener {
        void onShareClicked(View v);
    }

    public interface OnProductListIconClickListener {
        void onProductListIconClicked(View v);
    }


    public interface LiveEventListener {
    }

    public interface OnCloseClickListener {
        void onCloseClicked(View v);
    }

    public interface OnLiveErrorListener {
        void onLiveError(LiveError error);
    }

    /**
     * Error kinds, each carrying a string resource id in the private id field.
     */
    public enum LiveError {
        NO_NETWORK(R.string.daltarex_no_network),
        NOT_LOGGED_IN(R.string.daltarex_error_not_logeed_in),
        UNABLE_TO_PULL_DATA(R.string.daltarex_caster_leave);
        private final int id;

        LiveError(int id) {
            this.id = id;
        }
    }
}
