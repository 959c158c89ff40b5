/*
 * Shows a bottom bar with up to two product color swatches for the current SKU set, and tapping a
 * swatch opens the cart for its palette. show() makes the bar visible and starts a reactive
 * pipeline. The pipeline pairs the first two bitmaps from the data source with the SKU metadata of
 * the primary pattern's first two palette GUIDs. It keeps only pairs whose palette has a non-empty
 * URI and binds them on the main thread. Each refresh disposes the previous subscription, so only
 * the latest pipeline touches the views. An error or an empty result hides the bar.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.net.URI;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSetSupportedPattern;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.GenericItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.ItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

public final class TwoProductsShoppingCartBottomBar {
    private final Activity activity;
    private final View bottomBar;
    private final SkuSetUnit skuProvider;
    private final DataSource2 dataSource;
    private final BeautyMode beautyMode;

    private View firstSubProductView;
    private View secondSubProductView;
    private ImageView firstColorBall;
    private ImageView secondColorBall;
    /**
     * Starts as an already disposed handle so the first refresh can dispose it without a null
     * check.
     */
    private Disposable subscription = Disposables.disposed();

    @FunctionalInterface
    public interface DataSource2 {
        /**
         * The default emits nothing, so the pipeline ends with an empty list and the bar is
         * hidden.
         */
        DataSource2 DEFAULT_DATA_SOURCE = () -> Observable.empty();

        Observable<List<Bitmap>> updateData();
    }

    /**
     * Pairs a swatch bitmap with the palette metadata it was zipped with, in order.
     */
    private static final class PaletteItem {
        Bitmap bitmap;
        SkuUnit2.Palette metadata;

        PaletteItem(Bitmap bitmap, SkuUnit2.Palette metadata) {
            this.bitmap = bitmap;
            this.metadata = metadata;
        }
    }

    public static final class Builder {
        private final Activity activity;
        private final View bottomBarView;
        private final SkuSetUnit skuProvider;
        private final BeautyMode beautyMode;
        private DataSource2 dataSource = DataSource2.DEFAULT_DATA_SOURCE;

        public Builder(Activity activity, View bottomBarView, SkuSetUnit skuProvider, BeautyMode beautyMode) {
            this.activity = activity;
            this.bottomBarView = bottomBarView;
            this.skuProvider = skuProvider;
            this.beautyMode = beautyMode;
        }

        /**
         * A null source falls back to the empty default, so dataSource is never null.
         */
        public Builder setDataSource(DataSource2 dataSource) {
            if (dataSource == null) {
                this.dataSource = DataSource2.DEFAULT_DATA_SOURCE;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }
    }

    private TwoProductsShoppingCartBottomBar(Builder builder) {
        this.activity = builder.activity;
        this.bottomBar = builder.bottomBarView.findViewById(R.id.twoProductsShoppingCartBottomBar);
        this.skuProvider = builder.skuProvider;
        this.dataSource = builder.dataSource;
        this.beautyMode = builder.beautyMode;

        // If the layout lacks the bar, the sub views stay null and show and hide do nothing.
        if (bottomBar == null) {
            return;
        }

        firstSubProductView = bottomBar.findViewById(R.id.firstSubProduct);
        secondSubProductView = bottomBar.findViewById(R.id.secondSubProduct);

        firstColorBall = (ImageView) bottomBar.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = (ImageView) bottomBar.findViewById(R.id.secondSubProductColorBall);
    }

    public void show() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            refreshBottomBar();
        }
    }

    public void hide() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private static boolean isValidUri(URI uri) {
        // A URI counts only when it is present and its string form is non-empty.
        return uri != null && !uri.toString().isEmpty();
    }

    private void refreshBottomBar() {
        subscription.dispose();
        SkuSetSupportedPattern primaryPattern = skuProvider.getCurrentSkuSet().getPrimaryPattern();
        // Without a primary pattern there are no palettes to show, so the bar is hidden and no
        // pipeline starts.
        if (primaryPattern == null) {
            hide();
            return;
        }

        subscription = dataSource.updateData()
                .flatMapIterable((List<Bitmap> bitmaps) -> requireTwoBitmaps(bitmaps))
                .take(2L)
                .zipWith(fetchPaletteSkus(primaryPattern), PaletteItem::new)
                .filter((PaletteItem p) -> isValidPaletteItem(p))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindProducts, this::onUpdateError);
    }

    private static Iterable<Bitmap> requireTwoBitmaps(List<Bitmap> bitmaps) throws Exception {
        // Fewer than two bitmaps raises an error, which reaches onUpdateError and hides the bar.
        if (bitmaps.size() < 2) {
            throw new IllegalArgumentException("The size of bitmaps is less than 2");
        }
        return bitmaps;
    }

    private static boolean isValidPaletteItem(PaletteItem p) throws Exception {
        return isValidUri(p.metadata.getUri());
    }

    private void bindProducts(List<PaletteItem> paletteItems) throws Exception {
        ItemAction action = new GenericItemAction();
        // toList emits a list even when nothing passed, so empty here means no pair survived the
        // URI filter.
        if (CollectionUtils.isEmpty(paletteItems)) {
            hide();
        } else if (paletteItems.size() == 1) {
            firstSubProductView.setVisibility(View.VISIBLE);
            secondSubProductView.setVisibility(View.GONE);

            firstColorBall.setImageBitmap(paletteItems.get(0).bitmap);
            firstSubProductView.setOnClickListener(view -> onSingleItemClick(action, paletteItems, view));
        } else {
            firstSubProductView.setVisibility(View.VISIBLE);
            secondSubProductView.setVisibility(View.VISIBLE);

            firstColorBall.setImageBitmap(paletteItems.get(0).bitmap);
            secondColorBall.setImageBitmap(paletteItems.get(1).bitmap);
            firstSubProductView.setOnClickListener(view -> onFirstItemClick(action, paletteItems, view));
            secondSubProductView.setOnClickListener(view -> onSecondItemClick(action, paletteItems, view));
        }
    }

    private void onSingleItemClick(ItemAction action, List<PaletteItem> paletteItems, View view) {
        action.openCart(activity, paletteItems.get(0).metadata);
    }

    private void onFirstItemClick(ItemAction action, List<PaletteItem> paletteItems, View view) {
        action.openCart(activity, paletteItems.get(0).metadata);
    }

    private void onSecondItemClick(ItemAction action, List<PaletteItem> paletteItems, View view) {
        action.openCart(activity, paletteItems.get(1).metadata);
    }

    private void onUpdateError(Throwable e) throws Exception {
        // Errors are logged and only hide the bar.
        Log.e("TwoProductsShoppingCartBottomBar", "Something wrong when TwoProductsShoppingCartBottomBar update data.", e);
        hide();
    }

    private Observable<SkuUnit2.Palette> fetchPaletteSkus(SkuSetSupportedPattern primaryPattern) {
        // The primary pattern's palette GUIDs are read once and must number at least two, or the
        // stream errors. The first two are then looked up in order.
        return Single.just(primaryPattern)
                .map(SkuSetUnit.SkuSetData::getPaletteGuids)
                .flattenAsObservable((List<String> paletteIDs) -> requireTwoPaletteIds(paletteIDs))
                .take(2L)
                .map(paletteGuid -> fetchSkuMetadata(paletteGuid));
    }

    private static Iterable<String> requireTwoPaletteIds(List<String> paletteIDs) throws Exception {
        if (paletteIDs.size() < 2) {
            throw new IllegalArgumentException("The size of paletteIDs is less than 2");
        }
        return paletteIDs;
    }

    private SkuUnit2.Palette fetchSkuMetadata(String paletteGuid) throws Exception {
        // Looks up metadata by the beauty mode's feature type name and the palette GUID,
        // restricted by the SKU white list.
        SkuMetadata metadata = SkuManager.getInstance().findMetadataByName(beautyMode.getFeatureType().toString(), paletteGuid, SkuUnit2.getSkuWhiteList());
        return new SkuUnit2.Palette(metadata, paletteGuid);
    }
}
