/*
 * A FrameLayout version of a look grid cell. Its one-argument constructor inflates either the
 * consultation or the regular look layout depending on quick-launch mode, binds the child views,
 * and then setters drive the name, vendor, preview image, more button, hot-sale icon, delete icon
 * and download progress. Preview images given as paths are decoded on AsyncTask's serial executor
 * and posted back to the photo view. Download state is only a marker type: showDownloadingState
 * sets it, and setProgress ignores updates until then.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.HangupFilters;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class LooksGridItem extends FrameLayout implements Checkable {


    public LooksGridItem(Context context) {
        super(context);
        final LayoutInflater inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // The layout is chosen once at construction, so a later change of mode does not affect
        // cells that already exist.
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
            view = Objects.requireNonNull(inflater).inflate(R.layout.view_item_look_consultation, this);
        } else {
            view = Objects.requireNonNull(inflater).inflate(R.layout.view_item_look, this);
        }
        bindViews(view);
        // bindViews does not use context, but the background decode in setImage(String) reads it.
        this.context = context;
    }

    public LooksGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        // Unlike the one-argument constructor, this one neither inflates a layout nor binds views,
        // so every view field and context stay null.
        super(context, attrs, defStyleAttr);
    }

    private LookItemState state;
    private ImageView photo;
    private TextView itemName;
    private TextView vendorName;
    private View itemContainer;
    private View moreBtnContainer;
    private View itemNewIcon;
    private View editMoreBtnRedIcon;
    private View downloadIcon;
    private View downloadProgressContainer;
    private ProgressBar downloadProgress;

    private TextView howToText;
    private View howToLayer;
    private View shoppingCartButton;
    private View freeSampleButton;
    private Context context;


    private ImageView hotSaleIcon;
    private ImageView favoriteIcon;
    private View effectDeleteIcon;
    private View noneContainer;
    /**
     * Stored only to be handed back by getPosition; nothing else in the class reads it.
     */
    private int position;
    private View.OnClickListener clickListener = null;


    private void bindViews(View view) {

        photo = view.findViewById(R.id.lookPhoto);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // inflate with this as an attached root returns this, so view and the cell are the same
        // object and both lookups search the same tree.
        effectDeleteIcon = findViewById(R.id.effectDeleteIcon);
        effectDeleteIcon.setOnClickListener(this::onEffectDeleteClicked);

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
        favoriteIcon = findViewById(R.id.lookFavoriteIcon);

    }



    /**
     * A disabled icon ignores the tap. Otherwise the icon hides itself and the listener receives
     * the whole cell rather than the icon, so clickListener must already be set.
     */
    private void onEffectDeleteClicked(View view) {
        if (!effectDeleteIcon.isEnabled()) {
            return;
        }
        setDeleteIconVisible(false);
        clickListener.onClick(this);
    }

    public void setName(final CharSequence name) {
        itemName.setText(name);
    }

    public void setVendorName(final CharSequence name) {
        if (name == null || name.length() <= 0) {
            vendorName.setVisibility(View.INVISIBLE);
            vendorName.setText("");
        } else {
            vendorName.setVisibility(View.VISIBLE);
            vendorName.setText(name);
        }
    }

    public void setImage(final Bitmap bitmap) {
        photo.setImageBitmap(bitmap);
    }

    public void setImage(final int resId) {
        photo.setImageResource(resId);
    }

    /**
     * Load preview image in GridItem.
     */
    public void setImage(final String path) {
        // The placeholder goes up first, and a null path leaves it there. SERIAL_EXECUTOR runs
        // these decodes one at a time in the order submitted, so many cells loading together wait
        // in a queue.
        showPlaceholder();

        if (path == null) {
            return;
        }

        (new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap output = null;
                // A path starting with the asset scheme is opened from assets after dropping its
                // 9-character prefix; any other path is decoded as a file. Either failure yields
                // null.
                if (0 == path.indexOf("assets://")) {
                    try (InputStream is = new BufferedInputStream(context.getAssets().open(path.substring(9)))) {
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
                // A null result puts the placeholder back.
                if (output != null) {
                    photo.setImageBitmap(output);
                } else {
                    showPlaceholder();
                }
            }

        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void showPlaceholder() {
        photo.setImageResource(R.drawable.preloading_preset_s);
    }

    public void setPreviewImage(Bitmap bitmap) {

        if (photo != null) photo.setImageBitmap(bitmap);

    }

    public void setShowMore(boolean show) {
        if (show) {
            moreBtnContainer.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.GONE);
        } else {
            moreBtnContainer.setVisibility(View.GONE);
            itemContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setEditMoreRedIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        // A null editMoreBtnRedIcon, as when the inflated layout has no such view, makes the call
        // do nothing.
        if (editMoreBtnRedIcon != null) {
            editMoreBtnRedIcon.setVisibility(visibility);
        }
    }

    public void setProgress(int progress) {
        // Ignored until showDownloadingState has run, and for values outside 0 to 100. The first
        // accepted value makes the progress container visible.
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
     * The two state classes are empty markers, used only by the instanceof check in isDownloading.
     * Nothing in the class sets state back once it is assigned.
     */
    private class DownloadingItemState extends LookItemState {
    }

    private abstract class LookItemState {
    }

    public boolean isDownloading() {
        return state instanceof DownloadingItemState;
    }

    public void showDownloadingState() {
        state = new DownloadingItemState();
    }

    public void setHotSale(Uri uri) {

        // Uses the view's own context. The image loads only for an Activity whose hangup filter
        // passes, and a null uri loads the bundled hot-sale icon.
        Context context = getContext();
        if (context instanceof Activity
                && HangupFilters.forActivity((Activity) context).pass()) {
            if (hotSaleIcon == null) {
                return;
            }
            if (uri == null) {
                Glide.with(context)
                        .load(R.drawable.icon_hotsale)
                        .into(hotSaleIcon);
            } else {
                Glide.with(context)
                        .load(uri)
                        .into(hotSaleIcon);
            }
        }

    }


    public void setDeleteIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        effectDeleteIcon.setVisibility(visibility);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {

        // The checked state is this view's own selected flag, which isChecked reads back.
        this.setSelected(checked);

    }

    @Override
    public boolean isChecked() {

        return this.isSelected();

    }

    @Override
    public void toggle() {
    }
}
