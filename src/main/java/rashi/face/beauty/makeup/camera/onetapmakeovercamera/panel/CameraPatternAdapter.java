package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.BasePatternAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.FragmentListAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;

/**
 * The pattern lists of the live camera's makeup panels (the palette lists are CameraPaletteAdapter).
 * The nested classes pick the row layouts of each feature; the video camera and the large layout
 * use the video "none" rows.
 */
public abstract class CameraPatternAdapter extends FragmentListAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.InplaceViewHolder> {

    /**
     * Static like CameraPaletteAdapter's: the enum constants that inflate the rows cannot reach
     * the adapter, so the most recently built adapter decides for all of them.
     */
    private static boolean isVideo;

    CameraPatternAdapter(Fragment panel, RecyclerView recyclerView,
            List<? extends SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder>> viewTypes,
            boolean isVideoMode) {
        super(panel, recyclerView, viewTypes);
        isVideo = isVideoMode || CameraCtrl.isLargeLayout(panel.getActivity().getIntent());
    }

    /**
     * Replaces the rows with one per pattern. The rows are built on the database thread and shown
     * on the main thread; the returned Single gives them once they are shown.
     */
    public Single<List<BasePatternAdapter.PatternItem>> setHolders(final List<SkuUnit2.Pattern2> patterns) {
        final List<BasePatternAdapter.PatternItem> items = new ArrayList<>();
        return Single.fromCallable(() -> collect(patterns, items))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::replaceItems);
    }

    List<BasePatternAdapter.PatternItem> collect(List<SkuUnit2.Pattern2> patterns, List<BasePatternAdapter.PatternItem> items) {
        for (SkuUnit2.Pattern2 pattern : patterns) {
            items.add(createItem(pattern));
        }
        return items;
    }

    @Override
    protected BasePatternAdapter.PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    /** True when a row is selected. */
    public boolean isPatternSelected() {
        return isValidPosition(getFirstSelectedPosition());
    }

    /** The view type of the rows that show a pattern (the custom row of getPalettesForSelection). */
    abstract int patternViewType();

    @Override
    protected int getPatternViewType() {
        return patternViewType();
    }

    @Override
    public int getItemViewType(int position) {
        return patternViewType();
    }

    static BasePatternAdapter.InplaceViewHolder inflate(LayoutInflater inflater, ViewGroup parent, int layout) {
        return new BasePatternAdapter.InplaceViewHolder(inflater.inflate(layout, parent, false));
    }

    /** One row type: every row shows a pattern. */
    public static class LivePatternAdapter extends CameraPatternAdapter {

        public LivePatternAdapter(Fragment panel, RecyclerView recyclerView, boolean isVideoMode) {
            super(panel, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        int patternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        public enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            PATTERN {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent, R.layout.item_pattern);
                }
            }
        }
    }

    /** The blush panel's pattern list. */
    public static class LivePatternExAdapter extends LivePatternAdapter {

        public LivePatternExAdapter(Fragment panel, RecyclerView recyclerView, boolean isVideoMode) {
            super(panel, recyclerView, isVideoMode);
        }
    }

    /** Contour patterns, drawn as the face areas that they cover. */
    public static class LiveContourPatternAdapter extends CameraPatternAdapter {

        public LiveContourPatternAdapter(Fragment panel, RecyclerView recyclerView, boolean isVideoMode) {
            super(panel, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        int patternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        public enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            PATTERN {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent, R.layout.item_contour_pattern);
                }
            }
        }
    }

    /** Lipstick textures (matte, gloss, ...), one row each. */
    public static class LipstickPatternAdapter extends LivePatternAdapter {

        public LipstickPatternAdapter(Fragment panel, RecyclerView recyclerView, boolean isVideoMode) {
            super(panel, recyclerView, isVideoMode);
        }
    }

    /**
     * Eye colours: the first row takes the colour off; the others are the patterns. A pattern of
     * a product (one with a SKU) and a built-in one have rows of their own, and so do their
     * "none" rows.
     */
    public static class CameraEyeColorPatternAdapter extends CameraPatternAdapter {

        public CameraEyeColorPatternAdapter(Fragment panel, RecyclerView recyclerView, boolean isVideoMode) {
            super(panel, recyclerView, Arrays.asList(ViewType.values()), isVideoMode);
        }

        @Override
        int patternViewType() {
            return ViewType.PATTERN_MAIN_SKU.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            final boolean fromSku = getItem(position).getPattern().getSku() != null;
            if (position == 0) {
                return (fromSku ? ViewType.NONE_SKU : ViewType.NONE_BUILT_IN).ordinal();
            }
            return (fromSku ? ViewType.PATTERN_MAIN_SKU : ViewType.PATTERN_BUILT_IN).ordinal();
        }

        public enum ViewType implements SelectableAdapter.ViewHolderFactory<BasePatternAdapter.InplaceViewHolder> {
            NONE_SKU {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent, isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera);
                }
            },
            NONE_BUILT_IN {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent, isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera);
                }
            },
            PATTERN_MAIN_SKU {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent, R.layout.item_pattern_eye_color_pattern_consultation);
                }
            },
            PATTERN_BUILT_IN {
                @Override
                public BasePatternAdapter.InplaceViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent, R.layout.item_pattern_eye_color_pattern_consultation);
                }
            }
        }
    }
}
