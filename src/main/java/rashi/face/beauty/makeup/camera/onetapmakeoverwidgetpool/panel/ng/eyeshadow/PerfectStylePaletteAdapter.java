/*
 * Backs a RecyclerView of eye-shadow palette rows; each row is a PaletteItem drawn by a NONE or
 * PALETTE holder, chosen through the ViewType ordinal. A new item can take its color state and
 * favorite flags from the matching row of an optional parent adapter, so it starts from what that
 * parent row holds. Palette holders forward swatch taps, row selection and favorite toggles to the
 * EyeShadowPanelController, which also supplies the swatch drawables. The adapter keeps the
 * RecyclerView it is attached to, so scrollToItem only works while attached. addPalette, removeAt
 * and clearSwatchSelections edit the rows.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.RecyclerViewScrollUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BaseColorAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.EditingSessionAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

final class PerfectStylePaletteAdapter extends BaseColorAdapter {
    /**
     * Optional adapter whose items seed new items in buildItem; null means every item starts from
     * its own palette.
     */
    private final PerfectStylePaletteAdapter parent;
    /**
     * Controller that receives swatch, selection and favorite events from the holders and supplies
     * their drawables.
     */
    private final EyeShadowPanelController store;
    /** The list showing this adapter, while one does. */
    private RecyclerView recyclerView;

    @Override
    protected PaletteAdapter.ActivatedItem createItem(SkuUnit2.Palette palette) {
        // Base-class hook for making a row; every item goes through buildItem so that parent state
        // can be reused.
        return buildItem(palette);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Each base-class overload below casts to ColorViewHolder and routes to the single
        // ColorViewHolder bind; the cast holds because ViewType only creates ColorViewHolder
        // subclasses.
        onBindViewHolder((ColorViewHolder) viewHolder, position);
    }

    @Override
    public void onBindViewHolder(SelectableAdapter.SelectableViewHolder holder, int position) {
        onBindViewHolder((ColorViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(EditingSessionAdapter.ItemViewHolder holder, int position) {
        onBindViewHolder((ColorViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(PaletteAdapter.ColorHolder holder, int position) {
        onBindViewHolder((ColorViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(SectionedAdapter.SectionedViewHolder holder, int position) {
        onBindViewHolder((ColorViewHolder) holder, position);
    }

    PerfectStylePaletteAdapter(Activity activity, EyeShadowPanelController store, PerfectStylePaletteAdapter parent) {
        // The ViewType values are passed in declaration order, the same order getItemViewType
        // relies on when it returns an ordinal.
        super(activity, Arrays.asList(ViewType.values()));
        this.store = store;
        this.parent = parent;
    }

    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Only the first selected position is bound as selected, so at most one row shows the
        // selected look.
        holder.bind(this, (PaletteItem) getItem(position), position == getFirstSelectedPosition());
    }

    protected PaletteItem buildItem(SkuUnit2.Palette palette) {
        PaletteItem paletteItem = null;
        int i;
        // Reuse the state of the matching item in the parent adapter, if there is one
        if (this.parent == null || (i = this.parent.indexOfSku(palette.getGuid())) <= 0) {
            return new PaletteItem(palette, palette != SkuUnit2.Palette.NONE ? ViewType.PALETTE : ViewType.NONE, null);
        }
        paletteItem = (PaletteItem) this.parent.getItem(i);
        return new PaletteItem(palette, palette != SkuUnit2.Palette.NONE ? ViewType.PALETTE : ViewType.NONE, paletteItem);
    }

    @Override
    public int getItemViewType(int position) {
        // Ordinal 0 is NONE and 1 is PALETTE, matching the factory list given to the base class.
        return ((PaletteItem) getItem(position)).type.ordinal();
    }

    void clearSwatchSelections() {
        // Clears every item's swatch selection but keeps its colors and favorite flags, then
        // redraws all rows at once.
        for (Object paletteItem : listItems) {
            ((PaletteItem) paletteItem).releaseColor();
        }
        notifyDataSetChanged();
    }

    int indexOfPaletteId(final String paletteId) {
        // Wraps the rows as a list of each item's color-state palette, which setPalette can
        // replace, without building a new collection; indexOfSku reads the palette each item was
        // created with instead.
        return SkuUnit2.findPaletteIndex(new AbstractList() {
            @Override
            public SkuUnit2.Palette get(int i) {
                return paletteAt(i);
            }

            public SkuUnit2.Palette paletteAt(int index) {
                return ((PaletteItem) getItem(index)).colorState.getPalette();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, paletteId);
    }

    public int indexOfSku(final String skuGuid) {
        // Same lookup as indexOfPaletteId but over the items' own palettes; buildItem uses it to
        // find the matching parent row.
        return SkuUnit2.findPaletteIndex(new AbstractList() {
            @Override
            public SkuUnit2.Palette get(int i) {
                return paletteAt(i);
            }

            public SkuUnit2.Palette paletteAt(int index) {
                return ((PaletteItem) getItem(index)).getPalette();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, skuGuid);
    }

    /** Adds a row for the perfect-style palette of the GUID at the end of the list; its position. */
    int addPalette(String paletteGuid) {
        // Copies the rows, appends one built through createItem with the default SKU, and hands
        // the list to replaceItems; with 4 rows the new one gets position 4.
        List<PaletteAdapter.ActivatedItem> items = new ArrayList<>(listItems);
        items.add(createItem(new SkuUnit2.Palette(SkuManager2.DEFAULT_SKU, paletteGuid)));
        replaceItems(items);
        return items.size() - 1;
    }

    /** Scrolls the list showing this adapter to the row. */
    void scrollToItem(int position) {
        // Does nothing while detached or for a position that isValidPosition rejects.
        if (recyclerView != null && isValidPosition(position)) {
            RecyclerViewScrollUtils.scrollToPosition(recyclerView, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        super.onAttachedToRecyclerView(view);
        // Kept so that scrollToItem has a list to scroll; cleared again on detach.
        recyclerView = view;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        super.onDetachedFromRecyclerView(view);
        recyclerView = null;
    }

    /**
     * Keeps the row but resets its state to its own palette, hides its favorite button and redraws
     * only that row; out-of-range positions are ignored.
     */
    void removeAt(int position) {
        if (position >= 0 && position < getItemCount()) {
            ((PaletteItem) getItem(position)).reset();
            notifyItemChanged(position);
        }
    }

    static abstract class ColorViewHolder extends PaletteAdapter.ColorHolder {
        /**
         * Each subclass applies the item and the selected flag from onBindViewHolder to its views.
         */
        abstract void bind(PerfectStylePaletteAdapter adapter, PaletteItem paletteItem, boolean selected);

        public ColorViewHolder(View view) {
            super(view);
        }

        static final class PaletteViewHolder extends ColorViewHolder {
            /**
             * adapter and item are set on each bind; the listeners check them for null because a
             * tap can arrive before the first bind.
             */
            private PerfectStylePaletteAdapter adapter;
            private final View chooserCover;
            private ColorSwatchPanel chooserPresenter;
            private final View favoriteButton;
            private PaletteItem item;
            private boolean selectedState;

            public PaletteViewHolder(View view) {
                super(view);
                this.chooserCover = findView(R.id.colorChooserCover);
                this.favoriteButton = findView(R.id.favoriteButton);
                this.chooserCover.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view2) {
                        // A negative adapter position means the holder has no current row, so the
                        // tap is dropped. Otherwise the click fires first, then this row becomes
                        // the only selection and the controller hides its color widgets.
                        if (PaletteViewHolder.this.adapter != null && PaletteViewHolder.this.getAdapterPosition() >= 0) {
                            int position = PaletteViewHolder.this.getAdapterPosition();
                            PaletteViewHolder.super.fireClick();
                            PaletteViewHolder.this.adapter.selectSingle(position);
                            PaletteViewHolder.this.adapter.store.hideColorWidgets();
                        }
                    }
                });
                this.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The flag flips first, so the controller and the item both see the new
                        // state; the controller is told before the item is updated.
                        v.setActivated(!v.isActivated());
                        if (PaletteViewHolder.this.adapter != null) {
                            PaletteViewHolder.this.adapter.store.notifyPaletteClick(v, PaletteViewHolder.this.item);
                        }
                        if (PaletteViewHolder.this.item != null) {
                            PaletteViewHolder.this.item.setFavoriteActivated(v.isActivated());
                        }
                    }
                });
            }

            private void bindChooser() {
                // Built once per holder on the first bind, after bind has set adapter, whose
                // controller supplies both drawables; later binds reuse it.
                if (this.chooserPresenter == null) {
                    ColorSwatchPanel.SwatchListener painterListener = new ColorSwatchPanel.SwatchListener() {
                        @Override
                        public void onSwatchSelected(int index, boolean isPressed) {
                            // Swatch taps count only on a selected row that is bound to a position
                            // and has adapter and item set.
                            if (PaletteViewHolder.this.selectedState && PaletteViewHolder.this.getAdapterPosition() >= 0 && PaletteViewHolder.this.adapter != null && PaletteViewHolder.this.item != null) {
                                boolean isUnselectable = !isPressed;
                                if (isUnselectable) {
                                    // When isPressed is false, the tapped swatch is re-selected with
                                    // its arrow before the controller is told.
                                    PaletteViewHolder.this.chooserPresenter.select(index);
                                    PaletteViewHolder.this.chooserPresenter.showArrow(index);
                                }
                                // The swatch index and whether the tap was a non-pressed one go to
                                // the controller.
                                PaletteViewHolder.this.adapter.store.applyPaletteState(index, isUnselectable);
                            }
                        }
                    };
                    this.chooserPresenter = new ColorSwatchPanel.Builder(this.itemView).setListener(painterListener).setUnselectedDrawable(this.adapter.store.colorDrawable).setSelectedDrawable(this.adapter.store.shineDrawable).setArrowIds(Collections.emptyList()).build();
                }
            }

            @Override
            void bind(PerfectStylePaletteAdapter adapter, PaletteItem paletteItem, boolean selected) {
                this.adapter = adapter;
                this.item = paletteItem;
                // Palette rows never use the activated state of the whole row; the cover shows
                // selection instead.
                this.itemView.setActivated(false);
                // bindChooser must run first because the next two calls use chooserPresenter;
                // setSelectedState clears all swatches and bindColor then restores the item's
                // saved index.
                bindChooser();
                setSelectedState(selected);
                bindColor();
                bindFavorite(selected);
            }

            private void setSelectedState(boolean selected) {
                this.selectedState = selected;
                this.chooserCover.setActivated(selected);
                // The cover takes taps only while the row is not selected, so the first tap
                // selects the row and later taps reach the swatches.
                this.chooserCover.setClickable(!selected);
                this.chooserPresenter.deselectAll();
            }

            private void bindColor() {
                this.chooserPresenter.bindColors(this.item.colorState.getColors());
                // A negative index means no swatch is saved, so all swatches stay deselected.
                if (this.item.getSelectedIndex() >= 0) {
                    this.chooserPresenter.select(this.item.getSelectedIndex());
                }
            }

            private void bindFavorite(boolean selected) {
                // The default visibility, View.GONE, hides the button.
                this.favoriteButton.setVisibility(this.item.favoriteVisibility);
                this.favoriteButton.setActivated(this.item.favoriteActivated);
                // The saved flags are always shown, but the button accepts taps only on the
                // selected row.
                this.favoriteButton.setEnabled(selected);
            }
        }

        static final class NoneViewHolder extends ColorViewHolder {
            @Override
            void bind(PerfectStylePaletteAdapter adapter, PaletteItem paletteItem, boolean selected) {
                // None rows show selection through the activated state of the whole row.
                this.itemView.setActivated(selected);
            }

            public NoneViewHolder(View view) {
                super(view);
            }
        }
    }

    static final class PaletteItem extends PaletteAdapter.ActivatedItem {
        /**
         * Color state of the row; reset, setColorState and setPalette replace it with a new
         * holder, and only clearSelection changes it in place.
         */
        private EyeShadowPanelController.PaletteHolder colorState;
        /**
         * The favorite button's visibility; see bindFavorite.
         */
        private int favoriteVisibility = View.GONE;
        private boolean favoriteActivated;
        private final ViewType type;

        public PaletteItem(SkuUnit2.Palette palette, ViewType viewType, PaletteItem paletteItem) {
            super(palette);
            this.type = viewType;
            if (paletteItem != null) {
                // With a parent item, the new state is built from the parent's state with the
                // selection cleared, and both favorite flags are carried over.
                this.colorState = new EyeShadowPanelController.PaletteHolder(paletteItem.colorState);
                this.colorState.clearSelection();
                this.favoriteVisibility = paletteItem.favoriteVisibility;
                this.favoriteActivated = paletteItem.favoriteActivated;
                return;
            }
            // Without a parent item, the row starts from its own palette.
            reset();
        }

        void reset() {
            // Builds a state that uses the item's own palette for both palette arguments, and
            // drops both favorite flags.
            this.colorState = new EyeShadowPanelController.PaletteHolder(getPalette(), getPalette());
            this.favoriteVisibility = View.GONE;
            this.favoriteActivated = false;
        }

        void setColorState(EyeShadowPanelController.PaletteHolder palette) {
            // null selects the shared EMPTY state; otherwise a new holder is built from the one
            // given.
            this.colorState = palette == null ? EyeShadowPanelController.PaletteHolder.EMPTY : new EyeShadowPanelController.PaletteHolder(palette);
        }

        /**
         * Returns a new holder built from the current state rather than the field itself.
         */
        EyeShadowPanelController.PaletteHolder copyState() {
            return new EyeShadowPanelController.PaletteHolder(this.colorState);
        }

        void setPalette(SkuUnit2.Palette palette) {
            // Builds a state from the item's own palette, the new palette and the previous state.
            this.colorState = new EyeShadowPanelController.PaletteHolder(getPalette(), palette, this.colorState);
        }

        void releaseColor() {
            this.colorState.clearSelection();
        }

        int getSelectedIndex() {
            return this.colorState.getSelectedIndex();
        }

        void setFavoriteVisibility(int visibility) {
            this.favoriteVisibility = visibility;
        }

        void setFavoriteActivated(boolean activated) {
            this.favoriteActivated = activated;
        }

        @Override
        public boolean isPendingDownload() {
            // Rows are never shown as waiting for a download.
            return false;
        }
    }

    /**
     * Each constant inflates its own row layout with an inflater from the parent's context,
     * without attaching it to the parent; the constant's ordinal is the view type.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<ColorViewHolder> {
        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return create(layoutInflater, viewGroup);
            }

            public ColorViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new ColorViewHolder.NoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PALETTE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return create(layoutInflater, viewGroup);
            }

            public ColorViewHolder create(LayoutInflater inflater, ViewGroup parent) {
                return new ColorViewHolder.PaletteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, parent, false));
            }
        }
    }
}
