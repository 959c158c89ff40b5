package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.lipstick;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.PaletteAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

/**
 * The editor's lip colour panel, written from the makeup menu's use of it (the feature panel it
 * opens for BeautyMode.LIP_STICK) after the sibling panels (BlushPanel, DoubleEyelidPanel): the lip
 * colour palettes of the SKU unit and an intensity seek bar. A picked palette or a drag is written
 * into the edit session's lip colour and restyled; the none entry removes the lip colour.
 */
public class LipstickPanel extends EditingSessionPanel {
    /** The intensity a first lip colour starts at. */
    private static final int DEFAULT_STRENGTH = 50;

    private SeekBarUnit seekBarUnit;
    private SkuUnit2 skuUnit;
    private RecyclerView colorGridView;
    private LipstickPaletteAdapter paletteAdapter;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bar comes first: the SKU unit is built with it.
        initSeekBar();
        skuUnit = new SkuUnit2.Builder(this)
                .setOnSkuChangedListener((unit, meta, isBottom) -> fetchPalettes())
                .withSeekBar(0, seekBarUnit)
                .build();
        colorGridView = findView(R.id.colorGridView);
        fetchPalettes();
    }

    /**
     * As the sibling panels: the template's SKU (else the unit's default) is selected, then the SKU bar
     * offers the other SKUs (a pick lists that SKU's palettes) and the palettes are listed.
     */
    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        return applySkuPanel(skuUnit).ignoreElement().observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> {
            skuUnit.setupPanel();
            fetchPalettes();
        });
    }

    private void initSeekBar() {
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                // Only user drags restyle; while tracking only a preview runs, releasing commits.
                if (fromUser && getEditSession().getLipColor() != null) {
                    getEditSession().getLipColor().setStrength(progress);
                    applyStyle(!isTracking);
                }
            }
        };
        seekBarUnit.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        final MakeupState.LipColorItem lipColor = getEditSession().getLipColor();
        seekBarUnit.setProgress(lipColor != null ? (int) lipColor.getStrength() : DEFAULT_STRENGTH);
    }

    /** The SKU unit's palettes are read off the main thread and shown on it. */
    private void fetchPalettes() {
        addDisposable(Single.fromCallable(skuUnit::getPalettes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setPalettes, error -> Log.e("LipstickPanel", "getPalettes", error)));
    }

    private void setPalettes(List<SkuUnit2.Palette> palettes) {
        paletteAdapter = new LipstickPaletteAdapter(getActivity(), palettes);
        paletteAdapter.setClickListener(LipstickPaletteAdapter.ViewType.NONE.ordinal(), this::onPaletteTapped);
        paletteAdapter.setClickListener(LipstickPaletteAdapter.ViewType.COLOR.ordinal(), this::onPaletteTapped);
        colorGridView.setAdapter(paletteAdapter);
        selectSessionPalette();
    }

    /** Marks the palette of the session's lip colour, or the none entry when there is none. */
    private void selectSessionPalette() {
        final MakeupState.LipColorItem lipColor = getEditSession().getLipColor();
        for (int position = 0; position < paletteAdapter.getItemCount(); position++) {
            if (paletteAdapter.isDefaultPosition(position)
                    ? lipColor == null
                    : lipColor != null && paletteAdapter.getItem(position).getPalette().getGuid().equals(lipColor.getPaletteId())) {
                paletteAdapter.selectSingle(position);
                return;
            }
        }
    }

    /** Tapping the selected entry again changes nothing; the tap is always handled. */
    private boolean onPaletteTapped(SelectableAdapter.SelectableViewHolder holder) {
        final int position = holder.getAdapterPosition();
        if (position == paletteAdapter.getFirstSelectedPosition()) {
            return true;
        }
        paletteAdapter.selectSingle(position);
        if (paletteAdapter.isDefaultPosition(position)) {
            getEditSession().setLipColor(null);
        } else {
            applyPalette(paletteAdapter.getItem(position));
        }
        applyStyle(true);
        return true;
    }

    /**
     * The palette's colours at the seek bar's intensity, on the palette's first pattern; the lip
     * id and the gloss and shimmer come from the stored makeup params of that pattern and palette,
     * as MakeupState.createLipColorItem reads them.
     */
    private void applyPalette(PaletteAdapter.ActivatedItem item) {
        final SkuUnit2.Palette palette = item.getPalette();
        final List<SkuUnit2.Pattern2> patterns = paletteAdapter.getPatterns(skuUnit);
        final String patternId = patterns.isEmpty() ? "" : patterns.get(0).getGuid();
        final List<YMKPrimitiveData.ColorData> colors = PanelDataCenter.getColors((YMKPrimitiveData.ColorDescriptor) palette.getData());
        final PatternRecord.MakeupParams params = PanelDataCenter.getMakeupParams(patternId, palette.getGuid());
        getEditSession().setLipColor(new MakeupState.LipColorItem(palette.getMetadata(), patternId, palette.getGuid(), "",
                colors, seekBarUnit.getProgress(), params.getGloss(),
                new MakeupState.LipColorParams(params.parseShimmerColor(), params.getShimmerIntensity(), params.getShimmerDensity(), params.getShimmerGranularity())));
    }

    private void applyStyle(boolean lastMoment) {
        // The last step commits, previews and records; a drag in progress only previews.
        final BeautifierTaskInfo info = lastMoment ? BeautifierTaskInfo.builder().commit().preview().record().build() : BeautifierTaskInfo.builder().preview().build();
        Stylist.getInstance().prepare();
        applyStyle(new Stylist.StylistApply.ApplyBuilder(new MakeupState(getEditSession()), info)
                .setListener(Stylist.getInstance().applyCallback)
                .build());
    }
}
