/*
 * Holds and updates the views of one look thumbnail row in a FlexibleAdapter list. The constructor
 * looks up every child view once, and the other methods only change the visibility, images and
 * text of those views. A state object drives how the download controls look. setDownloadState or
 * setDownloadingState builds a state whose constructor rewrites the download icon, info container
 * and progress container, and setDownloadProgress acts only while that object is a
 * DownloadingState. The how-to layer, shopping-cart button and free-sample button are kept so that
 * showing one hides the other two.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel.paging;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.LookThumbResolver;

public final class CameraLookItemViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {
    private final String tag = "CameraLookItemViewHolder";
    public View deleteIcon;
    private View effectItemView;
    private View noneView;
    private View dividerView;
    private ImageView gridPhoto;
    private View newIcon;
    private TextView thumbName;
    private View downloadIcon;
    private View progressContainer;
    private ProgressBar progressBar;
    private View infoContainer;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View howToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private ImageView gridCheck;

    public CameraLookItemViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        super(view, adapter);
        effectItemView = view.findViewById(R.id.effectItem);
        noneView = view.findViewById(R.id.effectNone);
        dividerView = view.findViewById(R.id.effectDivider);

        gridPhoto = (ImageView) view.findViewById(R.id.effectGridPhoto);
        gridPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Center-crop and a resolver-chosen default image let the cell show something before
        // bindThumbnail loads the real thumbnail.
        gridPhoto.setImageResource(LookThumbResolver.thumbResId());

        newIcon = view.findViewById(R.id.effectNewIcon);
        thumbName = (TextView) view.findViewById(R.id.effectThumbName);
        deleteIcon = view.findViewById(R.id.effectDeleteIcon);

        downloadIcon = view.findViewById(R.id.effectDownloadIcon);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        infoContainer = view.findViewById(R.id.downloadItemInfoContainer);
        hotSaleIcon = (ImageView) view.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = (ImageView) view.findViewById(R.id.lookFavoriteIcon);
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = view.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = view.findViewById(R.id.item_free_sample_button);

        gridCheck = (ImageView) view.findViewById(R.id.effectGridCheck);
    }

    /**
     * Holds the last state built by setDownloadState or setDownloadingState. It is null until one
     * of them is called, so isDownloadingState returns false for a fresh holder.
     */
    private DownloadState downloadState;

    /**
     * Makes the same view changes as CanDownloadState but does not replace downloadState, so
     * isDownloadingState keeps its previous answer.
     */
    public void showDownloadButton() {
        progressContainer.setVisibility(View.GONE);
        downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        downloadIcon.setVisibility(View.VISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The progress bar is reset only if downloadState is already a DownloadingState, because
     * setDownloadProgress ignores calls otherwise. The state field itself is not changed here.
     */
    public void showDownloadProgress() {
        setDownloadProgress(0);
        downloadIcon.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Also blanks the hot-sale image to transparent and hides it, so a finished item shows no
     * hot-sale badge until loadHotSaleIcon and setHotSaleVisible are called again.
     */
    public void showDownloadComplete() {
        downloadIcon.setVisibility(View.INVISIBLE);
        infoContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        clearHotSale();
        setHotSaleVisible(false);
    }

    /**
     * Swaps between the normal effect cell and the none placeholder: true shows the placeholder
     * and hides the cell, false does the reverse.
     */
    public void setNoneSelected(boolean set) {
        effectItemView.setVisibility(set ? View.INVISIBLE : View.VISIBLE);
        noneView.setVisibility(set ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The none placeholder is hidden in both cases, so calling this after setNoneSelected(true)
     * removes the placeholder.
     */
    public void setDividerVisible(boolean visible) {
        effectItemView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        noneView.setVisibility(View.INVISIBLE);
        dividerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setThumbNameVisibility(int visibility) {
        thumbName.setVisibility(visibility);
    }

    public void setThumbName(CharSequence name) {
        thumbName.setText(name);
    }

    /**
     * The item itself does the loading and draws into the grid image view.
     */
    public void bindThumbnail(final LookEffectItem product) {
        if (gridPhoto != null) {
            product.loadThumbnail(gridPhoto);
        }
    }

    public void setImageTag(Object tag) {
        gridPhoto.setTag(tag);
    }

    /**
     * Hiding uses GONE, so the icon takes no layout space, unlike the hot-sale and favorite
     * toggles, which use INVISIBLE.
     */
    public void setNewIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        newIcon.setVisibility(visibility);
    }

    /**
     * For example, in the downloading state a call with 40 shows the progress container if needed
     * and sets the bar to 40. A value of 101 or -1 is dropped, and any value is dropped in another
     * state.
     */
    public void setDownloadProgress(int progress) {
        if (!isDownloadingState()) {
            return;
        }

        // Out-of-range values are ignored.
        if (progress < 0 || progress > 100) {
            return;
        }

        if (progressContainer.getVisibility() != View.VISIBLE) {
            progressContainer.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Builds the same DownloadingState as setDownloadState(DOWNLOADING) and applies its views,
     * without needing an enum value.
     */
    public void setDownloadingState() {
        downloadState = new DownloadingState();
    }

    public boolean isDownloadingState() {
        return downloadState instanceof DownloadingState;
    }

    /**
     * Each listed constant builds a new state whose constructor updates the views at once. A null
     * argument throws NullPointerException at the switch.
     */
    public void setDownloadState(LookEffectItem.InPlaceDownloadState downloadState) {
        switch (downloadState) {
            case LOCKED:
                this.downloadState = new LockedState();
                break;
            case CAN_DOWNLOAD:
                this.downloadState = new CanDownloadState();
                break;
            case DOWNLOADING:
                this.downloadState = new DownloadingState();
                break;
            case DOWNLOAD_COMPLETED:
                this.downloadState = new CompletedState();
                break;
        }
    }

    /**
     * Setting the transparent color resource replaces any image drawn earlier and leaves
     * visibility as it is.
     */
    public void clearHotSale() {
        if (hotSaleIcon != null) {
            hotSaleIcon.setImageResource(R.color.transparent);
        }
    }

    public void setHotSaleVisible(boolean visible) {
        if (hotSaleIcon == null) {
            return;
        }
        hotSaleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(Uri hotSaleIconUrl) {
        if (hotSaleIcon == null) {
            return;
        }
        // Nothing is loaded unless the hangup filter for the activity hosting this item passes.
        // The Glide request is tied to the item view.
        if (HangupFilters.forActivity(PfCommon.findActivity(getContentView().getContext()))
                .pass()) {
            // A null URI falls back to the bundled ico_hot drawable.
            if (hotSaleIconUrl == null) {
                Glide.with(getContentView()).load(R.drawable.ico_hot).into(hotSaleIcon);
            } else {
                Glide.with(getContentView()).load(hotSaleIconUrl).into(hotSaleIcon);
            }
        }
    }

    void setFavoriteVisible(boolean visible) {
        if (favoriteIcon != null) {
            favoriteIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Each type shows its own control, and the setter it calls hides the other two. A null type
     * throws NullPointerException at the switch.
     */
    public void setButtonType(ConsultationLookHowToUnit.LookButtonType type) {
        switch (type) {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
        }
    }

    /**
     * Returns without touching the thumb name when the layout has no how-to layer.
     */
    public void setHowToVisible(boolean visible) {
        if (howToLayer == null) {
            return;
        }
        if (visible) {
            howToLayer.setVisibility(View.VISIBLE);
            // The how-to layer replaces the name label while it is visible, and hiding the layer
            // brings the label back.
            thumbName.setVisibility(View.GONE);
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            thumbName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Showing the cart calls setHowToVisible(false), which also makes the thumb name visible
     * again. The false branches of these setters only hide views, so the calls do not recurse
     * further.
     */
    public void setShoppingCartVisible(boolean visible) {
        if (visible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);

        }
    }

    /**
     * Works like setShoppingCartVisible: showing this button hides the how-to layer, which
     * restores the thumb name, and hides the cart.
     */
    public void setFreeSampleVisible(boolean visible) {
        if (visible) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Skipped while quick launch is enabled, leaving the current check image unchanged.
     */
    public void setCheckSelectedVideo() {
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return;
        }
        gridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
    }

    /**
     * Uses the same quick-launch guard as setCheckSelectedVideo but sets the still-image selected
     * drawable.
     */
    public void setCheckSelected() {
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return;
        }
        gridCheck.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
    }

    // Each state applies its view configuration when constructed.
    interface DownloadState {
    }

    /**
     * This is a non-static inner class, so its constructor can reach the outer holder's views. It
     * makes the same view changes as showDownloadProgress.
     */
    class DownloadingState implements DownloadState {
        DownloadingState() {
            setDownloadProgress(0);
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the lock drawable on the download icon view as its background, keeps the info container
     * visible and hides the progress.
     */
    class LockedState implements DownloadState {
        LockedState() {
            downloadIcon.setBackgroundResource(R.drawable.lock_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the same view changes as showDownloadButton.
     */
    class CanDownloadState implements DownloadState {
        CanDownloadState() {
            progressContainer.setVisibility(View.GONE);
            downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the same view changes as showDownloadComplete but leaves the hot-sale badge alone.
     */
    class CompletedState implements DownloadState {
        CompletedState() {
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }
}
