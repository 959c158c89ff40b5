/*
 * View helpers. They show or hide a draggable panel and set its top-view margins from its size and
 * scale ratios, build a shopping cart widget with a throttled click, refresh a cart badge, put a
 * products bottom bar fragment into a container, and slide views in and out with bottom slide
 * animations.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.pf.common.PfCommon;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ProductsBottomBarFragment;

public class ViewAnimations
{
    public static void updatePanelPosition(DraggableLivePanel mPanelForWebView, boolean show)
    {
        if (show){
            mPanelForWebView.setVisibility(View.VISIBLE);
            float xScaleRatio = mPanelForWebView.getXScaleRatio();
            float yScaleRatio = mPanelForWebView.getYScaleRatio();
            // Example: a width of 1000 px with an x scale ratio of 0.3 gives x = 300. If t15dp is
            // 45 px, the first margin is 1000 - 45 - 300 = 655. The (int) casts truncate the
            // scaled sizes.
            float x = mPanelForWebView.getWidth() * xScaleRatio;
            float y = mPanelForWebView.getHeight() * yScaleRatio;
            int margin_15 = DisplayUtils.getDimensionPixelSize(R.dimen.t15dp);
            int margin_65 = DisplayUtils.getDimensionPixelSize(R.dimen.t65dp);

            mPanelForWebView.setTopViewMargins(mPanelForWebView.getWidth() - margin_15 - (int)x, mPanelForWebView.getHeight() - margin_65 -(int)y);
        }else{
            mPanelForWebView.setVisibility(View.GONE);

        }
    }

    public static ShoppingCartWidget createShoppingCartWidget(Activity host, View targetView,
                                                              TextView badgeTextView,
                                                              View.OnClickListener goToCartClickListener){
        ShoppingCartWidget shoppingCartWidget;
        // Each widget gets its own throttler, so throttle state is not shared between widgets.
        // Clicks use a 600 ms window.
        ClickThrottler clickThrottler = new ClickThrottler();
        shoppingCartWidget = new ShoppingCartWidget.Builder(host, targetView).
                setCountView(badgeTextView).
                setClickListener(clickThrottler.throttleClick(600L, TimeUnit.MILLISECONDS,
                        goToCartClickListener)).
                setSourceType(ShoppingCartWidget.SourceType.UNDEFINE).build();
        return shoppingCartWidget;
    }

    public static void updateCartBadge(boolean visible, ShoppingCartWidget shoppingCartWidget, TextView cartBadge, View cartContainer){
        try {
            // The badge shows the cart snapshot's id and is visible only when visible is true and
            // that id is above 0.
            cartBadge.setText(String.valueOf(shoppingCartWidget.getCartStore().getCartSnapshot().getId()));
            cartBadge.setVisibility((visible && shoppingCartWidget.getCartStore().getCartSnapshot().getId() > 0) ? View.VISIBLE : View.GONE);
        }catch (Exception e){
            // Any exception while reading the cart store or snapshot hides the badge, and the
            // container is still updated below.
            cartBadge.setVisibility(View.GONE);
        }
        // The container follows the visible flag regardless of the badge.
        cartContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static ProductsBottomBarFragment showCartDialog(Activity host, int targetRes, ShoppingCartWidget shoppingCartWidget, Bundle bundle){
        ProductsBottomBarFragment fragment = new ProductsBottomBarFragment();
        fragment.setShoppingCartWidget(shoppingCartWidget);
        fragment.setArguments(bundle);
        // host must be a FragmentActivity; any other Activity throws ClassCastException here.
        FragmentActivity activity = (FragmentActivity) host;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets this run after the activity state is saved, but the change
        // may then be lost on restore. The commit is applied asynchronously, so the returned
        // fragment may not be attached yet.
        transaction.replace(targetRes, fragment).commitAllowingStateLoss();
        return fragment;
    }

    public static void slideInView(Activity host, View targetView){
        final Animation ani = AnimationUtils.loadAnimation(
                PfCommon.getContext(), R.anim.slide_in_bottom);
        // The animation is loaded first, but the view is shown and animated only when the activity
        // passes its hang-up filter.
        if(HangupFilters.forActivity(host).pass()) {
            targetView.setVisibility(View.VISIBLE);
            targetView.startAnimation(ani);
        }
    }

    public static boolean slideOutView(final View targetView){
        // Runs for a visible view or a null one. For null it loads the animation, starts nothing
        // and still returns true; an INVISIBLE or GONE view is left alone and false is returned.
        if (targetView == null || targetView.getVisibility() == View.VISIBLE){
            final Animation ani =  AnimationUtils.loadAnimation(
                    PfCommon.getContext(), R.anim.slide_out_bottom);
            ani.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (targetView != null) {
                        // Hiding waits for the animation to end, so the view stays visible while
                        // it slides out.
                        targetView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (targetView != null) {
                targetView.startAnimation(ani);
            }

            return true;
        }else{
            return false;
        }
    }
}
