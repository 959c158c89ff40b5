/*
 * Hair-dye color panel on top of BeautyToolPanelAdapter, with panelSize colors per palette. Item
 * views are cached by palette name and reused in place of convertView. For positions above 0, an
 * Rx chain takes the colors the view already holds, or loads the palette's colors off the main
 * thread. It then draws a two-color drawable or a texture. Running loads are tracked in a
 * CompositeDisposable, removed from it when they end, and all cancelled by dispose().
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPalette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

public class HairDyePanelAdapter extends BeautyToolPanelAdapter {
    /**
     * Colors per palette. It is passed to getPalettes and is also the size a registered palette
     * must have to be appended.
     */
    private final int panelSize;

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Palette name to item view, so the same row keeps returning the same view object.
     */
    private Map<String,ColorPaletteItemView> viewCache = new HashMap<>();

    @SuppressLint("CheckResult")
    HairDyePanelAdapter(final Context ctx, final BeautyMode mode,int count) {
        super(ctx,mode,count);
        this.panelSize = count;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position 0 maps to ColorPalette.NONE, whose name keys the "none" view.
        ColorPalette data = getSourceAt(position);
        final ColorPaletteItemView view = this.getViewFor(data.getName());
        if (position == 0) {
            view.findViewById(R.id.nullItemBackground).setBackgroundResource(R.drawable.texture_contact_none);
            view.findViewById(R.id.whiteBorder).setVisibility(View.GONE);
        } else {
            // The one-element array lets the doFinally action reach the Disposable that subscribe
            // assigns afterwards.
            final Disposable[] self = new Disposable[1];
            self[0] =
                    Single
                            .fromCallable(new Callable<List<ColorData>>() {
                                @Override
                                public List<ColorData> call() throws Exception {
                                    return view.getMakeupColors();
                                }
                            })
                            .flatMap(new Function<List<ColorData>, SingleSource<List<ColorData>>>() {
                                @Override
                                public SingleSource<List<ColorData>> apply(List<ColorData> colorData) throws Exception {
                                    // Any earlier load on this view is cancelled before a new one
                                    // starts.
                                    view.cancelLoading();
                                    // Use the colors the view already holds; otherwise query them for this position.
                                    return !CollectionUtils.isEmpty(colorData) ? Single.just(colorData) : loadColors(position);
                                }
                            })
                            .doFinally(new Action() {
                                @Override
                                public void run() throws Exception {
                                    // self[0] can still be null here: when the view already has
                                    // colors, the chain completes synchronously inside subscribe,
                                    // before the assignment.
                                    if (self[0] != null) {
                                        disposables.delete(self[0]);
                                    }
                                }
                            })
                            .subscribe(new Consumer<List<ColorData>>() {
                                @Override
                                public void accept(List<ColorData> colorData) throws Exception {
                                    List<ColorData> colorDataList = new ArrayList<>();
                                    if (!CollectionUtils.isEmpty(colorData))
                                        colorDataList.addAll(colorData);
                                    view.setMakeupColors(colorDataList);
                                    // Exactly two colors use the drawable path. Any other count,
                                    // such as 1 or 3, falls back to a texture from the palette's
                                    // first color.
                                    if (!CollectionUtils.isEmpty(colorDataList) && colorDataList.size() == 2) {
                                        view.loadDrawableAsync(colorDataList);
                                    } else {
                                        view.loadTexture(context, getColorAt(position));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // On a failed load, the item still shows the texture of the
                                    // palette's first color.
                                    view.loadTexture(context, getColorAt(position));
                                }
                            });
            // A load that already ended (the view's own colors) is not kept.
            if (!self[0].isDisposed()) {
                disposables.add(self[0]);
            }
        }
        viewCache.put(data.getName(),view);
        return view;
    }

    @Override
    protected void collectSources(List<ColorPalette> items, BeautyMode mode) {
        String lastSelectName = BeautyRegistry.getCurrent().getName(mode);
        if (!names.contains(lastSelectName) && PanelDataCenter.hasColorPalette(lastSelectName)) {
            final ColorPalette lastSelectedColorDesc = PanelDataCenter.getColorPalette(lastSelectName);
            final List<ColorData> newColorDataList = PanelDataCenter.getColors(lastSelectedColorDesc);
            // For example, with panelSize 2, a registered palette with 1 color, or none, is not
            // appended.
            if(CollectionUtils.isEmpty(newColorDataList) || newColorDataList.size() != panelSize){
                return;
            }
            for (ColorPalette descriptor : items) {
                if (SkuUnit2.sameColors(PanelDataCenter.getColors(descriptor), descriptor.getColorCount(), newColorDataList, lastSelectedColorDesc.getColorCount())) {
                    return;
                }
            }
            items.add(lastSelectedColorDesc);
        }

    }

    private ColorPaletteItemView getViewFor(final String pid) {
        final ColorPaletteItemView picv;
        // An empty name never reads the cache, so every such call builds a new view.
        if (TextUtils.isEmpty(pid)) {
            picv = new ColorPaletteItemView(this.context, R.layout.hair_dye_color_select_items);
        } else {
            final ColorPaletteItemView cached = viewCache.get(pid);
            if (cached == null) {
                picv = new ColorPaletteItemView(this.context, R.layout.hair_dye_color_select_items);
            } else {
                picv = cached;
            }
        }

        return picv;
    }

    int getPanelSize() {
        return panelSize;
    }

    ColorPalette getSelectedSource() {
        // The selected position comes from SelectionAdapter. Position 0 or one out of range gives
        // ColorPalette.NONE.
        return getSourceAt(getSelectedPosition());
    }

    List<ColorData> getSourceColors(final ColorPalette source) {
        List<ColorData> addColorList = new ArrayList<>();
        // Blocks the caller until the colors arrive. A null or empty result gives an empty list.
        List<ColorData> colorDataList = PanelDataCenter.getColorsAsync(source).blockingGet();
        if(!CollectionUtils.isEmpty(colorDataList)){
            addColorList.addAll(colorDataList);
        }
        return addColorList;
    }

    /**
     * Returns an adapter position, so index i becomes i+1: with items [A, B], "b" gives 2. The
     * comparison ignores case. An empty name or empty list gives 0, and a name not found gives -1.
     */
    int indexOfName(String name) {
        if (TextUtils.isEmpty(name) || CollectionUtils.isEmpty(items)) {
            return 0;
        } else {
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index).getName().equalsIgnoreCase(name)) {
                    return index + 1;
                }
            }
            return -1;
        }
    }

    private Single<List<ColorData>> loadColors(int position) {
        // The query runs on YmkDatabase.scheduler and results come back on the main thread, where
        // the subscriber touches views.
        return PanelDataCenter.getColorsAsync(getSourceAt(position))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * @return NONE color palette if position is zero.
     */
    private ColorPalette getSourceAt(final int position) {
        // Positions outside 1..items.size() all map to NONE.
        if(CollectionUtils.isEmpty(items) || position <= 0 || position > items.size()){
            return ColorPalette.NONE;
        }else{
            return items.get(position - 1);
        }
    }

    void dispose() {
        // In RxJava, a disposed CompositeDisposable disposes anything added later at once, so
        // getView loads started afterwards are cancelled.
        disposables.dispose();
    }
}
