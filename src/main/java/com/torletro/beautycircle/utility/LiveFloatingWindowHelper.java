/*
 * Keeps static state for a floating live-stream window (room info, an active flag and an
 * interactive-or-replay flag) and builds a draggable panel from it. openInteractive or openReplay
 * fill the state, close clears it, and attachPanel reads it to create an audience fragment and
 * wire it into the activity's panel. The fragment's floating UI mode and the top margins are
 * applied only after the panel's first layout with a non-zero height.
 */
package com.torletro.beautycircle.utility;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.BaseWebShopActivity;
import com.torletro.beautycircle.controller.fragment.DraggableBottomFragment;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.pf.common.PfCommon;
import com.pf.common.utility.DisplayUtils;

import ycl.daltarex.pages.live.LiveRoomInfo;
import daltarex.pages.live.fragment.AudienceFragment;
import daltarex.pages.live.fragment.LiveFragmentFactory;

public class LiveFloatingWindowHelper {


    /**
     * These fields are shared by every caller and keep their values until close or the setters
     * change them.
     */
    private static LiveRoomInfo roomInfo;
    private static boolean active;
    private static boolean interactive; // false -> replay

    public static void openInteractive(LiveRoomInfo info) {
        setActive(true);
        setRoomInfo(info);
        setInteractive(true);
    }

    public static void openReplay(LiveRoomInfo info) {
        setActive(true);
        setRoomInfo(info);
        setInteractive(false);
    }

    /**
     * Clearing both the room info and the active flag makes any later attachPanel call return
     * early.
     */
    public static void close() {
        setActive(false);
        setRoomInfo(null);
        setInteractive(false);
    }

    private static void setActive(boolean active) {
        LiveFloatingWindowHelper.active = active;
    }

    private static void setInteractive(boolean interactive) {
        LiveFloatingWindowHelper.interactive = interactive;
    }

    /**
     * Public, so the room can be swapped without changing the active or interactive flags; passing
     * null disables attachPanel.
     */
    public static void setRoomInfo(LiveRoomInfo roomInfo) {
        LiveFloatingWindowHelper.roomInfo = roomInfo;
    }

    private static LiveRoomInfo getRoomInfo() {
        return roomInfo;
    }

    private static boolean isActive() {
        return active;
    }

    private static boolean isInteractive() {
        return interactive;
    }

    /**
     * Does nothing unless room info is set, the helper is active and the activity has a view with
     * the panel id.
     */
    public static void attachPanel(final FragmentActivity activity) throws Resources.NotFoundException {
        final LiveRoomInfo info = getRoomInfo();
        final DraggableLivePanel panel = (DraggableLivePanel) activity.findViewById(R.id.draggable_panel_container);
        if (info == null || !isActive() || panel == null)
            return;

        // A confirmed single tap calls handleBackPressed only on a BaseWebShopActivity. onDown
        // returns true so the detector keeps receiving the rest of the gesture; otherwise taps
        // would not be confirmed.
        GestureDetector detector = new GestureDetector(PfCommon.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (activity instanceof BaseWebShopActivity)
                    ((BaseWebShopActivity) activity).handleBackPressed();
                return true;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        // The interactive flag picks the fragment type: true gives LIVE_INTERACTIVE, and false
        // (the value after openReplay) gives REPLAY.
        final AudienceFragment fragment = LiveFragmentFactory.create(
                isInteractive() ?
                        LiveFragmentFactory.AudienceType.LIVE_INTERACTIVE :
                        LiveFragmentFactory.AudienceType.REPLAY)
                .setRootId(R.id.draggable_panel_container).setLiveRoomInfo(info).build();

        panel.setFragmentManager(activity.getSupportFragmentManager());
        panel.setTopFragment(fragment);
        Rect rectgle = new Rect();
        // The top view height is set to the window's visible frame height, the area not covered by
        // system decorations such as the status bar.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
        panel.setTopViewHeight(rectgle.height());
        panel.setBottomFragment(new DraggableBottomFragment());
        panel.setGestureDetector(detector);
        panel.inflateLiveView();
        panel.setTopFragmentResize(true);

        panel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can run before the panel has a size, so work waits for a non-zero height.
                // The listener is then removed so the mode and margins are set only once.
                if (panel.getHeight() != 0) {
                    panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Switch the audience fragment UI to floating-window mode.
                    fragment.setUiMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);

                    // Apply the top view margins once the panel has been laid out.
                    panel.setTopViewMargins(DisplayUtils.getDimensionPixelSize(R.dimen.t12dp), DisplayUtils.getDimensionPixelSize(R.dimen.t12dp));
                }
            }
        });
    }
}
