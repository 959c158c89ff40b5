/*
 * Hosts a post's audience fragment and live panel, and can switch into a camera mode that shows a
 * LiveCameraPage preview with a shopping cart beside a scaled-down panel. onEnterFloatingMode
 * passes the intent to the camera page and to applyIntentSettings, which picks the layout from the
 * extras. exitCameraMode reverses that layout. A gesture detector on the live panel turns a single
 * tap into closing the purchase container, leaving camera mode under landscape lock, or activating
 * playback. The cart widget is created lazily and shared by the camera page, the purchase dialog
 * and the badge.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.store.CheckoutResponse;
import com.pf.common.PfCommon;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimations;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BundleRestorable;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCameraPage;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ProductsBottomBarFragment;

import ycl.daltarex.pages.live.LiveRoomListener;
import daltarex.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements BundleRestorable, LiveRoomListener {
    private LiveCameraPage cameraController;
    private ShoppingCartWidget shoppingCartWidget;
    private ProductsBottomBarFragment purchaseDialog;
    private View purchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private TextView cartIndicator;
    private View backButton;
    /**
     * Built during field initialization with the context from PfCommon, before onCreate runs.
     * createAudienceFragment attaches it to the live panel.
     */
    private final GestureDetector gestureDetector = new GestureDetector(PfCommon.getContext(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap first closes an open purchase container, and acts on the live panel only when
            // slideOutView returns false.
            if (!ViewAnimations.slideOutView(CameraPostActivity.this.purchaseContainer)) {
                // Under landscape lock the tap collapses the panel, restores the room UI mode and
                // leaves camera mode. Otherwise it sets playback active.
                if (CameraPostActivity.this.audienceFragment.isLandscapeLocked()) {
                    CameraPostActivity.this.collapseToPanel();
                    CameraPostActivity.this.audienceFragment.setUiMode(CameraPostActivity.this.audienceFragment.getRoomUiMode());
                    CameraPostActivity.this.exitCameraMode();
                } else {
                    CameraPostActivity.this.setPlaybackActive(true);
                }
            }
            // Every confirmed single tap is reported as handled.
            return true;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector keep receiving the gesture, which it
            // needs before it can confirm a single tap.
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // The camera page is created before the views are looked up. The lifecycle methods use
        // cameraController without a null check.
        showLivePanel();
        CameraPostActivity activity = this;
        findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.cameraTopBarContainer)
                .setOnClickListener(view -> activity.onPurchaseContainerClick(view));
        this.purchaseContainer = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.product_purchase_container);
        this.cartIndicator = (TextView) findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.live_cam_checkout_cart_indicator);
        this.checkoutButton = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.cameraPanelContainer);
        this.backButton = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.backButton);
        this.backButton.setVisibility(View.VISIBLE);
        // The back button goes through handleBackPressed, so a tap closes an open purchase
        // container first.
        this.backButton.setOnClickListener(view -> activity.onBackClick(view));
    }

    private void onPurchaseContainerClick(View v) {
        ViewAnimations.slideOutView(this.purchaseContainer);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    /**
     * Builds the camera page over camera_layout and initializes it. It is called once, from
     * onCreate.
     */
    private void showLivePanel() {
        this.cameraController = new LiveCameraPage(this, findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.camera_layout));
        this.cameraController.initCamera();
    }

    @Override
    protected void createAudienceFragment() {
        super.createAudienceFragment();
        // The detector is attached after the superclass step, so taps on the live panel reach the
        // listener above.
        this.livePanel.setGestureDetector(this.gestureDetector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preview is paused here and resumed in onResume, which follows onStart.
        this.cameraController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.cameraController.resume();
        // Clearing the paused page marks the camera view as active. onPause sets the "cameraView"
        // marker back.
        Globals.getInstance().setPausedPage(null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause() {
        // The camera stops before super.onPause. Detach and destroy also run before their
        // superclass steps.
        this.cameraController.stop();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        this.cameraController.detach();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.cameraController.destroy();
        super.onDestroy();
    }

    @Override
    protected boolean handleBackPressed() {
        // When slideOutView returns true, the press only closes the purchase container. Otherwise
        // the badge is hidden and the superclass handles back.
        if (ViewAnimations.slideOutView(this.purchaseContainer)) {
            return true;
        }
        ViewAnimations.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        return super.handleBackPressed();
    }

    /**
     * Enters camera mode. It ends the loading state, mirrors the fragment, passes the intent to
     * the camera page, applies its extras and hides the player view if one is present.
     */
    @Override
    public void onEnterFloatingMode(Intent intent) {
        this.audienceFragment.onLoadingChanged(false);
        this.audienceFragment.setMirrored(true);
        this.cameraController.handleIntent(intent);
        applyIntentSettings(intent);
        if (!(getPlayerFragment() == null || getPlayerFragment().getView() == null)) {
            getPlayerFragment().getView().setVisibility(View.GONE);
        }
    }

    /**
     * Reads five intent extras, each false when absent. With SponsoredMode set, hideLivePanel
     * prepares the cart and the panel is positioned according to extra_enable_pip. Otherwise the
     * panel docks as a floating window when LIVE_IS_BRAD_LIVE is set, or is hidden when it is not.
     * The camera panel container is hidden in both of those cases.
     */
    private void applyIntentSettings(Intent intent) {
        boolean z = false;
        this.livePlaybackPaused = intent.getBooleanExtra("SponsoredMode", false);
        this.liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        this.resumeAfterPanelHide = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean shoppingCartEnabled = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean pipEnabled = intent.getBooleanExtra("extra_enable_pip", false);
        if (this.livePlaybackPaused) {
            hideLivePanel();
            ViewAnimations.updatePanelPosition(this.livePanel, pipEnabled);
        } else {
            if (this.resumeAfterPanelHide) {
                this.audienceFragment.setUiMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Dock the scaled-down live panel near the bottom-right corner, clear of the back button's height
                int leftMargin = this.livePanel.getWidth();
                int topMargin = this.livePanel.getHeight();
                int dX = (int) (((float) this.livePanel.getWidth()) * this.livePanel.getXScaleRatio());
                int dY = (int) (((float) this.livePanel.getHeight()) * this.livePanel.getYScaleRatio());
                int leftMargin2 = (leftMargin - dX) - DisplayUtils.getDimensionPixelSize(rashi.face.beauty.makeup.camera.onetapmakeover.R.dimen.t12dp);
                int topMargin2 = (topMargin - dY) - DisplayUtils.getDimensionPixelSize(rashi.face.beauty.makeup.camera.onetapmakeover.R.dimen.t12dp);
                int toolbarHeight = this.backButton.getHeight();
                // Example: a 900x1500 panel with scale ratios of 0.25 gives dX 225 and dY 375. If
                // t12dp is 30 px, the margins are 900-225-30 = 645 and 1500-375-30 = 1095. A 100
                // px back button then reduces the top margin to 995.
                this.livePanel.setTopViewMargins(leftMargin2, topMargin2 - toolbarHeight);
            } else {
                this.livePanel.setVisibility(View.GONE);
            }
            this.cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when both the cart extra and SponsoredMode are true.
        if (shoppingCartEnabled && this.livePlaybackPaused) {
            z = true;
        }
        ViewAnimations.updateCartBadge(z, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
    }

    /**
     * Does nothing without both checkout views. The first call creates the cart widget, with
     * onCheckoutClick as its action, and gives it to the camera page. Later calls only
     * re-subscribe it to cart changes, which exitCameraMode unsubscribes.
     */
    private void hideLivePanel() {
        if (this.checkoutButton != null && this.cartIndicator != null) {
            if (this.shoppingCartWidget == null) {
                CameraPostActivity activity = this;
                this.shoppingCartWidget = ViewAnimations.createShoppingCartWidget(this, this.checkoutButton, this.cartIndicator, view -> activity.onCheckoutClick(view));
                this.cameraController.setCartWidget(this.shoppingCartWidget);
                return;
            }
            this.shoppingCartWidget.subscribeCartChanges();
        }
    }

    private void onCheckoutClick(View v) {
        // shoppingCartWidget cannot be null here, because this listener is attached only when
        // hideLivePanel creates the widget. The untyped callback's result is cast to
        // CheckoutResponse.
        FutureUtils.attach(checkout(this.shoppingCartWidget.getCartId(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                openCheckoutUrl((CheckoutResponse) result);
            }

            public void openCheckoutUrl(CheckoutResponse result) {
                // The checkout page opens through the player callbacks at the returned targetUrl.
                // A failure is only logged.
                CameraPostActivity.this.playerCallbacks.openUrl(result.targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d("CameraPostActivity", "", t);
            }
        });
    }

    /**
     * Leaves camera mode by reversing applyIntentSettings. The panel collapses when
     * LIVE_IS_BRAD_LIVE was set and is shown in full otherwise. The purchase dialog is detached so
     * that restoreState builds a new one.
     */
    @Override
    public void exitCameraMode() {
        this.audienceFragment.onLoadingChanged(true);
        if (this.shoppingCartWidget != null) {
            this.shoppingCartWidget.unsubscribeCartChanges();
        }
        this.cameraController.hideCamera();
        if (!(getPlayerFragment() == null || getPlayerFragment().getView() == null)) {
            getPlayerFragment().getView().setVisibility(View.VISIBLE);
        }
        ViewAnimations.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        if (this.resumeAfterPanelHide) {
            collapseToPanel();
        } else {
            this.livePanel.setVisibility(View.VISIBLE);
        }
        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget((ShoppingCartWidget) null);
            this.purchaseDialog = null;
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // The dialog is created once in the purchase container and reused until exitCameraMode
        // clears it.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ViewAnimations.showCartDialog(this, rashi.face.beauty.makeup.camera.onetapmakeover.R.id.product_purchase_container, this.shoppingCartWidget, savedInstanceState);
        }
        ViewAnimations.slideInView(this, this.purchaseContainer);
    }

    @Override
    protected int getLayoutResId() {
        return rashi.face.beauty.makeup.camera.onetapmakeover.R.layout.activity_camera_post;
    }
}
