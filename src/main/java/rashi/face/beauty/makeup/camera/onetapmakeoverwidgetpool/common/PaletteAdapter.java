/*
 * Binds palette rows to colour swatch views. Each item wraps a palette, and each holder draws one
 * to four colours together with the serial number, trial badge, hot icon, gradient, mask and gloss
 * overlays. Colours come from the item when it already has them. Otherwise, in a
 * BaseFragmentActivity, they are read on the database scheduler and delivered on the main thread,
 * where a stale holder is skipped and non-default results are stored on the item. Subclasses
 * supply createItem, and toItems turns a sequence of palettes into a fresh item list for
 * replaceItems.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker.ColorCache;

import w.MultiColorView;
import w.TintableImageView;
import w.TwoColorGradientView;

public abstract class PaletteAdapter<ITEM extends PaletteAdapter.ActivatedItem, VH extends PaletteAdapter.ColorHolder> extends SectionedAdapter<ITEM, VH> {

    public PaletteAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderFactory<VH>> viewHolderFactories) {
        this(activity, viewHolderFactories, true);
    }

    public PaletteAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderFactory<VH>> viewHolderFactories, boolean ancestorWrapContent) {
        super(activity, viewHolderFactories, ancestorWrapContent);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        super.onBindViewHolder(holder, position);

        // Colours already on the item are drawn at once; an item with no colours starts an
        // asynchronous load whose subscription the activity holds, and any error is only logged.
        ITEM item = getItem(position);
        if (this.getActivity() instanceof BaseFragmentActivity) {
            if (!CollectionUtils.isEmpty(item.getColors())) {
                holder.bindColors(item.getColors());
            } else {
                ((BaseFragmentActivity) getActivity()).addDisposable(
                        item.getPanelColorsAsync()
                                .subscribeOn(YmkDatabase.scheduler)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(colors -> onColorsLoaded(holder, position, colors), LogErrorConsumer.INSTANCE));
            }
        } else {
            // Only BaseFragmentActivity offers addDisposable, so in any other activity the
            // palette's own colours are bound synchronously.
            holder.bindColors(getColors(item));
        }

        holder.setSerialNumber(item.getSerialNumber());
        holder.setSerialNumberVisibility(shouldShowTrialBadge(position) ? View.VISIBLE : View.GONE);
        holder.setHotIconVisible(item.getPalette().isHot());
        // The adjust marker shows when ColorCache holds a colour for this palette's SKU GUID
        // together with the item's SKU key.
        holder.setAdjustMarkerVisible(ColorCache.getInstance().containsColor(getItem(position).getPalette().getSkuGuid(), getItem(position).getSkuKey()));
    }

    /**
     * Runs on the main thread after the async load. If the holder now shows another position
     * because it was recycled or moved since binding, the colours belong to a different row and
     * are dropped.
     */
    private void onColorsLoaded(ColorHolder holder, int position, List<YMKPrimitiveData.ColorData> colors) throws Exception {
        if (holder.getAdapterPosition() != position) {
            return;
        }

        ActivatedItem item = getItem(position);

        // The default descriptor's colours are drawn but not stored, so that row loads again on
        // each bind; every other item keeps its colours, so its later binds take the synchronous
        // path.
        if (item.getSkuKey().equals(YMKPrimitiveData.ColorDescriptor.DEFAULT.getKey())) {
            holder.bindColors(colors);
            return;
        }

        item.setColors(colors);
        holder.bindColors(colors);
    }

    @Deprecated
    protected List<YMKPrimitiveData.ColorData> getColors(ITEM item) {
        return item.getPalette().getColors();
    }

    /**
     * Only the selected row can qualify, and only when its product is a trial, sample or sponsored
     * item; with quick launch on, consultation mode must also be on. For example, a selected
     * sample row with quick launch on but consultation mode off does not qualify.
     */
    private boolean isTrialEligible(int position) {
        boolean isTryCurrent = position == getFirstSelectedPosition();
        SkuUnit2.ItemHolder<?> itemHolder = getItem(position).getProductModel();
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return isTryCurrent && (ConsultationModeUnit.isConsultationMode() && (itemHolder.isTrial() || itemHolder.isSample() || itemHolder.isSponsored()));
        } else {
            return isTryCurrent && (itemHolder.isTrial() || itemHolder.isSample() || itemHolder.isSponsored());
        }
    }

    /**
     * With quick launch off the badge is always hidden. With it on, the badge shows when
     * ConsultationModeUnit.getExpiredDate() is true and the row does not qualify for trial. So,
     * with that flag true, a selected trial row in consultation mode hides the badge while every
     * other row shows it.
     */
    private boolean shouldShowTrialBadge(int position) {
        boolean isTrialEligible = isTrialEligible(position);

        if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
            return ConsultationModeUnit.getExpiredDate() && !isTrialEligible;
        } else {
            return false;
        }
    }

    @Deprecated
    public void setPalettes(Iterable<SkuUnit2.Palette> palettes) {
        replaceItems(toItems(palettes));
    }

    /**
     * Returns a new mutable ArrayList in the palettes' iteration order, so callers can insert into
     * it, as BaseColorAdapter.setPalettes does at index 0.
     */
    protected final List<ITEM> toItems(Iterable<SkuUnit2.Palette> palettes) {
        List<ITEM> items = new ArrayList<>();
        for (SkuUnit2.Palette palette : palettes) {
            items.add(createItem(palette));
        }
        return items;
    }

    /**
     * Each subclass builds its own item type for a palette.
     */
    protected abstract ITEM createItem(SkuUnit2.Palette palette);

    public static class ActivatedItem extends SectionedAdapter.SectionedItem {
        public ActivatedItem(SkuUnit2.Palette palette) {
            super(palette);
        }

        /** The shade number of the palette's SKU item, shown on the trial badge; "" without an item. */
        public String getSerialNumber() {
            final SkuMetadata.Item skuItem = getPalette().getSkuItem();
            return skuItem != null ? String.valueOf(skuItem.getShadeId()) : "";
        }

        /** The palette's first colour index (as SkuUnit2.getColorIndex reads it); 0 without one. */
        public int getColorIndex() {
            final List<Integer> indexes = getPalette().getColorIndexes();
            // An empty index list maps to 0, so a palette with no indexes reads the same as one
            // whose first index is 0.
            return indexes.isEmpty() ? 0 : indexes.get(0);
        }
    }

    /**
     * Each view is looked up once by id and may be missing from a given layout, so most setters do
     * nothing when their view is null; the gradient setters call their view directly and need a
     * layout that has it.
     */
    public static class ColorHolder extends SectionedAdapter.SectionedViewHolder {
        @Nullable
        protected final MultiColorView colorView;
        @Nullable
        private final TextView serialNumberView;
        @Nullable
        private final TintableImageView maskView;
        @Nullable
        private final View hotIcon;
        @Nullable
        private final TwoColorGradientView gradientView;
        @Nullable
        private final TintableImageView liveNoneView;
        @Nullable
        private final View glossMask;
        @Nullable
        private final View adjustMarker;

        public ColorHolder(View itemView) {
            this(itemView, true);
        }

        public ColorHolder(View itemView, boolean ancestorWrapContent) {
            super(itemView, ancestorWrapContent);
            // A display rotation of 1 turns the row by 90 degrees and 3 turns it by 270; any other
            // value sets 0.
            if (EditingSessionAdapter.getDisplayRotation() == 1) {
                itemView.setRotation(90.0F);
            } else if (EditingSessionAdapter.getDisplayRotation() == 3) {
                itemView.setRotation(270.0F);
            } else {
                itemView.setRotation(0.0F);
            }
            colorView = findView(R.id.colorItemColor);
            maskView = findView(R.id.colorItemMask);
            hotIcon = findView(R.id.colorItemHotIcon);
            serialNumberView = findView(R.id.colorItemSerialNumber);
            gradientView = findView(R.id.colorItemGradientColor);
            liveNoneView = findView(R.id.btn_livecam_none);
            glossMask = findView(R.id.colorGlossMask);
            adjustMarker = findView(R.id.colorPickerAdjustMarker);
        }

        public final void setMaskBitmap(@Nullable Bitmap btm) {
            if (maskView != null) {
                // The bitmap is wrapped with the view's resources so that it scales for screen
                // density, then goes through setMaskDrawable so the tint is applied again.
                setMaskDrawable(new BitmapDrawable(maskView.getContext().getResources(), btm));
            }
        }

        public final void setMaskDrawable(Drawable drawable) {
            if (maskView != null) {
                maskView.setImageDrawable(drawable);
                maskView.refreshTint();
            }
        }

        public final void setMaskBitmapTinted(@Nullable Bitmap bitmap, @ColorInt int color) {
            if (maskView != null) {
                maskView.setImageBitmap(bitmap);
                // Tints the whole mask with one colour in every view state.
                maskView.setImageTintList(ColorStateList.valueOf(color));
            }
        }

        public final void setGlossBitmap(@Nullable Bitmap bitmap) {
            if (glossMask != null) {
                glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(), bitmap));
                // Setting the gloss also shows it; clearGloss only hides it and leaves the old
                // background in place.
                glossMask.setVisibility(View.VISIBLE);
            }
        }

        public final void clearGloss() {
            if (glossMask != null) {
                glossMask.setVisibility(View.GONE);
            }
        }

        /**
         * Chooses the swatch layout from the number of colours. Four, three and two colours go to
         * the matching MultiColorView setter. One colour fills the background and also sets the
         * serial number colour. Zero, or more than four, leaves the swatch transparent, so a list
         * of five colours draws nothing.
         */
        public void bindColors(List<YMKPrimitiveData.ColorData> colors) {
            if (colorView == null) {
                return;
            }

            switch (colors.size()) {
                case 4:
                    YMKPrimitiveData.ColorData c0 = colors.get(0);
                    YMKPrimitiveData.ColorData c1 = colors.get(1);
                    YMKPrimitiveData.ColorData c2 = colors.get(2);
                    YMKPrimitiveData.ColorData c3 = colors.get(3);
                    colorView.setFourColors(c0.getColor(), c1.getColor(), c2.getColor(), c3.getColor());
                    break;
                case 3:
                    c0 = colors.get(0);
                    c1 = colors.get(1);
                    c2 = colors.get(2);
                    colorView.setThreeColors(c0.getColor(), c1.getColor(), c2.getColor(), (float) 0.8);
                    break;
                case 2:
                    c0 = colors.get(0);
                    c1 = colors.get(1);
                    colorView.setTwoColors(c0.getColor(), c1.getColor());
                    break;
                case 1:
                    c0 = colors.get(0);
                    // Only the single-colour case fits the serial number colour to the swatch
                    // behind it.
                    bindSerialNumberColor(c0);
                    colorView.setBackgroundColor(c0.getColor());
                    break;
                default:
                    colorView.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
        }

        /**
         * A colour is near-white only when red, green and blue are each at least 230. For example,
         * (240, 235, 250) gives gray 138, 138, 138, while (229, 255, 255) keeps the default
         * colour. A null colour also keeps the default.
         */
        protected void bindSerialNumberColor(@Nullable YMKPrimitiveData.ColorData colorData) {
            if (serialNumberView != null) {
                // Near-white colors get a gray serial number so it stays readable
                int serColor = (colorData != null) &&
                        (colorData.getRed() >= 230) && (colorData.getGreen() >= 230) && (colorData.getBlue() >= 230) ?
                        Color.rgb(138, 138, 138) : getDefaultSerialColor();
                serialNumberView.setTextColor(serColor);
            }
        }

        /**
         * As an Android colour int, -1 is opaque white; subclasses may override it to change the
         * default.
         */
        protected int getDefaultSerialColor() {
            return -1;
        }

        protected final void setHotIconVisible(boolean visible) {
            if (hotIcon != null) {
                hotIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        final void setSerialNumber(String serialNumber) {
            // A serial number spelled "null" in any letter case leaves the current text unchanged,
            // as does a layout without the view.
            if (serialNumberView != null && !"null".equalsIgnoreCase(serialNumber)) {
                serialNumberView.setText(serialNumber);
            }
        }

        public final void setSerialNumberVisibility(int visibility) {
            if (serialNumberView != null) {
                serialNumberView.setVisibility(visibility);
            }
        }

        public final void setSerialNumberTextSize(int size) {
            if (serialNumberView != null) {
                // The size is given in pixels, not scaled units.
                serialNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }

        public final void setSerialNumberTypeface(Typeface typeface) {
            if (serialNumberView != null) {
                serialNumberView.setTypeface(typeface);
            }
        }

        public final void setSerialNumberTextColor(@ColorInt int color) {
            if (serialNumberView != null) {
                serialNumberView.setTextColor(color);
            }
        }

        void setGradientColors(@ColorInt int startColor, @ColorInt int endColor) {
            gradientView.setColors(startColor, endColor);
        }

        void setGradientVisible(boolean isVisible) {
            gradientView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The gradient shows only when the palette has at least two colours and its lipstick style
         * is known and not single-colour; it then runs from the first colour to the second.
         * INVISIBLE keeps the view's space in the layout.
         */
        public void bindGradient(SkuUnit2.Palette palette) {
            if (palette.getColors().size() < 2) {
                setGradientVisible(false);
            } else {
                YMKPrimitiveData.LipstickStyle lipstickStyle =
                        PanelDataCenter.getLipstickStyleFromPalette(palette.getPaletteGuid());
                if (lipstickStyle == null || lipstickStyle.getColorMode().isSingleColor()) {
                    setGradientVisible(false);
                } else {
                    setGradientColors(palette.getColors().get(0).getColor(), palette.getColors().get(1).getColor());
                    setGradientVisible(true);
                }
            }
        }

        /**
         * Tints the live-camera none button with one colour in every view state.
         */
        public void setLiveNoneTint(@ColorInt int color) {
            if (liveNoneView != null) {
                ColorStateList colorStateList = ColorStateList.valueOf(color);
                liveNoneView.setImageTintList(colorStateList);
            }
        }

        void setAdjustMarkerVisible(boolean visible) {
            if (adjustMarker != null) {
                adjustMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
