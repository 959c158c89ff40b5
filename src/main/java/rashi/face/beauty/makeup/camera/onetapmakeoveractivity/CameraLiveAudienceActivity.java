/*
 * Shows a live stream to a viewer and, in floating mode, places a LiveCameraPage camera preview
 * under it with a shopping cart and a checkout button. onEnterFloatingMode hands the intent to
 * handleNewIntent, which reads its extras to pick one of three layouts: camera plus cart, a docked
 * mini panel, or a hidden panel. restoreLivePanel undoes that layout. The cart widget is created
 * lazily in hasLiveInfo and shared by the camera page, the purchase dialog and the badge updates.
 * The lifecycle callbacks drive the camera page in step with the activity and set or clear the
 * paused page in Globals.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.LiveAudienceActivity;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.store.CheckoutResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimations;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.BundleRestorable;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCameraPage;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.ProductsBottomBarFragment;

import ycl.daltarex.pages.live.LiveRoomListener;
import daltarex.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements BundleRestorable, LiveRoomListener {
    private LiveCameraPage cameraController;
    private ShoppingCartWidget shoppingCartWidget;
    private View purchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private TextView cartIndicator;
    private View backButton;
    private ProductsBottomBarFragment purchaseDialog;
    protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Runs when the live panel's minimize animation ends. It readies the audience fragment and
     * re-enables the product button that isBeforeOrAfterSession disabled.
     */
    private DraggableLivePanel.AnimationCompleteCallback panelAnimationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (CameraLiveAudienceActivity.this.audienceFragment != null) {
                CameraLiveAudienceActivity.this.audienceFragment.onLiveReady();
                CameraLiveAudienceActivity.this.audienceFragment.enableProductButton();
            }
            if (CameraLiveAudienceActivity.this.livePanel != null) {
                // Clearing the callback stops a later animation from running this block again.
                // isBeforeOrAfterSession attaches it again each time it is called.
                CameraLiveAudienceActivity.this.livePanel.setAnimationCompleteCallback((DraggableLivePanel.AnimationCompleteCallback) null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate((Bundle) null);
        CameraLiveAudienceActivity activity = this;
        // A tap on the top bar closes the purchase container if it is open.
        findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.cameraTopBarContainer)
                .setOnClickListener(view -> activity.onPurchaseContainerClick(view));
        this.purchaseContainer = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.product_purchase_container);
        this.checkoutButton = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.live_cam_checkout_btn);
        this.cameraPanelContainer = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.cameraPanelContainer);
        this.cartIndicator = (TextView) findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.live_cam_checkout_cart_indicator);
        // The camera page is built over camera_layout during creation. Every lifecycle method
        // below calls cameraController without a null check, so this setup must stay in onCreate.
        this.cameraController = new LiveCameraPage(this, findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.camera_layout));
        this.cameraController.initCamera();
        this.backButton = findViewById(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.backButton);
        this.backButton.setVisibility(View.VISIBLE);
        // The back button goes through handleBackPressed, so a tap closes an open purchase
        // container before the superclass handles back.
        this.backButton.setOnClickListener(view -> activity.onBackClick(view));
    }

    private void onPurchaseContainerClick(View v) {
        ViewAnimations.slideOutView(this.purchaseContainer);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    /**
     * Sets up the cart for camera mode, and does nothing unless both checkout views were found.
     * The first call only creates the widget, with onCheckoutClick as its click action, and hands
     * it to the camera page. Each later call re-subscribes the existing widget to cart changes,
     * which restoreLivePanel unsubscribes.
     */
    private void hasLiveInfo() {
        if (this.checkoutButton != null && this.cartIndicator != null) {
            if (this.shoppingCartWidget == null) {
                CameraLiveAudienceActivity activity = this;
                this.shoppingCartWidget = ViewAnimations.createShoppingCartWidget(this, this.checkoutButton, this.cartIndicator, view -> activity.onCheckoutClick(view));
                this.cameraController.setCartWidget(this.shoppingCartWidget);
                return;
            }
            this.shoppingCartWidget.subscribeCartChanges();
        }
    }

    private void onCheckoutClick(View v) {
        // Starts checkout for the current cart with the account token. shoppingCartWidget cannot
        // be null here, because this listener is only attached when hasLiveInfo creates the
        // widget.
        FutureUtils.attach(checkout(this.shoppingCartWidget.getCartId(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                // The untyped callback receives an Object, so the result is cast to
                // CheckoutResponse before it is used.
                openCheckoutUrl((CheckoutResponse) result);
            }

            public void openCheckoutUrl(CheckoutResponse result) {
                // The checkout page is opened through the player callback at the targetUrl the
                // response carries.
                CameraLiveAudienceActivity.this.playerCallback.openUrl(result.targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed checkout is only logged, and the view state is left unchanged.
                Log.d("CameraLiveAudienceActivity", "", t);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.d("CameraLiveAudienceActivity", "onStart");
        super.onStart();
        // The preview is paused here and resumed in onResume, which follows onStart.
        this.cameraController.pause();
    }

    @Override
    protected void onResume() {
        Log.d("CameraLiveAudienceActivity", "onResume");
        super.onResume();
        this.cameraController.resume();
        // Clearing the paused page and setting the image path mark the camera view as active.
        // onPause sets the same "cameraView" marker back as paused.
        Globals.getInstance().setPausedPage(null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause() {
        Log.d("CameraLiveAudienceActivity", "onPause");
        // The camera is stopped before super.onPause, the mirror of onResume, where it resumes
        // after super.
        this.cameraController.stop();
        Globals.getInstance().setPausedPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("CameraLiveAudienceActivity", "onStop");
        // onStop detaches the camera page and onDestroy destroys it, each before the superclass
        // step.
        this.cameraController.detach();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("CameraLiveAudienceActivity", "onDestroy");
        this.cameraController.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes finish happen with no transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Enters camera mode. It hides the background, mirrors the audience fragment, ends its loading
     * state and passes the intent to the camera page. It then lays out the panels from the
     * intent's extras and hides the player view.
     */
    @Override
    public void onEnterFloatingMode(Intent intent) {
        this.backgroundView.setVisibility(View.GONE);
        this.audienceFragment.setMirrored(true);
        this.audienceFragment.onLoadingChanged(false);
        this.cameraController.handleIntent(intent);
        handleNewIntent(intent);
        // The player view is hidden only when the fragment and its view both exist.
        if (!(getPlayerFragment() == null || getPlayerFragment().getView() == null)) {
            getPlayerFragment().getView().setVisibility(View.GONE);
        }
    }

    /**
     * Undoes onEnterFloatingMode. It stops cart updates, un-mirrors the fragment, hides the
     * camera, shows the player and hides the badge. It then either minimizes the panel or shows it
     * in full.
     */
    @Override
    public void restoreLivePanel() {
        if (this.shoppingCartWidget != null) {
            this.shoppingCartWidget.unsubscribeCartChanges();
        }
        this.audienceFragment.setMirrored(false);
        this.cameraController.hideCamera();
        if (!(getPlayerFragment() == null || getPlayerFragment().getView() == null)) {
            getPlayerFragment().getView().setVisibility(View.VISIBLE);
        }
        ViewAnimations.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        // isPanelMinimized comes from the intent read in handleNewIntent. When it is set, the
        // panel animates down through isBeforeOrAfterSession instead of simply reappearing.
        if (this.isPanelMinimized) {
            isBeforeOrAfterSession();
        } else {
            this.livePanel.setVisibility(View.VISIBLE);
        }
        this.cameraPanelContainer.setVisibility(View.VISIBLE);
        // Detaching the widget from the dialog and dropping the reference make restoreState build
        // a new dialog next time.
        if (this.purchaseDialog != null) {
            this.purchaseDialog.setShoppingCartWidget((ShoppingCartWidget) null);
            this.purchaseDialog = null;
        }
    }

    /**
     * Copies five intent extras into state, each false when absent, and then picks the layout.
     * With SponsoredMode set, the cart is prepared and the panel is positioned according to
     * extra_enable_pip. Otherwise the panel docks as a floating window when LIVE_IS_BRAD_LIVE or
     * needsRestore is set, or is hidden when neither is. The camera panel container is hidden in
     * both of those cases.
     */
    private void handleNewIntent(Intent intent) {
        boolean z = false;
        this.pendingCameraShow = intent.getBooleanExtra("SponsoredMode", false);
        this.cameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        this.isPanelMinimized = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean shoppingCartEnabled = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean pipEnabled = intent.getBooleanExtra("extra_enable_pip", false);
        if (this.pendingCameraShow) {
            this.needsRestore = true;
            hasLiveInfo();
            ViewAnimations.updatePanelPosition(this.livePanel, pipEnabled);
        } else {
            if (this.isPanelMinimized || this.needsRestore) {
                this.audienceFragment.setUiMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Dock the scaled-down live panel near the bottom-right corner, clear of the back button's height
                int leftMargin = this.livePanel.getWidth();
                int topMargin = this.livePanel.getHeight();
                int dX = (int) (((float) this.livePanel.getWidth()) * this.livePanel.getXScaleRatio());
                int dY = (int) (((float) this.livePanel.getHeight()) * this.livePanel.getYScaleRatio());
                int leftMargin2 = (leftMargin - dX) - DisplayUtils.getDimensionPixelSize(rashi.face.beauty.makeup.camera.onetapmakeover.R.dimen.t12dp);
                int topMargin2 = (topMargin - dY) - DisplayUtils.getDimensionPixelSize(rashi.face.beauty.makeup.camera.onetapmakeover.R.dimen.t12dp);
                int toolbarHeight = this.backButton.getHeight();
                // Example: a 1000x1600 panel with scale ratios of 0.3 gives dX 300 and dY 480. If
                // t12dp is 36 px, the margins are 1000-300-36 = 664 and 1600-480-36 = 1084. A 120
                // px back button then reduces the top margin to 964.
                this.livePanel.setTopViewMargins(leftMargin2, topMargin2 - toolbarHeight);
            } else {
                this.livePanel.setVisibility(View.GONE);
            }
            this.cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when the intent both enables the cart and sets SponsoredMode. Every
        // other combination hides it.
        if (shoppingCartEnabled && this.pendingCameraShow) {
            z = true;
        }
        ViewAnimations.updateCartBadge(z, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // The dialog is created once in the purchase container and reused on later restores until
        // restoreLivePanel clears it.
        if (this.purchaseDialog == null) {
            this.purchaseDialog = ViewAnimations.showCartDialog(this, rashi.face.beauty.makeup.camera.onetapmakeover.R.id.product_purchase_container, this.shoppingCartWidget, savedInstanceState);
        }
        ViewAnimations.slideInView(this, this.purchaseContainer);
    }

    @Override
    protected boolean handleBackPressed() {
        // When slideOutView returns true, the press is consumed here and goes no further.
        if (ViewAnimations.slideOutView(this.purchaseContainer)) {
            return true;
        }
        // Otherwise the badge is hidden before the superclass handles back.
        ViewAnimations.updateCartBadge(false, this.shoppingCartWidget, this.cartIndicator, this.checkoutButton);
        return super.handleBackPressed();
    }

    /**
     * Does nothing without a live panel. The product button stays disabled until
     * panelAnimationCallback runs at the end of the minimize animation.
     */
    private void isBeforeOrAfterSession() {
        if (this.livePanel == null) {
            return;
        }
        if (this.audienceFragment != null) {
            // The fragment goes back to its room UI mode, leaving the LIVE_FLOATING_WINDOW mode
            // that handleNewIntent set.
            this.audienceFragment.setUiMode(this.audienceFragment.getRoomUiMode());
            this.audienceFragment.disableProductButton();
        }
        // The callback is attached before minimize starts, so it is in place when the animation
        // completes.
        this.livePanel.setAnimationCompleteCallback(this.panelAnimationCallback);
        this.livePanel.minimize();
    }

    @Override
    protected int getLayoutResId() {
        return rashi.face.beauty.makeup.camera.onetapmakeover.R.layout.activity_camera_live_audience;
    }
}
