/*
 * Shows eye-shadow palettes from a palette store in a grid, loading one category at a time off the
 * main thread. loadCategory records the chosen category and starts a background task. That task
 * reads either the user's palettes (colour count zero) or palettes with that colour count, swaps
 * them into the list on the main thread, and completes the returned future. Each item decides its
 * row type and grid span from its colour count, and the span lookup reads that span through the
 * adapter. Removing the selected palette moves the selection to the next palette and drops the
 * user-palette title once the store has no user palettes left.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SectionedAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

final class PaletteBrowserAdapter extends SectionedAdapter<PaletteBrowserAdapter.BrowserItem, PaletteBrowserAdapter.PreviewHolder> {
	
	/**
	 * The palette store is queried by the background task on every load, and again after each
	 * removal to see whether user palettes remain.
	 */
	private final SkuUnit2 skuRepository;
	
    /**
     * One lookup per adapter, handed out by getSpanSizeLookup so a GridLayoutManager can ask for
     * span sizes.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new BrowserSpanSizeLookup();
	
    /**
     * These drawables are passed to every row at bind time: drawableFirst is the unselected state
     * and drawableSecond the selected one, as the constructor assigns them.
     */
    private final Drawable drawableFirst;
	
    private final Drawable drawableSecond;
	
    /**
     * Starts as UNDEFINED, so any other category passed to loadCategory starts a load.
     */
    private EyeShadowPanel.PaletteCategory selectedCategory = EyeShadowPanel.PaletteCategory.UNDEFINED;
	
    /**
     * Future of the latest load; it is returned again when the same category is requested.
     */
    private ListenableFuture<Boolean> pendingPalettes;

    PaletteBrowserAdapter(final Activity activity, final Drawable unselectedDrawable, final Drawable selectedDrawable, final SkuUnit2 skuRepository) {
        super(activity, Arrays.asList(ViewType.values()));
		
        this.drawableFirst = unselectedDrawable;
        this.drawableSecond = selectedDrawable;
        this.skuRepository = skuRepository;
    }
	

    ListenableFuture<Boolean> loadCategory(final EyeShadowPanel.PaletteCategory paletteCategory) {
        // Asking again for the current category returns the existing future without reloading; for
        // example, loadCategory(COLOR_3) twice gives one task and the same future. Otherwise
        // selectedCategory switches at once, before the data arrives.
        if (paletteCategory == selectedCategory) {
            return pendingPalettes;
        }
		
        selectedCategory = paletteCategory;
		
        return pendingPalettes = startLoad(paletteCategory);
    }
	

    EyeShadowPanel.PaletteCategory getSelectedCategory() {
        return selectedCategory;
    }

	@Override
    public void onBindViewHolder(final PreviewHolder holder, final int position) {
		
        // The base bind runs first. For title rows, the colour and name setters below fall through
        // to the empty PreviewHolder versions.
        super.onBindViewHolder(holder, position);
		
        final BrowserItem browserItem = getItem(position);
		
        // Must come before setColors, because the coloured holders build their swatch panel in
        // bindDrawables and setColors writes into that panel.
        holder.bindDrawables(drawableFirst, drawableSecond);
        holder.setTitle(browserItem.getTitle());
        holder.setTitleColor(browserItem.getTitleColor());

        holder.setColors(browserItem.getPalette().getColors());
        // Only download-sourced palettes get a name here; all others get an empty string.
        holder.setPaletteName(browserItem.getPaletteName());
		
    }

	/** 
	 * 刪除该项
	 * @param position 位置
	 */
    @Override
    public final void removeItem(final int position) {
        // Positions are read before the removal, so position + 1 is the item just after the one
        // removed. Example: in [title, P1, P2, title, P3] with P2 selected at 2, position 3 is a
        // title and yields "", so position 4 supplies P3's guid.
        String nextPaletteName = "";
		/* 如果删除的是当前选中项，记下后面的调色盘以便重新选中 */
        if (getFirstSelectedPosition() == position) {
            // getPaletteName returns "" for title rows and past the end, which is what moves the
            // search one step further.
            nextPaletteName = getPaletteName(position + 1);
            if (TextUtils.isEmpty(nextPaletteName)) {
                nextPaletteName = getPaletteName(position + 2);
            }
        }
        // The item is taken straight out of listItems, and notifyDataSetChanged below refreshes
        // the whole list.
        listItems.remove(position);

        // Checks the palette store, not the list, for remaining user palettes.
        removeEmptyUserPalettesTitle();

        if (!TextUtils.isEmpty(nextPaletteName)) {
            // The palette is looked up again by guid, because the removal shifted every later
            // position.
            selectSingle(indexOfPalette(nextPaletteName));
        }

        notifyDataSetChanged();
    }

    private String getPaletteName(final int position) {
        // Guards getItem: a position at or beyond the count, or a title row, gives an empty string
        // instead of a guid.
        return (position >= getItemCount() || getItem(position).getViewType() == ViewType.TITLE.ordinal()) 
			? "" 
			: getItem(position).getPalette().getGuid();
    }

	/** 
	 * 返回用户调色盘是否为空
	 * @return
	 */
    private boolean hasNoUserPalettes() {
        return getUserPalettes().isEmpty();
    }

	/** 
	 * 没有用户调色盘时，移除“我的调色盘”标题
	 */
    private void removeEmptyUserPalettesTitle() {
        // Only the first item is checked, and its title must match the user-palette title ignoring
        // case.
        if (hasNoUserPalettes() && !listItems.isEmpty() 
			&& getItem(0).getViewType() == ViewType.TITLE.ordinal() 
			&& getItem(0).getTitle().equalsIgnoreCase(getUserPalettesTitle())) {
            listItems.remove(0);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // The row type comes from each item, so title and palette rows share one list; a plain
        // BrowserItem would report -1.
        return getItem(position).getViewType();
    }

	
    private ListenableFuture<Boolean> startLoad(final EyeShadowPanel.PaletteCategory paletteCategory) {
		
        // The task holds only a weak reference to this adapter.
        final LoadPalettesTask loadTask = new LoadPalettesTask(this, paletteCategory);
		
        loadTask.execute();
		
        // The future is set to true once the loaded items replace the list, which happens only
        // while the adapter is still reachable.
        return loadTask.result;
    }

	
    private static String getString(final int resourceId) {
        return Globals.getInstance().getString(resourceId);
    }

    private static String getUserPalettesTitle() {
        // The title reads as "<my palette> (<maximum>: 100)"; removeEmptyUserPalettesTitle
        // compares against exactly this text.
        return getString(R.string.beautifier_my_palette) + " (" + getString(R.string.common_maximum) + ": 100)";
    }

    /**
     * Wraps each stored user palette in a PaletteItem; the background task calls this for a
     * category with colour count zero.
     */
    private List<BrowserItem> getUserPalettes() {
		
        final List<SkuUnit2.Palette> pallets = skuRepository.getUserPalettes();
        final List<BrowserItem> items = new ArrayList<>();
		
        for (final SkuUnit2.Palette palette : pallets) {
            items.add(new BrowserItem.PaletteItem(palette));
        }

        return items;
    }

    /**
     * Wraps the palettes that have the given number of colours, e.g. 3 for a three-colour
     * category.
     */
    private List<BrowserItem> getPalettesByColorCount(final int number) {
		
        final List<BrowserItem> items = new ArrayList<>();
		
        for (final SkuUnit2.Palette palette : skuRepository.getPalettes(number)) {
            items.add(new BrowserItem.PaletteItem(palette));
        }
        
		return items;
		
    }

    GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }
	
	
	
    /**
     * Static, with a weak adapter reference, so a pending task does not keep the adapter
     * reachable. doInBackground reads palettes off the main thread, and onPostExecute delivers
     * them on the main thread.
     */
    private static final class LoadPalettesTask extends AsyncTask<Void, Void, List<PaletteBrowserAdapter.BrowserItem>> {
		
        private final EyeShadowPanel.PaletteCategory category;
        final SettableFuture<Boolean> result = SettableFuture.create();
        private final Reference<PaletteBrowserAdapter> adapterRef;

        private LoadPalettesTask(final PaletteBrowserAdapter adapter, final EyeShadowPanel.PaletteCategory category) {
            adapterRef = new WeakReference<>(adapter);
            this.category = category;
        }

        @Override
        protected List<BrowserItem> doInBackground(final Void... params) {
            final PaletteBrowserAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // A colour count of zero selects the user palettes; any other count selects
                // palettes of that size.
                return category.colorCount == 0 ? adapter.getUserPalettes() : adapter.getPalettesByColorCount(category.colorCount);
            }
			
            // A collected adapter yields null, which deliverResult ignores, since its own lookup
            // finds no adapter either.
            return null;
        }

        @Override
        protected void onPostExecute(final List<BrowserItem> palettes) {
            deliverResult(palettes);
        }

        protected void deliverResult(final List<BrowserItem> palettes) {
            final PaletteBrowserAdapter adapter = adapterRef.get();
			
            if (adapter != null) {
                // The whole list is replaced before the future completes, so listeners on the
                // future see the new items.
                adapter.replaceItems(palettes);
                result.set(true);
            }
			
        }
    }
	
	

    /**
     * An inner class, so it reads items and the item count through the enclosing adapter.
     */
    private class BrowserSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		
        BrowserSpanSizeLookup() {
			super();
            // Lets GridLayoutManager cache span indices instead of recomputing them from the start
            // of the list.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(final int position) {
			
            // An out-of-range position is logged with a stack trace and given span 1 instead of
            // throwing.
            if (!isValidPosition(position)) {
                Log.wtf(PaletteBrowserAdapter.class.getSimpleName(), "BrowserSpanSizeLookup#getSpanSize", new Throwable("position " + position + " is invalid, item count: " + getItemCount()));
                return 1;
            }
			
            // Palette rows return 1, while a plain BrowserItem returns 0.
            return getItem(position).getSpanSize();
        }
    }
	
	

    /**
     * In this base item, every getter returns a neutral value (type -1, span 0, empty strings,
     * colour 0) that subclasses override.
     */
    static class BrowserItem extends PaletteAdapter.ActivatedItem {

		public BrowserItem(final SkuUnit2.Palette item) {
            super(item);
        }

        public int getViewType() {
            return -1;
        }

        public int getSpanSize() {
            return 0;
        }

        public String getTitle() {
            return "";
        }

        public int getTitleColor() {
            return 0;
        }
		
		String getPaletteName() {
            return "";
        }

        static class PaletteItem extends BrowserItem {
			
            PaletteItem(final SkuUnit2.Palette palette) {
				super(palette);
            }

            @Override
            public int getViewType() {
				
                // Row type follows the colour count: 1 gives the single-colour row and 2 to 5 the
                // multi-colour row. Any other count, such as 0 or 6, falls through to TITLE.
                switch (getPalette().getColors().size()) {
                    case 1:
                        return PaletteBrowserAdapter.ViewType.PALETTE_SINGLE_COLOR.ordinal();
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return PaletteBrowserAdapter.ViewType.PALETTE_MULTI_COLOR.ordinal();
                }
				
                return PaletteBrowserAdapter.ViewType.TITLE.ordinal();
            }

            @Override
            String getPaletteName() {
				
                // The cast throws ClassCastException if the palette's descriptor is not a
                // ColorDescriptor.
                final YMKPrimitiveData.ColorDescriptor colorDes = (YMKPrimitiveData.ColorDescriptor) getPalette().getDescriptor();
				
                return colorDes.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD ? colorDes.getName() : "";
            }

            @Override
            public int getSpanSize() {
                return 1;
            }
        }
    }
	

    /**
     * The base holder's setters do nothing, so each row type overrides only what its layout shows.
     */
    static class PreviewHolder extends PaletteAdapter.ColorHolder {
        public PreviewHolder(final View itemView) {
            super(itemView);
        }

        public void bindDrawables(final Drawable unselectedDrawable, final Drawable selectedDrawable) {
        }

        public void setColors(final List<YMKPrimitiveData.ColorData> colors) {
        }

        public void setTitleColor(final int color) {
        }

        public void setTitle(final String title) {
        }

        public void setPaletteName(final String paletteName) {
        }

        static class TitleHolder extends PreviewHolder {
			
            private final TextView titleView;

            public TitleHolder(final View itemView) {
                super(itemView);
				
                titleView = findView(R.id.titleTextView);
            }

			@Override
            public void setTitle(final String title) {
				
                // An empty or null title hides the view but keeps its space in the layout.
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.INVISIBLE);
                }
				
                else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
				
            }

			@Override
            public void setTitleColor(final int color) {
                titleView.setTextColor(color);
            }
        }

        static class NamedPreviewHolder extends PreviewHolder {
			
            private final TextView paletteNameView;

            /**
             * Built in bindDrawables on every bind; setColors reads it, so it must be set first.
             */
            ColorSwatchPanel previewer;

            public NamedPreviewHolder(final View itemView) {
                super(itemView);
				
                paletteNameView = findView(R.id.colorPreviewerPaletteName);
            }

			@Override
            public void setColors(final List<YMKPrimitiveData.ColorData> colors) {
				
                // The previewer must already have been built by bindDrawables in the same bind.
                previewer.bindColors(colors);
            }

            @Override
            public void setPaletteName(final String paletteName) {
                paletteNameView.setText(paletteName);
            }
        }

        static class SingleColorHolder extends NamedPreviewHolder {
            SingleColorHolder(final View itemView) {
				super(itemView); 
			}

            @Override
            public void bindDrawables(final Drawable unselectedDrawable, final Drawable selectedDrawable) {
                // Builds a fresh panel on every bind, with a single swatch (colorChooser1) and no
                // arrows.
                previewer = new ColorSwatchPanel.Builder(itemView).setUnselectedDrawable(unselectedDrawable).setSelectedDrawable(selectedDrawable).setSwatchIds(ImmutableList.of(R.id.colorChooser1)).setArrowIds(Collections.emptyList()).build();
            }
        }

        static class MultiColorHolder extends NamedPreviewHolder {
            MultiColorHolder(final View itemView) {
				super(itemView); 
			}

            @Override
            public void bindDrawables(final Drawable unselectedDrawable, final Drawable selectedDrawable) {
                // No swatch ids are given here, unlike the single-colour holder, and the arrow
                // list is empty.
                previewer = new ColorSwatchPanel.Builder(itemView).setUnselectedDrawable(unselectedDrawable).setSelectedDrawable(selectedDrawable).setArrowIds(Collections.emptyList()).build();
            }
        }
    }

    /**
     * Declaration order fixes the ordinals used as view types: TITLE is 0, PALETTE_SINGLE_COLOR 1
     * and PALETTE_MULTI_COLOR 2.
     */
    enum ViewType implements SelectableAdapter.ViewHolderFactory<PreviewHolder> {
		
        TITLE {
			@Override
            public PreviewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_browser_title, parent, false);
                return new PreviewHolder.TitleHolder(view);
			}
        },
        PALETTE_SINGLE_COLOR {
			@Override
            public PreviewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_single_color, parent, false);
                return new PreviewHolder.SingleColorHolder(view);
			}
        },
        PALETTE_MULTI_COLOR {
			@Override
            public PreviewHolder createViewHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_multi_color, parent, false);
                return new PreviewHolder.MultiColorHolder(view);
			}
        }
    }
}
