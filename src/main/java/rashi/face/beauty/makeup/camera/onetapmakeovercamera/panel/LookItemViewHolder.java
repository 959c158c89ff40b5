/*
 * Binds one look tile in a flexible adapter list. The constructor looks up every child view once,
 * and the public setters then toggle those views for the name, thumbnail, badges, delete icon and
 * action buttons. Download status lives in the state field, and each state class redraws the
 * download icon, info container and progress container in its constructor, so assigning a state is
 * what repaints them. setDownloadProgress moves the bar only while the state is DownloadingState2.
 * The how-to layer, shopping cart button and free sample button are mutually exclusive, so showing
 * any one of them hides the other two.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.PfCommon;
import com.pf.common.utility.HangupFilters;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.unit.LookThumbResolver;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;

public final class LookItemViewHolder extends FlexibleViewHolder {

    public View deleteIcon;
    private final String logTag = "CameraLookItemViewHolder";
    private View itemLayer;
    private View noneView;
    private ImageView photoView;
    private View newIconView;
    private TextView nameView;
    private View downloadIcon;
    private View progressContainer;
    private ProgressBar progressBar;
    private View infoContainer;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View howToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private ImageView checkIcon;

    /**
     * Stays null until setDownloadingState or setDownloadState runs, so isDownloading is false for
     * a fresh holder. showDownloadIcon, showDownloading and showDownloadReady repaint the same
     * views but leave this field unchanged.
     */
    private DownloadState state;

    /**
     * The photo gets its scale type and the resolver's default thumbnail here, so it shows that
     * image until loadThumbnail replaces it.
     */
    public LookItemViewHolder(View itemView, FlexibleAdapter flexibleAdapter) {
        super(itemView, flexibleAdapter);
        this.itemLayer = itemView.findViewById(R.id.effectItem);
        this.noneView = itemView.findViewById(R.id.effectNone);
        this.photoView = (ImageView) itemView.findViewById(R.id.effectGridPhoto);
        this.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.photoView.setImageResource(LookThumbResolver.thumbResId());
        this.newIconView = itemView.findViewById(R.id.effectNewIcon);
        this.nameView = (TextView) itemView.findViewById(R.id.effectThumbName);
        this.deleteIcon = itemView.findViewById(R.id.effectDeleteIcon);
        this.downloadIcon = itemView.findViewById(R.id.effectDownloadIcon);
        this.progressContainer = itemView.findViewById(R.id.downloadItemProgressContainer);
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.downloadItemProgress);
        this.infoContainer = itemView.findViewById(R.id.downloadItemInfoContainer);
        this.hotSaleIcon = (ImageView) itemView.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = (ImageView) itemView.findViewById(R.id.lookFavoriteIcon);
        howToLayer = itemView.findViewById(R.id.makeupHowToLayer);
        shoppingCartButton = itemView.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = itemView.findViewById(R.id.item_free_sample_button);
        this.checkIcon = (ImageView) itemView.findViewById(R.id.effectGridCheck);
    }

    /**
     * Paints the same views as CanDownloadState but leaves state as it was.
     */
    public void showDownloadIcon() {
        this.progressContainer.setVisibility(View.GONE);
        this.downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
        this.downloadIcon.setVisibility(View.VISIBLE);
        this.infoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The setDownloadProgress(0) call resets the bar only when state is already DownloadingState2;
     * otherwise that call returns at its guard and the bar keeps its value.
     */
    public void showDownloading() {
        setDownloadProgress(0);
        this.downloadIcon.setVisibility(View.INVISIBLE);
        this.infoContainer.setVisibility(View.INVISIBLE);
        this.progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike DownloadCompletedState, this also blanks and hides the hot-sale badge.
     */
    public void showDownloadReady() {
        this.downloadIcon.setVisibility(View.INVISIBLE);
        this.infoContainer.setVisibility(View.VISIBLE);
        this.progressContainer.setVisibility(View.GONE);
        clearHotSale();
        setHotSaleVisible(false);
    }

    /**
     * The flag selects the "none" view: true shows noneView and hides the item layer, and false
     * does the reverse. Both use INVISIBLE, so the tile keeps its layout size either way.
     */
    public void setEffectVisible(boolean on) {
        this.itemLayer.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        this.noneView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
    }

    public void setName(CharSequence name) {
        this.nameView.setText(name);
    }

    public void loadThumbnail(LookEffectItem look) {

        // Without a photo view, nothing loads.
        if (this.photoView != null)
            look.loadThumbnail(this.photoView);
    }


    /**
     * The tag goes on the photo view, not on the item view.
     */
    public void setTag(Object obj) {
        this.photoView.setTag(obj);
    }

    public void setNewIconVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        this.newIconView.setVisibility(value);
    }

    /** A deletable item shows its delete icon and takes one tap on it. */
    public void setDeletable(boolean deletable) {
        // A non-deletable item's icon is both disabled and GONE, so it takes no space and no taps.
        this.deleteIcon.setEnabled(deletable);
        setDeleteVisible(deletable);
    }

    public void setDeleteVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        this.deleteIcon.setVisibility(value);
    }

    public void setDownloadProgress(int progress) {
        // Progress is ignored unless state is DownloadingState2, so updates that arrive after the
        // state changes cannot repaint the bar.
        if (!isDownloading()) return;

        // Only 0 to 100 inclusive is accepted; for example 101 or -1 returns without touching the
        // bar.
        if (progress < 0 || progress > 100) return;

        // Makes the container visible again if another call hid it while the download was still
        // running.
        if (this.progressContainer.getVisibility() != View.VISIBLE) this.progressContainer.setVisibility(View.VISIBLE);
        this.progressBar.setProgress(progress);
    }

    public void setDownloadingState() {
        state = new DownloadingState2();
    }

    public boolean isDownloading() {
        return state instanceof DownloadingState2;
    }

    /**
     * Each known value swaps in a new state object, and its constructor repaints the views at
     * once.
     */
    public void setDownloadState(LookEffectItem.InPlaceDownloadState newState) {
        switch (newState) {
            case LOCKED:
                state = new LockedState();
                break;
            case CAN_DOWNLOAD:
                state = new CanDownloadState();
                break;
            case DOWNLOADING:
                state = new DownloadingState2();
                break;
            case DOWNLOAD_COMPLETED:
                state = new DownloadCompletedState();
                break;
            // Any other value leaves both the previous state and the views unchanged.
            default:
        }
    }

    public void clearHotSale() {
        // A transparent color resource replaces the badge image, so an old badge does not linger
        // on a reused tile.
        if (hotSaleIcon != null) hotSaleIcon.setImageResource(R.color.transparent);
    }

    public void setHotSaleVisible(boolean visible) {
        if (hotSaleIcon == null) return;

        hotSaleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadHotSaleIcon(Uri badgeIconURI) {
        if (hotSaleIcon == null) return;

        // The load is skipped when the hang-up filter for the hosting activity does not pass.
        if (!HangupFilters.forActivity(PfCommon.findActivity(getContentView().getContext())).pass())
            return;
        // A null URI falls back to the bundled hot-sale drawable; otherwise the given URI is
        // loaded through Glide.
        if (badgeIconURI == null)
            Glide.with(getContentView()).load(R.drawable.icon_hotsale).into(hotSaleIcon);
        else
            Glide.with(getContentView()).load(badgeIconURI).into(hotSaleIcon);
    }

    /* package */ void setFavoriteVisible(boolean b) {
        // INVISIBLE, not GONE, so the icon keeps its space when hidden.
        if (favoriteIcon != null) favoriteIcon.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only shows. Any LookButtonType not listed leaves all three buttons as they are, and the
     * other two are hidden by the setters' mutual exclusion.
     */
    public void showActionButton(ConsultationLookHowToUnit.LookButtonType type) {
        switch (type) {
            case HOW_TO:
                this.setHowToVisible(true);
                break;
            case SHOPPING_CART:
                this.setShoppingCartVisible(true);
                break;
            case FREE_GIFT:
                this.setFreeSampleVisible(true);
                break;
        }
    }

    public void setHowToVisible(boolean visible) {
        // Without a how-to layer, this returns before it touches the name view, so the name stays
        // as it is.
        if (howToLayer == null) return;
        if (visible) {
            howToLayer.setVisibility(View.VISIBLE);
            // The how-to layer replaces the name, and the name comes back only through
            // setHowToVisible(false).
            nameView.setVisibility(View.GONE);
            // These calls pass false, whose branches hide only their own view, so the three
            // setters never recurse into each other.
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
        }
    }

    public void setShoppingCartVisible(boolean visible) {
        if (visible) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);
        }
    }

    public void setFreeSampleVisible(boolean visible) {
        if (visible) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    public void setVideoCheckIcon(){
        // While quick launch is enabled, the check icon keeps whatever image it already has.
        if(!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()){
            checkIcon.setImageResource(R.drawable.image_selector_camera_thumbnail_selected_video);
        }
    }

    public void setPhotoCheckIcon(){
        if(!QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()){
            checkIcon.setImageResource(R.drawable.image_selector_camera_thumbnail_selected);
        }
    }

    /**
     * A marker type: states carry no methods, and their whole effect is their constructor.
     */
    interface DownloadState {
    }

    /**
     * Shows the lock icon in the download icon slot, with the info visible and the progress
     * removed.
     */
    class LockedState implements DownloadState {
        LockedState() {
            downloadIcon.setBackgroundResource(R.drawable.lock_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }

    class CanDownloadState implements DownloadState {
        CanDownloadState() {
            progressContainer.setVisibility(View.GONE);
            downloadIcon.setBackgroundResource(R.drawable.btn_icon_inplace_download);
            downloadIcon.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
        }
    }

    class DownloadingState2 implements DownloadState {
        DownloadingState2() {
            // The field still holds the previous state while this runs, so the bar is reset
            // directly rather than through setDownloadProgress.
            progressBar.setProgress(0);
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the download icon but, unlike showDownloadReady, leaves the hot-sale badge as it is.
     */
    class DownloadCompletedState implements DownloadState {
        DownloadCompletedState() {
            downloadIcon.setVisibility(View.INVISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }
    }
}
