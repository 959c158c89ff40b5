/*
 * Binds one look cell in a FlexibleAdapter list. The constructor looks up every child view once,
 * and the adapter then calls the setters to show the name, vendor, photo, badges, consultation
 * buttons and download status. Download status is a small state machine held in the state field.
 * updateState or showDownloadingState sets it, advanceState steps it, and each state's constructor
 * or advance call updates the download icon and progress container. The how-to, shopping cart and
 * free sample controls are kept mutually exclusive, and the checked flag is stored as the item
 * view's selected flag.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AssetImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.MakeupImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLookHowToUnit;

public class LookImageViewHolder extends eu.davidea.viewholders.ExpandableViewHolder implements Checkable {

    private TextView howToText;
    private View howToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private View itemNewIcon;
    private View editMoreBtnRedIcon;
    private View downloadIcon;
    private View downloadProgressContainer;
    private ProgressBar downloadProgress;
    private View itemContainer;
    private View moreBtnContainer;
    private TextView itemName;
    private TextView vendorName;
    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View effectDeleteIcon;
    private View noneContainer;
    /**
     * Null until updateState or showDownloadingState runs. advanceState dereferences it, so one of
     * those must come first, and isDownloading and isDownloadCompleted return false while it is
     * null.
     */
    private LookState state;
    /**
     * Must be set through setClickListener before the delete icon is tapped, because
     * onEffectDeleteClicked calls it without a null check.
     */
    private View.OnClickListener clickListener = null;
    /**
     * photo and context are package-visible so PreviewDecodeTask can read the asset manager from
     * context and write the decoded bitmap into photo.
     */
    ImageView photo;
    Context context;

    public LookImageViewHolder(Context cont, View view, FlexibleAdapter adpt) {
        super(view, adpt);
        context = cont;
        bindViews(view);
    }

    private void bindViews(View view) {
        photo = view.findViewById(R.id.lookPhoto);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        effectDeleteIcon = view.findViewById(R.id.effectDeleteIcon);
        // The lambda passes the cell's root view, not the tapped icon, so the listener receives
        // the whole cell.
        effectDeleteIcon.setOnClickListener(
                (View v) -> onEffectDeleteClicked(view, v));
        //consultation
        howToLayer = view.findViewById(R.id.makeupHowToLayer);
        howToText = view.findViewById(R.id.makeupHowToText);
        shoppingCartButton = view.findViewById(R.id.item_shopping_cart_button);
        freeSampleButton = view.findViewById(R.id.item_free_sample_button);
        //beauty tool

        itemName = view.findViewById(R.id.lookItemName);
        vendorName = view.findViewById(R.id.lookVendorName);
        itemContainer = view.findViewById(R.id.lookItemContainer);
        moreBtnContainer = view.findViewById(R.id.lookMoreBtnContainer);
        noneContainer = view.findViewById(R.id.lookNoneContainer);
        itemNewIcon = view.findViewById(R.id.lookItemNewIcon);
        editMoreBtnRedIcon = view.findViewById(R.id.editLookMoreBtnRedIcon);
        downloadIcon = view.findViewById(R.id.lookItemDownloadIcon);
        downloadProgressContainer = view.findViewById(R.id.lookItemDownloadProgressContainer);
        downloadProgress = view.findViewById(R.id.lookItemDownloadProgress);
        hotSaleIcon = view.findViewById(R.id.lookHotSaleIcon);
        favoriteIcon = view.findViewById(R.id.lookFavoriteIcon);
    }

    /**
     * A disabled delete icon ignores the tap. Otherwise the icon hides itself before the listener
     * runs, so the listener finds it already gone.
     */
    private void onEffectDeleteClicked(View view, View click) {
        if (!effectDeleteIcon.isEnabled()) {
            return;
        }
        setDeleteIconVisible(false);
        clickListener.onClick(view);
    }

    public void setNameVisibility(int visibility) {
        itemName.setVisibility(visibility);
    }

    public void setName(final CharSequence name) {
        itemName.setText(name);
    }

    public void highlightName() {
        itemName.setBackgroundColor(Color.parseColor("#CCF675A0"));
        itemName.setTextColor(DisplayUtils.getColor(R.color.white));
    }

    /**
     * Puts back both the background and the text color that highlightName replaced.
     */
    public void resetName() {
        itemName.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
        itemName.setTextColor(Color.parseColor("#2D2D2D"));
    }

    public void setVendorName(final CharSequence name) {
        // Null and empty names both hide the label with INVISIBLE rather than GONE, so the cell
        // keeps its layout space, and the old text is cleared.
        if (name == null || name.length() <= 0) {
            vendorName.setVisibility(View.INVISIBLE);
            vendorName.setText("");
        } else {
            vendorName.setVisibility(View.VISIBLE);
            vendorName.setText(name);
        }
    }

    public void showPlaceholder() {
        photo.setImageResource(R.drawable.preloading_preset_s);
    }

    public void loadImage(AssetImageLoader loader, String imageUri) {
        // The previous bitmap is cleared first, so a reused cell does not show the old look while
        // the new one loads.
        if (photo != null) {
            photo.setImageBitmap(null);
            if (imageUri.contains("assets://")) {
                imageUri = imageUri.replace("assets://", "file:///android_asset/");
                MakeupImageLoader.loadImage(Uri.parse(imageUri), photo, R.drawable.store_natural_default);
            } else {
                MakeupImageLoader.loadImage(Uri.fromFile(new File(imageUri)), photo, R.drawable.store_natural_default);
            }
        }

    }

    public void loadMetadataImage(MakeupItemMetadata item, PanelDataCenter.ImageType type) {
        if (photo != null) MakeupImageLoader.loadMakeupImage(item, photo, type, R.drawable.store_natural_default);
    }

    /**
     * Afterwards exactly one of the more-button container and the item body is visible.
     */
    public void setShowMore(boolean show) {
        if (show) {
            moreBtnContainer.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.GONE);
        } else {
            moreBtnContainer.setVisibility(View.GONE);
            itemContainer.setVisibility(View.VISIBLE);
        }
    }

    public void showNone() {
        noneContainer.setVisibility(View.VISIBLE);
        itemContainer.setVisibility(View.GONE);
    }

    public void setNewIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        itemNewIcon.setVisibility(visibility);
    }

    public void setDownloadIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        downloadIcon.setVisibility(visibility);
    }

    /**
     * Progress is applied only while the state is DownloadingState and only for values from 0 to
     * 100, so 150 or -1 is dropped. The first accepted value shows the container, which matters
     * after showDownloadingState because the DownloadingState constructor leaves the views alone.
     */
    public void setDownloadProgress(int progress) {
        if (!isDownloading()) {
            return;
        }
        if (progress < 0 || progress > 100) {
            return;
        }
        if (downloadProgressContainer.getVisibility() != View.VISIBLE) {
            downloadProgressContainer.setVisibility(View.VISIBLE);
        }
        downloadProgress.setProgress(progress);
    }

    /**
     * Each concrete state's constructor draws the download icon and progress container for that
     * state. advance returns the next state, which advanceState stores.
     */
    private abstract class LookState {
        public abstract LookState advance();
    }

    private class LockedState extends LookState {
        LockedState() {
            downloadIcon.setBackgroundResource(R.drawable.lock_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
        }

        /**
         * A locked look stays locked on advance. Only a new updateState call can change it.
         */
        @Override
        public LookState advance() {
            Log.d("LookImageViewHolder", "from StateLocked to StateLocked");
            return this;
        }

    }

    private class CanDownloadState extends LookState {
        CanDownloadState() {
            downloadIcon.setBackgroundResource(R.drawable.icon_download);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
        }

        @Override
        public LookState advance() {
            Log.d("LookImageViewHolder", "from StateCanDownload to StateDownloading");
            // Resets the bar to 0 and swaps the icon for the progress container. The returned
            // DownloadingState's constructor touches no views, so this method does the whole
            // visual switch.
            downloadProgress.setProgress(0);
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadProgressContainer.setVisibility(View.VISIBLE);
            return new DownloadingState();
        }
    }

    private class DownloadingState extends LookState {
        private DownloadingState() {
        }

        @Override
        public LookState advance() {
            Log.d("LookImageViewHolder", "from StateDownloading to StateCanDownload");
            // state still holds this DownloadingState while this runs, so setDownloadProgress
            // passes its isDownloading check and resets the bar to 0. The container is then hidden
            // again, and the new CanDownloadState constructor restores the download icon.
            setDownloadProgress(0);
            downloadIcon.setVisibility(View.VISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
            return new CanDownloadState();
        }
    }

    private class DownloadCompletedState extends LookState {
        DownloadCompletedState() {
            // A completed download shows neither the icon nor the progress.
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadProgressContainer.setVisibility(View.GONE);
        }

        @Override
        public LookState advance() {
            // Like the locked state, a completed state stays as it is on advance.
            Log.d("LookImageViewHolder", "from StateDownloadCompleted to StateDownloadCompleted");
            return this;
        }

    }

    public void advanceState() {
        state = state.advance();
    }

    public boolean isDownloading() {
        return state instanceof DownloadingState;
    }

    public boolean isDownloadCompleted() {
        return state instanceof DownloadCompletedState;
    }

    public void showDownloadingState() {
        // Changes the state without calling advance, so no view changes here. The progress
        // container appears only once setDownloadProgress receives a value.
        state = new DownloadingState();
    }

    public void updateState(boolean unlockedLook, boolean completed) {
        // Locked takes priority over completed, so with unlockedLook false the completed flag is
        // ignored. The four input pairs map to three states; for example, (true, false) gives
        // CanDownloadState with the download icon shown.
        if (!unlockedLook) {
            state = new LockedState();
        } else {
            if (completed) {
                state = new DownloadCompletedState();
            } else {
                state = new CanDownloadState();
            }
        }
    }

    public void showButton(ConsultationLookHowToUnit.LookButtonType type) {
        // Only ever shows a control. A type without a case here leaves every control as it was.
        switch (type) {
            case HOW_TO:
                setHowToVisible(true);
                break;
            case SHOPPING_CART:
                setShoppingCartVisible(true);
                break;
            case FREE_GIFT:
                setFreeSampleVisible(true);
                break;
        }
    }

    public void setHowToVisible(Boolean show) {
        // A null howToLayer, as when the layout has no such view, makes the whole call do nothing,
        // including the name visibility.
        if (howToLayer == null) {
            return;
        }
        // Showing the how-to layer hides the item name and the other two buttons, and hiding it
        // brings the name back. The calls between the three setters stop after one level, because
        // their false branches make no further calls.
        if (show) {
            howToLayer.setVisibility(View.VISIBLE);
            itemName.setVisibility(View.GONE);
            setShoppingCartVisible(false);
            setFreeSampleVisible(false);
        } else {
            howToLayer.setVisibility(View.GONE);
            itemName.setVisibility(View.VISIBLE);
        }
    }

    public void setShoppingCartVisible(boolean show) {
        // Showing the cart also hides how-to, which brings the item name back, and hides the free
        // sample button.
        if (show) {
            shoppingCartButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setFreeSampleVisible(false);
        } else {
            shoppingCartButton.setVisibility(View.GONE);
        }
    }

    public void setFreeSampleVisible(boolean show) {
        if (show) {
            freeSampleButton.setVisibility(View.VISIBLE);
            setHowToVisible(false);
            setShoppingCartVisible(false);
        } else {
            freeSampleButton.setVisibility(View.GONE);
        }
    }

    public void clearHotSale() {

        if (hotSaleIcon != null) hotSaleIcon.setImageResource(R.color.transparent);

    }

    public void setHotSale(Uri uri) {

        Context context = this.context;
        // The image loads only when the context is an Activity and its hangup filter passes;
        // otherwise the icon keeps what it showed before. A null uri loads the bundled hot icon
        // instead.
        if (context instanceof Activity
                && HangupFilters.forActivity((Activity) context).pass()) {
            if (hotSaleIcon == null) {
                return;
            }
            if (uri == null) {
                Glide.with(this.context)
                        .load(R.drawable.ico_hot)
                        .into(hotSaleIcon);
            } else {
                Glide.with(this.context)
                        .load(uri)
                        .into(hotSaleIcon);
            }
        }

    }

    public void setHotSaleVisible(boolean visible) {
        if (hotSaleIcon == null) {
            return;
        }
        // INVISIBLE keeps the icon's space in the layout.
        hotSaleIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDeleteIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        effectDeleteIcon.setVisibility(visibility);
    }


    public void setFavoriteVisible(boolean visible) {
        favoriteIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Whether the cell shows the look as a favorite. */
    public boolean isFavorite() {
        // Read back from the icon's visibility, so it reflects the last setFavoriteVisible call;
        // no separate favorite flag is kept.
        return favoriteIcon.getVisibility() == View.VISIBLE;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {

        // isChecked reads this same selected flag back, so the check state lives only on itemView.
        itemView.setSelected(checked);

    }

    @Override
    public boolean isChecked() {

        return itemView.isSelected();

    }

    @Override
    public void toggle() {

    }

    /**
     * Decodes a preview bitmap off the main thread and posts it to holder.photo. path and holder
     * must be assigned before the task runs, because doInBackground dereferences both.
     */
    static class PreviewDecodeTask extends AsyncTask<Void, Void, Bitmap> {
        String path;
        LookImageViewHolder holder;

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap output = null;
            if (0 == path.indexOf("assets://")) {
                try (InputStream is = new BufferedInputStream(holder.context.getAssets().open(path.substring(9)))) {
                    output = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                output = BitmapFactory.decodeFile(path);
            }
            return output;
        }

        @Override
        protected void onPostExecute(Bitmap output) {
            // A null bitmap, from a failed decode or a missing file, shows the preloading
            // placeholder instead.
            if (output != null) {
                holder.photo.setImageBitmap(output);
            } else {
                holder.showPlaceholder();
            }
        }

    }

}
