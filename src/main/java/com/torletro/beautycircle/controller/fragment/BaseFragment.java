package com.torletro.beautycircle.controller.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.pf.common.utility.Log;

import ui.dialogs.AlertDialog;

/**
 * Base fragment handling common infrastructure such as the bottom bar,
 * page show/hide and the network error dialog.
 */
public class BaseFragment extends Fragment {
    public boolean showsBottomBar = false;
    public boolean hasFooter = false;
    public boolean keepAlive = false;

    /**
     * True only while onResume() replays a pending page, so showPage() can tell a deferred show
     * from a direct one.
     */
    protected boolean inResume = false;
    public boolean pageShown = false;
    /**
     * Set by selectPage() before the fragment is resumed, and consumed by the next onResume().
     */
    private boolean pendingShow = false;
    /**
     * Page code from selectPage(); shown later on if the fragment is not resumed yet.
     */
    private int pendingPage;

    private boolean dialogShowing;

    /**
     * Called when the fragment is visible to the user and actively running.
     * Shows a pending page, if any.
     */
    public void onResume() {
        super.onResume();
        inResume = true;
        if (pendingShow) {
            // The flag is cleared before showPage(), so a selectPage() made from inside showPage()
            // is not overwritten.
            pendingShow = false;
            showPage(pendingPage);
        }
        inResume = false;
    }

    @Override
    public void onDestroyView() {
        // The bottom bar is detached before super.onDestroyView(), while the view still exists.
        detachBottomBar();
        super.onDestroyView();
    }

    /**
     * Attaches the bottom bar when hosted by a MainActivity
     */
    public void attachBottomBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            BottomBarFragment fragment = ((MainActivity) activity).getBottomBarFragment();
            if (fragment != null) {
                onBottomBarAttached(fragment);
            }
        }
    }

    /**
     * Detaches the bottom bar when hosted by a MainActivity
     */
    public void detachBottomBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            BottomBarFragment fragment = ((MainActivity) activity).getBottomBarFragment();
            if (fragment != null) {
                onBottomBarDetached(fragment);
            }
        }
    }

    /**
     * Selects a page; shows it now if resumed, otherwise on the next onResume()
     */
    public void selectPage(int pageCode) {
        // Stored even when the page is shown at once; hidePage() logs this value.
        pendingPage = pageCode;
        // When not resumed, the show is deferred. Repeated calls keep only the last page code; for
        // example, selectPage(1) then selectPage(4) shows only page 4 on resume.
        if (isResumed()) {
            showPage(pageCode);
        } else {
            pendingShow = true;
        }
    }

    /**
     * Shows this fragment's contents.
     * @param pageCode
     */
    public void showPage(int pageCode) {
        Log.d("[" + pageCode + "] " + getClass().getSimpleName());
        pageShown = true;
    }

    /**
     * Hides this fragment's contents.
     */
    public void hidePage() {
        Log.d("[" + pendingPage + "] " + getClass().getSimpleName());
        pageShown = false;
    }

    /**
     * Touch event from the host; returns whether it was handled
     */
    public boolean onTouch2(MotionEvent ev) { return false; }

    // Called when the bottom bar is attached
    public void onBottomBarAttached(BottomBarFragment bottomBarFragment) { }

    // Called when the bottom bar is detached
    public void onBottomBarDetached(BottomBarFragment bottomBarFragment) { }

    public void onDataReady() { }

    public boolean onBackPressed() { return false; }

    /**
     * Mark adapter's datasets is stale (need to refresh)
     */
    public void markAdapterStale() {
        // Only PageableListViewFragment has an adapter; other fragments are left unchanged.
        if (this instanceof PageableListViewFragment) {
            PageableListViewFragment frag = (PageableListViewFragment)this;
            PfPagingArrayAdapter adapter = frag.adapter;
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        }
    }

    /**
     * Dialog for network connection error when trying to showing data on Activity
     * @param needToLeave: when dialog button is clicked, need leaving
     */
    public void showNetworkErrorDialog(final boolean needToLeave) {
        // Only one network error dialog is shown at a time; the flag is cleared when its button is
        // clicked.
        if (!dialogShowing) {
            if (getActivity() != null) {
                dialogShowing = true;
                new AlertDialog.StyledBuilder(getActivity())
                        .useNoTitleStyle()
                        .setPositiveButton(needToLeave ? R.string.bc_dialog_button_leave : R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowing = false;
                                // Leaving goes through onBackPressed(), which does nothing here
                                // unless a subclass overrides it.
                                if (needToLeave)
                                    onBackPressed();
                            }
                        })
                        .setMessage(String.format(getResources().getString(R.string.bc_error_network_off)))
                        .show();
            }
        }
    }
}
