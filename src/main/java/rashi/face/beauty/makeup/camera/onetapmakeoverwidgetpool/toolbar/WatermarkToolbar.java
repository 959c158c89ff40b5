/*
 * Hosts the editor's watermark panel and the static watermark state used while drawing the photo.
 * The fragment inflates its layout, wires the back, save, undo, redo and close buttons to the edit
 * activity, then fills a RecyclerView with one item per thumbnail id. Picking an item stores the
 * index in both the adapter and WatermarkHelper, persists it through PreferenceHelper and asks the
 * view controller to refresh. WatermarkHelper resolves that index to a drawable, decides whether
 * it is hidden, and paints it in the lower-right corner of a destination rectangle, caching the
 * last decoded bitmap.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPPreferences;

public class WatermarkToolbar extends EditViewActivity.EditHost {
    private View rootView;
    private RecyclerView recyclerView;
    private WatermarkViewAdapter adapter;
    /**
     * Set by the back button and cleared by consumeBackPressed, so each press is reported at most
     * once.
     */
    private boolean backPressed;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.toolbar_watermark, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: views are looked up only after onCreateView has produced the root, and
        // the recycler must be found before the adapter is attached to it.
        bindButtons();
        bindRecycler();
        setupAdapter();
    }

    public final void closeToolbar() {
        this.requestClose();
    }

    public final boolean consumeBackPressed() {
        // Reading the flag also clears it, so a second call after a single press returns false.
        final boolean yes = backPressed;
        if (yes) {
            backPressed = false;
        }
        return yes;
    }

    private void bindButtons() {
        this.findView(R.id.watermarkToolBarBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is raised before onBackPressed runs, so code reached from that call can
                // tell through consumeBackPressed that this button started it.
                WatermarkToolbar.this.backPressed = true;
                WatermarkToolbar.this.requestBack();
            }
        });
        // Save, undo, redo and close clicks pass through the activity's throttle wrapper; back
        // does not.
        this.findView(R.id.watermarkToolBarSaveBtn).setOnClickListener(getEditActivity().getThrottle().throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                WatermarkToolbar.this.requestSave();
            }
        }));
        // Undo and redo are enabled by the editor as its edit session allows (EditViewActivity.updateUndoRedo).
        this.findView(R.id.watermarkToolBarUndoBtn).setOnClickListener(getEditActivity().getThrottle().throttleClick(v -> getEditActivity().stepImageState(true)));
        this.findView(R.id.watermarkToolBarRedoBtn).setOnClickListener(getEditActivity().getThrottle().throttleClick(v -> getEditActivity().stepImageState(false)));
        this.findView(R.id.watermarkToolBarCloseBtn).setOnClickListener(getEditActivity().getThrottle().throttleClick(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                WatermarkToolbar.this.requestClose();
            }
        }));
    }

    private void requestBack() {
        this.getEditActivity().onBackPressed();
    }

    private void requestSave() {
        this.getSaveHandler().save();
    }

    private void requestClose() {
        this.getEditActivity().closePanel();
    }

    private void bindRecycler() {
        this.recyclerView = findView(R.id.watermarkRecyclerView);
    }

    private void setupAdapter() {
        this.adapter = new WatermarkViewAdapter(this);
        this.recyclerView.setAdapter(adapter);
    }

    public final <V extends View> V findView(int resId) {
        // Requires the fragment's view to exist; getView is null before onCreateView returns.
        return com.pf.common.base.Preconditions2.checkNotNull(this.getView()).findViewById(resId);
    }

    /**
     * Lists one selectable item per thumbnail id; position 0 is the "no watermark" item and the
     * rest show their thumbnail drawable.
     */
    private static class WatermarkViewAdapter extends RecyclerView.Adapter {
        /**
         * Static, so every adapter instance and every ThumbHolder share one selection; the
         * constructor and selectItem keep it equal to WatermarkHelper.selectedIndex.
         */
        private static int selectedIndex;
        private final List<Integer> thumbIds;
        private final EditViewActivity.EditHost host;

        public WatermarkViewAdapter(final EditViewActivity.EditHost host) {
            this.host = host;
            this.thumbIds = WatermarkHelper.getThumbIds();
            // Both the adapter's copy and WatermarkHelper's own selectedIndex are restored here.
            selectedIndex = WatermarkHelper.getSavedSelection();
            WatermarkHelper.selectedIndex = selectedIndex;
        }

        @Override
        public int getItemCount() {
            return thumbIds.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // Only position 0 uses the NONE layout; createHolder turns this ordinal back into the
            // enum, so the two must stay in step.
            if (position == 0) {
                return ViewType.NONE.ordinal();
            }
            return ViewType.WATERMARK.ordinal();
        }

        public ThumbHolder createHolder(final ViewGroup parent, final int viewType) {
            return ViewType.values()[viewType].createViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        public void bindThumb(final ThumbHolder holder, final int position) {
            holder.itemView.setOnClickListener(this.wrapClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping the item that is already selected does nothing, so the preference
                    // write and refresh are not repeated.
                    if (selectedIndex == position) {
                        return;
                    }
                    selectItem(position);
                    // Rebinds every item so that both the old and the new selection update their
                    // selected state.
                    notifyDataSetChanged();
                }
            }));
            holder.setSelectedState(position);
            // Position 0 holds -1 in thumbIds, which is not a drawable, so no thumbnail is set for
            // it.
            if (position == 0) {
                return;
            }
            holder.setThumb(thumbIds.get(position));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            this.bindThumb((ThumbHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return this.createHolder(parent, viewType);
        }

        private View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
            return this.host.getEditActivity().getThrottle().throttleClick(listener);
        }

        private void selectItem(final int position) {
            selectedIndex = position;
            // Persists the index through PreferenceHelper, so the next adapter starts from this
            // selection.
            WatermarkHelper.selectIndex(selectedIndex);
            refreshUi();
        }

        private void refreshUi() {
            this.host.getViewController().refresh();
        }

        static class ThumbHolder extends RecyclerView.ViewHolder {
            private final ImageView thumbView;

            public ThumbHolder(final View itemView) {
                super(itemView);
                this.thumbView = itemView.findViewById(R.id.watermarkThumb);
            }

            public void setThumb(final int resId) {
                this.thumbView.setImageResource(resId);
            }

            /**
             * Compares against the adapter's static selectedIndex; for example, with selection 2,
             * only the holder bound at position 2 is marked selected.
             */
            public void setSelectedState(final int index) {
                if (index == selectedIndex) {
                    this.itemView.setSelected(true);
                } else {
                    this.itemView.setSelected(false);
                }
            }
        }

        /**
         * Each constant inflates its own item layout; the inflater argument is not used, and one
         * is made from the parent's context instead.
         */
        static enum ViewType implements SelectableAdapter.ViewHolderFactory<ThumbHolder> {
            NONE {
                @Override
                public ThumbHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return this.inflateHolder(inflater, parent);
                }

                public ThumbHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_watermark_none, parent, false);
                    return new ThumbHolder(view);
                }
            },
            WATERMARK {
                @Override
                public ThumbHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return this.inflateHolder(inflater, parent);
                }

                public ThumbHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_watermark, parent, false);
                    return new ThumbHolder(view);
                }
            }
        }
    }

    /** What the watermark may show for the SKU in use: whether its brand has a customer logo (SkuPanel tells). */
    public static final class State {
        private static volatile boolean hasCustomerLogo;

        private State() {
        }

        public static void setHasCustomerLogo(boolean value) {
            hasCustomerLogo = value;
        }
    }

    public static class WatermarkHelper {
        /**
         * Index into thumbIds; set from the saved preference by the adapter constructor and by
         * selectIndex, and read by every lookup below.
         */
        private static int selectedIndex;
        private static boolean active;
        private static boolean forced;

        /**
         * Positions match the adapter: 0 is the -1 "none" entry, 1 is the watermark thumbnail, and
         * 2 is the logo button drawable that isLogoSelected checks for.
         */
        private static final List<Integer> thumbIds = ImmutableList.<Integer>builder()
                .add(-1)
                .add(R.drawable.watermark_thumb_00)
                .add(R.drawable.btn_none_logo_n)
                .build();

        // Maps a thumbnail resource to the drawable that is drawn onto the image
        private static final Map<Integer, Integer> resIdMap = ImmutableMap.<Integer, Integer>builder()
                .put(-1, -1)
                .put(R.drawable.btn_none_logo_n, R.drawable.btn_none_logo_n)
                .put(R.drawable.watermark_thumb_00, R.drawable.watermark_live_video)
                .build();

        // Holds at most one decoded bitmap
        private static final Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

        private static final Paint paint = new Paint();

        public static List<Integer> getThumbIds() {
            return thumbIds;
        }

        public static int getSavedSelection() {
            return PreferenceHelper.getWatermarkIndex();
        }

        public static void selectIndex(final int index) {
            selectedIndex = index;
            PreferenceHelper.setWatermarkIndex(index);
        }

        public static boolean isLogoSelected() {
            // Position 2 is the btn_none_logo_n entry of thumbIds.
            return 2 == selectedIndex;
        }

        public static int getSelectedResId() {
            // Two lookups: index to thumbnail id, then thumbnail id to the drawn drawable; for
            // example, index 1 gives watermark_thumb_00 and then watermark_live_video, while index
            // 0 gives -1. An index outside 0..2 makes the list lookup throw.
            return com.pf.common.base.Preconditions2.checkNotNull(resIdMap.get(thumbIds.get(selectedIndex)));
        }

        public static boolean shouldDraw() {
            return forced || isHidden();
        }

        public static boolean isHidden() {
            // True when the helper is inactive, when the "none" entry (resource -1) is chosen, or
            // when the watermark preference is off.
            return !active
                    || getSelectedResId() == -1
                    || (!PreferenceHelper.isWatermarkEnabled());
        }

        /** Whether the user's subscription removes the watermark from saved photos. */
        public static boolean isRemoved() {
            return IAPPreferences.isSubscribed();
        }

        public static void setActive(final boolean value) {
            active = value;
        }

        public static void setForced(final boolean value) {
            forced = value;
        }

        public static void drawWatermark(final Canvas canvas, final RectF destRect) {
            final int selectedResId = getSelectedResId();
            final Bitmap bitmap = WatermarkHelper.loadBitmap(selectedResId);
            // computeBounds loads the same resource, so this second load is served from the cache.
            final RectF bounds = computeBounds(destRect, getSelectedResId());
            if (selectedResId == R.drawable.btn_none_logo_n) {
                // The bitmap width cancels out, leaving bounds width * 98 / 154; for example,
                // bounds 154 wide give a circle 98 across with radius 49, drawn in black at alpha
                // 63 of 255 behind the logo.
                final float iconSize = bitmap.getWidth() / 154.0f * 98.0f * (bounds.width() / bitmap.getWidth());
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(Color.BLACK);
                paint.setAlpha(63);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), iconSize / 2, paint);
            }
            // A null source rectangle draws the whole bitmap scaled into bounds.
            canvas.drawBitmap(bitmap, null, bounds, null);
        }

        private static RectF computeBounds(final RectF destRect, final int selectedResId) {
            final Bitmap bitmap = loadBitmap(selectedResId);

            final float maxWidthPercent;
            final float bottomOffset;
            final float rightOffset;
            // The logo is sized to 12% of the destination width with small offsets, and the
            // watermark to 23.8% with a larger bottom offset. Offsets are in bitmap pixels and are
            // multiplied by the same scale as the bitmap.
            if (selectedResId == R.drawable.btn_none_logo_n) {
                maxWidthPercent = 0.12f;
                rightOffset = 6.0f;
                bottomOffset = 15.0f;
            } else {
                maxWidthPercent = 0.238f;
                rightOffset = 0.0f;
                bottomOffset = 40.0f;
            }
            final float bitmapWidth = bitmap.getWidth();
            final float bitmapHeight = bitmap.getHeight();
            // Example: a destination 1000 wide ending at right 1000 and bottom 800, with a 200x100
            // bitmap, gives scale 1000*0.238/200 = 1.19, a 238x119 box and a bottom margin of
            // 47.6, so the rectangle is left 762, top 633.4, right 1000, bottom 752.4.
            final float scale = destRect.width() * maxWidthPercent / bitmapWidth;
            final float scaledBitmapWidth = bitmapWidth * scale;
            final float scaledBitmapHeight = bitmapHeight * scale;
            final float margin = bottomOffset * scale;
            final float rightMargin = rightOffset * scale;

            final RectF rect = new RectF();
            rect.left = (destRect.right - scaledBitmapWidth) - rightMargin;
            rect.top = (destRect.bottom - scaledBitmapHeight) - margin;
            rect.right = destRect.right - rightMargin;
            rect.bottom = destRect.bottom - margin;
            return rect;
        }

        public static RectF computeDefaultBounds(final RectF destRect) {
            // Measures the watermark_thumb_00 bitmap itself with the non-logo proportions; this
            // load also replaces whatever the cache held.
            return computeBounds(destRect, R.drawable.watermark_thumb_00);
        }

        private static Bitmap loadBitmap(final int selectedResId) {
            // On a miss the single cached entry is dropped before decoding, so alternating between
            // two resources decodes again on every switch.
            if (!bitmapCache.containsKey(selectedResId)) {
                bitmapCache.clear();
                final Bitmap bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), selectedResId);
                bitmapCache.put(selectedResId, bitmap);
            }
            return bitmapCache.get(selectedResId);
        }

        public static void reset() {
            // Leaves selectedIndex as it is; only the cache and the two flags are cleared.
            bitmapCache.clear();
            active = false;
            forced = false;
        }
    }
}
