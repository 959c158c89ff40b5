/*
 * Hosts the gift panel as a pager of GiftPanelFragment pages and shows the viewer's balance. Once
 * the activity exists, it loads the full gift list from GiftCache, splits the ids into pages of
 * eight, and gives each page the live id from the room info in its arguments. It reloads the
 * balance on resume and whenever it becomes visible, and retries gift loading on visibility while
 * no pages are built. It also reports whether the pager is being scrolled and whether any page has
 * a gift selected.
 */
package daltarex.pages.live.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

import daltarex.R;
import ycl.daltarex.model.Gift;
import ycl.daltarex.pages.live.LiveRoomInfo;
import ycl.daltarex.store.GiftCache;

public class GiftPanelPagerFragment extends AudienceAwareFragment {

    private View earnMoreView;
    private View sendButton;
    private LiveRoomInfo roomInfo;
    private FragmentActivity activity;
    private View rootView;
    private PanelPagerAdapter pagerAdapter;
    private ViewPager pager;
    private boolean interacting;
    private View pointCountContainer;
    private TextView diamondCountText;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.daltarex_fragment_gift_panel, container, false);
        pager = (ViewPager) view.findViewById(R.id.gift_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging and settling both count as interacting; only the idle state clears the
                // flag.
                interacting = state != ViewPager.SCROLL_STATE_IDLE;
            }
        });

        // consumes clicks so they don't reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing.
            }
        });

        // Tapping the balance opens the earn-points screen.
        pointCountContainer = view.findViewById(R.id.point_count_container);
        pointCountContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audienceListener.openEarnPoints();
            }
        });

        rootView = view;
        return view;
    }

    /**
     * True while the user moves between the gift pages, so the panel is not hidden from under them.
     */
    public boolean isInteracting() {
        return interacting;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The room info supplies the live id that populatePages puts into every page's
            // arguments.
            roomInfo = LiveRoomInfo.fromJson(getArguments().getString("ARG_LIVE_ROOM_INFO"));
        }
        earnMoreView = rootView.findViewById(R.id.gift_bottombar_earn_more);
        if (earnMoreView != null) {
            earnMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    audienceListener.openEarnPoints();
                }
            });
        }
        sendButton = rootView.findViewById(R.id.send_btn);

        // This is the first load attempt; setUserVisibleHint retries later only while no pager
        // adapter exists.
        loadGiftItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDiamondCount();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshDiamondCount();
            // The visibility hint can arrive before the view and activity are set, so loading
            // waits until both exist.
            if (pagerAdapter == null && activity != null && rootView != null) {
                loadGiftItems();
            }
        }
    }

    private void loadGiftItems() {
        if (rootView.findViewById(R.id.waitingCircle) != null) {
            rootView.findViewById(R.id.waitingCircle).setVisibility(View.VISIBLE);
        }
        // The spinner is shown while the gift list loads and hidden once pages are built. On
        // failure it is hidden and loading is tried again when the panel next becomes visible.
        final ListenableFuture<List<Gift.GiftItem>> future = GiftCache.getInstance().getGifts();
        FutureUtils.attach(future, new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                populateFromGifts((List<Gift.GiftItem>) result);
            }

            public void populateFromGifts(final List<Gift.GiftItem> giftItems) {
                // The ids keep the cache's order, which becomes the order across pages.
                List<Long> giftIds = new ArrayList<>();
                for (Gift.GiftItem giftItem : giftItems) {
                    giftIds.add(giftItem.id);
                }
                populatePages(giftIds);

                if (rootView.findViewById(R.id.waitingCircle) != null) {
                    rootView.findViewById(R.id.waitingCircle).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("GiftPanel", "", t);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View waitingCircle = rootView.findViewById(R.id.waitingCircle);
                            if (waitingCircle != null) {
                                waitingCircle.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Future callbacks may run off the main thread, so pages are built inside runOnUiThread.
     * Nothing happens if the activity is gone or this fragment is no longer added.
     */
    private void populatePages(final List<Long> giftIds) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                List<GiftPanelFragment> fragments = new ArrayList<>();
                // Pages hold eight ids each and the last one takes the rest: 19 ids give
                // ceil(2.375) = 3 pages covering 0–8, 8–16 and 16–19. An empty list gives no
                // pages.
                for (int i = 0; i < Math.ceil(giftIds.size() / 8.0); i++) {
                    int end = ((i + 1) * 8) > giftIds.size() ? giftIds.size() : (i + 1) * 8;
                    List<Long> ids = giftIds.subList(i * 8, end);
                    GiftPanelFragment fragment = new GiftPanelFragment();
                    Bundle bundle = new Bundle();
                    // The page ids are copied into a long array, the form GiftPanelFragment reads
                    // back from its arguments.
                    bundle.putLongArray("GiftPanelGIFT_ITEM_ID_LIST", Longs.toArray(ids));
                    bundle.putLong("GiftPanelLIVE_ID", roomInfo.live.liveId);
                    fragment.setArguments(bundle);
                    fragments.add(fragment);
                }
                // The pages are nested inside this fragment, so they go through the child fragment
                // manager.
                pagerAdapter = new PanelPagerAdapter(getChildFragmentManager(), fragments);
                pager.setAdapter(pagerAdapter);
            }
        });
    }

    /**
     * A failed balance lookup is shown as 0, so the send button stays visible.
     */
    public void refreshDiamondCount() {
        final ListenableFuture<Long> diamondCountFuture = audienceListener.getDiamondCount();
        FutureUtils.attach(diamondCountFuture, new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                handleDiamondCount((Long) result);
            }

            public void handleDiamondCount(final Long diamondCount) {
                showDiamondCount(diamondCount);
            }

            @Override
            public void onFailure(Throwable t) {
                showDiamondCount(0L);
            }
        });
    }

    /**
     * A negative balance shows the earn-more view and hides the send button; zero or more does the
     * reverse.
     */
    private void showDiamondCount(final long diamondCount) {
        diamondCountText = (TextView) rootView.findViewById(R.id.diamond_count);
        diamondCountText.setText(String.valueOf(diamondCount));
        if (earnMoreView != null) {
            earnMoreView.setVisibility(diamondCount < 0 ? View.VISIBLE : View.GONE);
        }
        if (sendButton != null) {
            sendButton.setVisibility(diamondCount < 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Checks only the pages built by populatePages; before that it returns false.
     */
    boolean hasPendingGifts() {
        if (pagerAdapter != null && pagerAdapter.fragments != null) {
            for (GiftPanelFragment fragment : pagerAdapter.fragments) {
                if (fragment.hasPendingGift()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands back the same fragment instances it was given, in list order, so position n is page n
     * of the gift list.
     */
    private static class PanelPagerAdapter extends FragmentStatePagerAdapter {

        private List<GiftPanelFragment> fragments;

        public PanelPagerAdapter(final FragmentManager fm, List<GiftPanelFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
