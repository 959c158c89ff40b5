/*
 * Drives a slide-up panel that lists eye shadow palettes in a two-column grid and reports which
 * palette the user picks. The Builder supplies the host, root view and two SKU units; the
 * constructor binds the close and more buttons, builds the adapter and grid, then collapses the
 * top area. show() and hide() slide the panel in and out, hide the editor's surrounding buttons
 * while it is open, and register a close listener on the editing activity only while the panel is
 * visible. loadCategory stores the returned future in refreshFuture, and onSkuChanged waits on
 * that future before selecting, so a palette change never touches a half-loaded list. Taps on
 * palette cells and reveal() both end in notifySelection, which passes the chosen palette or an
 * empty one to the selection listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.IterableConcat;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.BeautyMode;

import java.util.HashMap;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ViewAnimationUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.MoreMakeupActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

import w.BarrierView;

final class EyeShadowBrowserPanel
{
    private View.OnClickListener moreClickListener;
    private final EditViewActivity.EditHost host;
    /**
     * Holds each save-button view with the visibility it had when the panel opened;
     * captureVisibility fills it and restoreVisibility applies and empties it.
     */
    private final Map<View, Integer> viewVisibilityMap = new HashMap();
    private PaletteBrowserAdapter adapter;
    private SelectionListener selectionListener;
    /**
     * Null whenever no close callback is registered; unregisterLeaveHandler resets it to null in
     * every case.
     */
    private Integer pendingLeaveHandle;
    private VisibilityListener visibilityListener;
    /**
     * collapseTop sets this to true, the constructor calls collapseTop, and nothing in this class
     * sets it back to false.
     */
    private boolean topHidden;
    /**
     * Starts as a failed future, so an onSkuChanged call before the first loadCategory falls into
     * the empty onFailure and changes nothing.
     */
    private ListenableFuture<Boolean> refreshFuture = Futures.immediateFailedFuture(new IllegalStateException("Not yet refresh"));
    private final View panelView;
    private final View topSpaceView;
    private final View closeButton;
    private final View moreButton;
    private final View moreButtonContainer;
    private final View newIconView;
    private final RecyclerView browserRecycler;
    private final SkuUnit2 skuSource;
    private final SkuUnit paletteController;
    private final Drawable shineDrawable;
    private final Drawable colorDrawable;
    private final ViewChain bottomButtonGroup;
    private final ViewChain saveButtonGroup;

    private View getPanelView()
    {
        return this.panelView;
    }

    /**
     * Looks the id up only inside the panel's root view, and the result is cast to whatever view
     * type the caller assigns it to.
     */
    protected final <V extends View> V findChild(int viewId)
    {
        return this.getPanelView().findViewById(viewId);
    }

    private EyeShadowBrowserPanel(Builder builder)
    {
        this.host = builder.host;
        this.panelView = builder.rootView;
        this.skuSource = builder.skuSource;
        this.paletteController = builder.paletteController;
        // Consume all touches so they don't reach the views behind the panel
        this.panelView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent event)
            {
                return true;
            }
        });
        Resources resources = this.panelView.getResources();
        this.shineDrawable = resources.getDrawable(rashi.face.beauty.makeup.camera.onetapmakeover.R.drawable.colorbtn_eyeshadow_color_shine);
        this.colorDrawable = resources.getDrawable(rashi.face.beauty.makeup.camera.onetapmakeover.R.drawable.colorbtn_eyeshadow_color);
        this.topSpaceView = this.findChild(R.id.topSpace);
        this.closeButton = this.findChild(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.browserCloseButton);
        this.moreButton = this.findChild(rashi.face.beauty.makeup.camera.onetapmakeover.R.id.moreButton);
        this.moreButtonContainer = this.findChild(R.id.moreButtonContainer);
        this.newIconView = this.findChild(R.id.panel_beautify_template_new_icon);
        this.browserRecycler = (RecyclerView)this.findChild(R.id.browserRecyclerView);
        FragmentActivity activity = host.getActivity();
        // Built only when the activity passes the HangupFilters check; it joins the host
        // fragment's help and editing button areas with the activity's top toolbar and compare
        // panel. When the check fails it stays null, which is why show() and hide() test it before
        // use.
        this.bottomButtonGroup = HangupFilters.forActivity(activity).pass() ? ViewChain.fromIterable(IterableConcat.concat(ViewChain.withFragment(host, Integer.valueOf(R.id.helpToBcContainer), Integer.valueOf(R.id.editingButtonArea)), ViewChain.withActivity(activity, Integer.valueOf(R.id.topToolBar), Integer.valueOf(R.id.EditViewComparePanel)))) : null;
        this.saveButtonGroup = HangupFilters.forActivity(activity).pass() ? ViewChain.withActivity(activity, Integer.valueOf(R.id.saveCustomLookButton)) : null;
        // Order matters: setupPalette creates the adapter that setupLayoutManager needs, and
        // setupLayoutManager returns early if the adapter is still null.
        this.bindCloseButton();
        this.bindMoreButton();
        this.setupPalette();
        this.setupLayoutManager();
        // Runs after the views are found because it changes topSpaceView and moreButtonContainer.
        this.collapseTop();
    }

    private void bindCloseButton()
    {
        this.closeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Always reports the hide with animate true, while the activity close callback
                // passes topHidden instead.
                EyeShadowBrowserPanel.this.hide();
                dispatchHide(true);
            }
        });
    }

    private void bindMoreButton()
    {
        this.moreButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if(EyeShadowBrowserPanel.this.moreClickListener != null)
                    EyeShadowBrowserPanel.this.moreClickListener.onClick(view);

                // The new badge is cleared on every tap, whether or not a more-click listener is
                // set.
                EyeShadowBrowserPanel.this.newIconView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Also called from loadCategory, so each call replaces the adapter and its click listeners
     * with new ones.
     */
    private void setupPalette() {
        FragmentActivity activity = host.getActivity();
        if (!HangupFilters.forActivity(activity).pass()) {
            return;
        }
        adapter = new PaletteBrowserAdapter(activity, colorDrawable, shineDrawable, skuSource);
        // Selects only the tapped row, then reports it without animation; returning true marks the
        // click as handled.
        SelectableAdapter.Trigger trigger = (viewHolder) -> {
            adapter.selectSingle(viewHolder.getPosition());
            notifySelection(false);
            return true;
        };
        adapter.setClickListener(PaletteBrowserAdapter.ViewType.PALETTE_SINGLE_COLOR.ordinal(), trigger);
        adapter.setClickListener(PaletteBrowserAdapter.ViewType.PALETTE_MULTI_COLOR.ordinal(), trigger);
        // While skuSource says the panel is visible, the controller can lay a barrier over the
        // grid through the editing activity and later remove it.
        paletteController.bindTouchGate(adapter, new SkuUnit.TouchGate()
        {
            @Override
            public boolean isActive()
            {
                return EyeShadowBrowserPanel.this.skuSource.isPanelVisible();
            }

            @Override
            public void addListener(BarrierView.BarrierTouchListener listener)
            {
                EyeShadowBrowserPanel.this.host.getEditActivity().showBarrier(EyeShadowBrowserPanel.this.browserRecycler, listener);
            }

            @Override
            public void release()
            {
                EyeShadowBrowserPanel.this.host.getEditActivity().hideBarrier();
            }
        });
    }

    /**
     * Tap selections pass animate false, and reveal() passes true.
     */
    private void notifySelection(boolean animate) {
        if(this.selectionListener != null) {
            // When areAllSelected() is false, listeners get SkuUnit2.Palette.EMPTY instead of an
            // item.
            if(this.adapter.areAllSelected()) {
                PaletteBrowserAdapter.BrowserItem item = (PaletteBrowserAdapter.BrowserItem)this.adapter.getFirstSelectedItem();
                this.selectionListener.onSelected(item.getPalette(), animate);
            } else {
                this.selectionListener.onSelected(SkuUnit2.Palette.EMPTY, animate);
            }

        }
    }

    private void setupLayoutManager()
    {
        if(this.adapter == null)
            return;

        // The adapter's span size lookup decides how many of the two columns each item fills.
        GridLayoutManager manager = new GridLayoutManager(this.getPanelView().getContext(), 2);
        manager.setSpanSizeLookup(this.adapter.getSpanSizeLookup());
        manager.setSmoothScrollbarEnabled(true);
        this.browserRecycler.setLayoutManager(manager);
        this.browserRecycler.setAdapter(this.adapter);
    }

    void setVisibilityListener(VisibilityListener listener)
    {
        this.visibilityListener = listener;
    }

    private void dispatchShow(boolean animate)
    {
        if(this.visibilityListener != null)
            this.visibilityListener.onShown(animate);

    }

    private void dispatchHide(boolean animate)
    {
        if(this.visibilityListener != null)
            this.visibilityListener.onHidden(animate);

    }

    void setSelectionListener(SelectionListener listener)
    {
        this.selectionListener = listener;
    }

    void setMoreClickListener(View.OnClickListener listener)
    {
        this.moreClickListener = listener;
    }

    /**
     * Casting to LinearLayoutManager also works for the GridLayoutManager set in
     * setupLayoutManager, since it is a subclass. The list moves only when the item is off screen,
     * and then that item is placed at the top edge with offset 0.
     */
    private static void scrollIfNeeded(RecyclerView recyclerView, int position)
    {
        if(!RecyclerViewScrollUtils.isItemShown(recyclerView, position)) {
            LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(position, 0);
        }

    }

    private void scrollBrowserTo(int position)
    {
        scrollIfNeeded(this.browserRecycler, position);
    }

    /**
     * The selection waits until refreshFuture succeeds, whatever Boolean it holds. A palette whose
     * key is missing from the list gives index -1 and clears the selection. Nothing happens if the
     * load fails. The selection listener is not called from here.
     */
    void onSkuChanged(SkuUnit2.Palette palette)
    {
        FutureUtils.attach(this.refreshFuture, new DefaultFutureCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                int index = EyeShadowBrowserPanel.this.adapter.indexOfSku(palette.getPaletteKey());
                if(index > -1) {
                    EyeShadowBrowserPanel.this.adapter.selectSingle(index);
                    EyeShadowBrowserPanel.this.scrollBrowserTo(index);
                } else {
                    EyeShadowBrowserPanel.this.adapter.clearSelection();
                }

            }

            @Override
            public void onFailure(Throwable error)
            {
            }
        });
    }

    public void show()
    {
        // When the panel is already visible, the call continues only if collapseTop actually
        // changed the layout, and once topHidden is true that never happens.
        if(this.isShown() && !this.collapseTop())
            return;

        // Registering only on the hidden-to-visible step keeps a single close callback, because
        // registerCloseCallback replaces any earlier listener.
        if(!this.isShown())
            this.registerLeaveHandler();

        // Shows the new badge when the network manager reports new items for the eye shadow
        // category under the More Makeup badge type.
        boolean showNewIcon = NetworkManager2.getInstance().getNewBadgeState().hasNewItems(MoreMakeupActivity.BADGE_TYPE, CategoryType.getId(CategoryType.fromBeautyMode(BeautyMode.EYE_SHADOW)));
        this.newIconView.setVisibility(showNewIcon?View.VISIBLE:View.GONE);
        this.getPanelView().setVisibility(View.VISIBLE);
        if(this.bottomButtonGroup != null)
            this.bottomButtonGroup.setVisibility(View.INVISIBLE);
        // The capture runs after the bottom group is hidden but before the save group is hidden,
        // so it records the save buttons' visibility from before the panel opened.
        this.captureVisibility();
        if(this.saveButtonGroup != null)
            this.saveButtonGroup.setVisibility(View.INVISIBLE);
        Animation animation = ViewAnimationUtils.createSlideAnimation(ViewAnimationUtils.SlideDirection.UP_IN);
        this.getPanelView().clearAnimation();
        this.getPanelView().startAnimation(animation);
        // Reports topHidden as the animate flag.
        this.dispatchShow(this.topHidden);
    }

    public void hide()
    {
        // Hiding a panel that is already hidden does nothing, so the close listener is never
        // unregistered twice.
        if(!this.isShown())
            return;

        this.unregisterLeaveHandler();
        this.getPanelView().setVisibility(View.INVISIBLE);
        if(this.bottomButtonGroup != null)
            this.bottomButtonGroup.setVisibility(View.VISIBLE);
        // The save buttons go back to their recorded visibility rather than being forced to
        // VISIBLE.
        this.restoreVisibility();
        Animation animation = ViewAnimationUtils.createSlideAnimation(ViewAnimationUtils.SlideDirection.DOWN_OUT);
        this.getPanelView().clearAnimation();
        this.getPanelView().startAnimation(animation);
    }

    // Remembers the current visibility of the save button views so hide() can restore it
    private void captureVisibility()
    {
        this.viewVisibilityMap.clear();
        if(this.saveButtonGroup != null)
            this.saveButtonGroup.applyActions(new ViewChain.ViewAction[]{(view) -> {
            this.recordVisibility(view);
        }});
    }

    private void recordVisibility(View view) {
        this.viewVisibilityMap.put(view, view.getVisibility());
    }

    private void restoreVisibility() {
        for (Map.Entry<View, Integer> entry : this.viewVisibilityMap.entrySet()) {
            entry.getKey().setVisibility(entry.getValue().intValue());
        }

        this.viewVisibilityMap.clear();
    }

    /**
     * With no editing activity, nothing is registered and the handle stays null.
     */
    private void registerLeaveHandler()
    {
        EditViewActivity activity = this.host.getEditActivity();
        if(activity != null) {
            this.pendingLeaveHandle = Integer.valueOf(registerCloseCallback(activity, new Runnable()
            {
                public void run()
                {
                    EyeShadowBrowserPanel.this.hide();
                    // Runs when the editing activity fires its close listener; it hides the panel
                    // and reports the hide using topHidden as the animate flag.
                    EyeShadowBrowserPanel.this.dispatchHide(EyeShadowBrowserPanel.this.topHidden);
                }
            }));
        }
    }

    /**
     * The editor's close listener (the one page it closes on back) runs the callback; the handle
     * names that registration for unregisterCloseCallback.
     */
    private static int registerCloseCallback(EditViewActivity activity, Runnable callback) {
        // setCloseListener holds one listener, so this replaces any previous one, and the returned
        // handle is always 1.
        activity.setCloseListener(callback::run);
        return 1;
    }

    private static void unregisterCloseCallback(EditViewActivity activity, int handle) {
        // The handle is ignored; the activity's close listener is simply cleared.
        activity.setCloseListener(null);
    }

    private void unregisterLeaveHandler() {
        EditViewActivity activity = this.host.getEditActivity();
        if(activity != null && this.pendingLeaveHandle != null) {
            unregisterCloseCallback(activity, this.pendingLeaveHandle.intValue());
        }

        this.pendingLeaveHandle = null;
    }

    public boolean isShown()
    {
        // Visibility is the panel's only shown/hidden state, and show(), hide() and the early
        // returns all depend on it.
        return this.getPanelView().getVisibility() == View.VISIBLE;
    }

    public void selectInPalette(SkuUnit2.Palette palette)
    {
        if(this.adapter != null) {
            // Unlike onSkuChanged, this does not wait for refreshFuture, does not scroll, and does
            // not call the selection listener.
            this.adapter.selectSingle(this.adapter.indexOfSku(palette.getPaletteKey()));
        }

    }

    /**
     * Returns true only on the first call, when it hides the top spacer, shows the more button row
     * and resets the vertical offset to 0. Every later call returns false and changes nothing.
     */
    private boolean collapseTop()
    {
        if(this.topHidden)
            return false;
        else {
            this.topHidden = true;
            this.topSpaceView.setVisibility(View.GONE);
            this.moreButtonContainer.setVisibility(View.VISIBLE);
            this.getPanelView().setTranslationY(0.0F);
            return true;
        }
    }

    final ListenableFuture<Boolean> loadCategory(EyeShadowPanel.PaletteCategory category)
    {
        // A null or UNDEFINED category returns false at once and leaves refreshFuture as it was.
        if(category != null && category != EyeShadowPanel.PaletteCategory.UNDEFINED) {
            // Unless the current category is FAVORITE, a new adapter and grid are built before
            // loading, so the list starts without the old selection.
            if(this.adapter.getSelectedCategory() != EyeShadowPanel.PaletteCategory.FAVORITE) {
                this.setupPalette();
                this.setupLayoutManager();
            }

            // Keeping this future lets onSkuChanged calls made during the load wait for it to
            // finish.
            this.refreshFuture = this.adapter.loadCategory(category);
            return this.refreshFuture;
        } else {
            return Futures.immediateFuture(Boolean.valueOf(false));
        }
    }

    /**
     * Does nothing when the id is not in the list. Otherwise it removes that row and clears the
     * whole selection without calling the selection listener.
     */
    final void removeSkuById(String sku)
    {
        int index = this.adapter.indexOfSku(sku);
        if(index < 0)
            return;
        this.adapter.removeItem(index);
        this.adapter.clearSelection();
    }

    /**
     * Sends the current selection again with animation, or the empty palette when nothing is
     * selected.
     */
    final void reveal()
    {
        this.notifySelection(true);
    }

    /**
     * The constructor reads host and rootView at once, and setupPalette uses skuSource and
     * paletteController, so every setter should be called before build().
     */
    public static final class Builder
    {
        private EditViewActivity.EditHost host;
        private View rootView;
        private SkuUnit2 skuSource;
        private SkuUnit paletteController;

        Builder setHost(EditViewActivity.EditHost host)
        {
            this.host = host;
            return this;
        }

        public Builder setRootView(View rootView)
        {
            this.rootView = rootView;
            return this;
        }

        public Builder setSkuSource(SkuUnit2 skuSource)
        {
            this.skuSource = skuSource;
            return this;
        }

        Builder setPaletteController(SkuUnit paletteController)
        {
            this.paletteController = paletteController;
            return this;
        }

        public EyeShadowBrowserPanel build()
        {
            return new EyeShadowBrowserPanel(this);
        }
    }

    /**
     * Receives either the chosen palette or SkuUnit2.Palette.EMPTY, along with whether the change
     * should animate.
     */
    interface SelectionListener
    {
        void onSelected(SkuUnit2.Palette palette, boolean animate);
    }

    /**
     * onShown gets topHidden as its flag; onHidden gets true from the close button and topHidden
     * from the activity close callback.
     */
    interface VisibilityListener
    {
        void onShown(boolean animate);

        void onHidden(boolean animate);
    }
}
