/*
 * Base for one SKU section of the eyelashes panel, built around a SkuUnit2 that holds the chosen
 * pattern and palette. The constructor finds the section's view and grid and builds the SkuUnit2
 * with the item subtype, a settle callback, the host's current selection and an optional empty
 * entry. When a SKU settles, the host refreshes first and then the subclass's onApplied runs. The
 * load methods run their reads on an ObservableAsyncTask and hand the result to a SettableFuture,
 * which resolves with the list on success or fails with the task's error. The remaining methods
 * delegate selection and state queries to SkuUnit2 or the host.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.eyelashes;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.utility.ObservableAsyncTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.SessionState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

abstract class SkuPanelBase {
    @NonNull
    private final EyelashesPanel panel;
    @NonNull
    private final SkuUnit2 skuManager;
    private final SkuUnit skuHelper;
    @NonNull
    protected final RecyclerView gridView;
    private final View itemView;

    protected SkuPanelBase(
            EyelashesPanel panel,
            View parent,
            @IdRes int id,
            ItemSubType itemSubType,
            boolean showEmpty) {
        this.panel = panel;

        // The parent must contain a view with this id, and that view must contain itemGridView;
        // otherwise the following lines dereference null.
        itemView = parent.findViewById(id);
        gridView = itemView.findViewById(R.id.itemGridView);
        // With no item animator, grid updates redraw without the default item animations.
        gridView.setItemAnimator(null);

        // Settling is forwarded to onSkuSelected, and the initial selection comes from the host
        // panel.
        SkuUnit2.Builder builder = new SkuUnit2.Builder(panel, itemView)
                .setItemSubTypes(itemSubType)
                .settledCallback((skuManager1, metadata, force, seriesCallback) -> onSkuSelected(skuManager1, metadata, force, seriesCallback))
                .selection(0, panel.getSelection());

        if (showEmpty) {
            builder.enableEmpty();
        }

        // The helper is created after the manager because it is built on the manager's panel.
        skuManager = builder.build();
        skuHelper = new SkuUnit(skuManager.getPanel());
    }

    /**
     * Refreshes the host before calling the subclass's onApplied, passing along the force flag and
     * the series callback.
     */
    private void onSkuSelected(SkuUnit2 skuManager, SkuMetadata metadata, boolean force, SkuUnit2.SeriesCallback seriesCallback) {
        panel.refreshAfterTask();
        onApplied(force, seriesCallback);
    }

    protected abstract void onApplied(boolean force, SkuUnit2.SeriesCallback seriesApplyCallback);

    @NonNull
    protected final EyelashesPanel getHost() {
        return panel;
    }

    protected final SkuUnit getSkuHelper() {
        return skuHelper;
    }

    protected final boolean isSkuReady() {
        return skuManager.isDefaultSku();
    }

    /**
     * Each call starts a new task that reads the manager's patterns off the caller's thread. The
     * returned future completes with that list or fails with the task's error.
     */
    final ListenableFuture<List<SkuUnit2.Pattern2>> loadPatterns() {
        final SettableFuture<List<SkuUnit2.Pattern2>> future = SettableFuture.create();
        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Pattern2>>() {
            @Override
            protected List<SkuUnit2.Pattern2> doInBackgroundWork(Void... voids) {
                return skuManager.getPatterns();
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Pattern2>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> task, List<SkuUnit2.Pattern2> list) {
                future.set(list);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Pattern2>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Works the same way as loadPatterns but reads the manager's palettes.
     */
    final ListenableFuture<List<SkuUnit2.Palette>> loadPalettes() {
        final SettableFuture<List<SkuUnit2.Palette>> future = SettableFuture.create();

        new ObservableAsyncTask<Void, Void, List<SkuUnit2.Palette>>() {
            @Override
            protected List<SkuUnit2.Palette> doInBackgroundWork(Void... voids) {
                return skuManager.getPalettes();
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<SkuUnit2.Palette>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, List<SkuUnit2.Palette> list) {
                future.set(list);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<SkuUnit2.Palette>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    /**
     * Static, so it needs no panel instance. It reads the colours for a descriptor through
     * PanelDataCenter on a worker.
     */
    static ListenableFuture<List<YMKPrimitiveData.ColorData>> loadCategoryItems(YMKPrimitiveData.ColorDescriptor colorDescriptor) {
        final SettableFuture<List<YMKPrimitiveData.ColorData>> future = SettableFuture.create();

        new ObservableAsyncTask<Void, Void, List<YMKPrimitiveData.ColorData>>() {

            @Override
            protected List<YMKPrimitiveData.ColorData> doInBackgroundWork(Void... voids) {
                return PanelDataCenter.getColors(colorDescriptor);
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<YMKPrimitiveData.ColorData>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<YMKPrimitiveData.ColorData>> task, List<YMKPrimitiveData.ColorData> list) {
                future.set(list);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<YMKPrimitiveData.ColorData>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    /** The palette's colours, read on a worker as loadCategoryItems reads a descriptor's. */
    static ListenableFuture<List<YMKPrimitiveData.ColorData>> loadColors(YMKPrimitiveData.Palette palette) {
        final SettableFuture<List<YMKPrimitiveData.ColorData>> future = SettableFuture.create();

        new ObservableAsyncTask<Void, Void, List<YMKPrimitiveData.ColorData>>() {

            @Override
            protected List<YMKPrimitiveData.ColorData> doInBackgroundWork(Void... voids) {
                return PanelDataCenter.getColors(palette);
            }
        }.executeWith(new ObservableAsyncTask.EmptyCallback<List<YMKPrimitiveData.ColorData>>() {
            @Override
            public void onSuccess(ObservableAsyncTask<?, ?, List<YMKPrimitiveData.ColorData>> task, List<YMKPrimitiveData.ColorData> list) {
                future.set(list);
            }

            @Override
            public void onError(ObservableAsyncTask<?, ?, List<YMKPrimitiveData.ColorData>> task, Throwable error) {
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    @NonNull
    public final SkuUnit2 getSkuManager() {
        return skuManager;
    }

    public final void selectPattern(SkuUnit2.Pattern2 pattern) {
        skuManager.setPattern(pattern);
    }

    public final void selectPalette(SkuUnit2.Palette palette) {
        skuManager.setPalette(palette);
    }

    public final SkuUnit2.Pattern2 getSelectedPattern() {
        // Returns the manager's default pattern requested with true, which can differ from
        // getPattern, the manager's current pattern.
        return skuManager.getDefaultPattern(true);
    }

    public final SkuUnit2.Pattern2 getPattern() {
        return skuManager.getPattern();
    }

    public final SkuUnit2.Palette getPalette() {
        return skuManager.getPalette();
    }

    public final BeautyMode getBeautyMode() {
        return panel.getBeautyMode();
    }

    /**
     * Resetting only notifies the manager that the panel changed.
     */
    final void reset() {
        skuManager.notifyPanelChanged();
    }

    final boolean isSessionValid(@NonNull SessionState sessionState) {
        // True only when the session has edit data and that edit data has eyelashes.
        return sessionState.getEditData() != null && sessionState.getEditData().getEyelashes() != null;
    }

    /**
     * A section counts as available exactly when its manager has a banner.
     */
    public final boolean isAvailable() {
        return skuManager.hasBanner();
    }

    /**
     * NO_OP runs the empty static noop, giving callers a listener that does nothing.
     * FinishCallback below repeats the same shape with its own NO_OP.
     */
    interface FinishListener {
        FinishListener NO_OP = () -> noop();

        static void noop() {
        }

        void onFinished();
    }

    interface FinishCallback extends FinishListener {
        FinishCallback NO_OP = () -> noop();

        static void noop() {
        }

        void onFinished();
    }

    protected abstract boolean isSkuEnabled();

    /** The callback of a colour load (loadColors), closing its busy session when done. */
    abstract static class ColorsCallback extends CloseableTask<Object> {
        ColorsCallback(BusySession closeable) {
            super(closeable);
        }
    }

    /**
     * A future callback whose cleanup closes the BusySession given to its constructor, which
     * therefore must be non-null.
     */
    protected static abstract class CloseableTask<Result> extends DefaultFutureCallback<Result> {
        final BusySession closeable;

        CloseableTask(BusySession closeable) {
            this.closeable = closeable;
        }

        @Override
        public void cleanup() {
            closeable.close();
        }
    }
}
