/*
 * Adds a promote register view to a pageable list page: setPromoteVisible shows or hides the
 * container and initializes the view with the stored title, description and flag, and showPage
 * then loads a campaign while the view is showing.
 */
package com.torletro.beautycircle.controller.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.PromoteRegisterView;

/**
 * A fragment extended from PageableListViewFragment to support promote register
 */
public abstract class PromoteRegisterFragment extends PageableListViewFragment {
    /**
     * Static, so one flag is shared by every instance of every subclass; a call on one page
     * changes what showPage does on all of them.
     */
    public static boolean promoteVisible = false;
    protected boolean promoteFlag = false;
    protected View promoteFooter = null;
    protected RelativeLayout promoteContainer;
    protected String promoteTitle;
    protected String promoteDescription;
    protected PromoteRegisterView promoteView;

    public PromoteRegisterFragment() {

    }

    protected void setPromoteVisible(boolean isVisible)
    {
        final FragmentActivity act = getActivity();
        // The static flag is updated even when the container or activity is missing and nothing on
        // screen changes.
        promoteVisible = isVisible;
        if (promoteContainer != null && act != null) {
            if (isVisible) {
                // The view is looked up again on each show, so promoteTitle, promoteDescription
                // and promoteFlag must be set before this call to reach init.
                promoteView = (PromoteRegisterView) promoteContainer.findViewById(R.id.bc_promote_register_view);
                if (promoteView != null) {
                    promoteView.init(act, promoteTitle, promoteDescription,promoteFlag);
                }
                promoteContainer.setVisibility(View.VISIBLE);
            }
            else {
                promoteContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the page and loads the campaign while the promote view is visible
     */
    @Override
    public void showPage(int page) {
        super.showPage(page);
        // Loads only after a visible call has found the view; promoteView keeps its last value
        // after hiding, but the static flag then blocks the load.
        if(promoteView != null && promoteVisible) {
            promoteView.loadCampaign();
        }
    }
}
