/*
 * Hosts the coin purchase screen. It inflates the layout, sets the swipe-refresh colours but
 * disables the gesture, and adds the create-post button and bottom bar through the base class. It
 * embeds a CoinFooterFragment built from this fragment's own arguments, and forwards activity
 * results to that footer before its own handling.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;

public class CoinFragment extends PageableListViewFragment {
    private View view;
    private CoinFooterFragment footerFragment;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.daltarex_fragment_coin, container, false);

        swipeRefresh = view.findViewById(R.id.live_point_swipe_refresh_layout);
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            // Pull-to-refresh stays off; only the indicator colours are configured.
            swipeRefresh.setEnabled(false);
        }

        setupCreatePostButton(view, true, false, false);

        setupFooter();

        attachBottomBar();

        return view;
    }

    private void setupFooter() {
        footerFragment = new CoinFooterFragment();
        // Sharing the same arguments passes the "source" value to the footer's buy logging.
        footerFragment.setArguments(getArguments());
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // Replace drops any fragment already in the container; with no fragment manager the
            // footer is simply not attached.
            fm.beginTransaction().replace(R.id.live_coin_footer_container, footerFragment).commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The footer sees the result first, then the base class; footerFragment is set in
        // onCreateView, so this assumes the view was created.
        footerFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
