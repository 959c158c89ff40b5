package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.WorkUnitFactory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.SelectableAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

/**
 * The editor's hair dye panel (the feature panel the makeup menu opens for BeautyMode.HAIR_DYE,
 * written from that use after the sibling panels): the SKU unit's hair dye palettes with a colour
 * and a shine seek bar. A picked palette is written into the edit session's hair dye with its
 * colours' intensities and shines, and restyled; the original entry removes the hair dye.
 *
 * Also the hair dye panels' shared seek bar loading (create): the selected palette's first color
 * gives the color bar its intensity and the shine bar its shine. A palette without colors leaves
 * both bars as they are.
 */
public class HairDyePanel extends EditingSessionPanel {

    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    private SkuUnit2 skuUnit;
    private RecyclerView colorGridView;
    private HairDyePaletteAdapter paletteAdapter;

    /** The palette colors are read off the main thread; the bars are set on it. */
    public static Completable create(final SkuUnit2 skuUnit, final SeekBarUnit colorSeekBar, final SeekBarUnit shineSeekBar) {
        return Single.fromCallable(skuUnit::getColors)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(colors -> Completable.fromRunnable(() -> applyColors(colors, colorSeekBar, shineSeekBar)));
    }

    private static void applyColors(List<? extends YMKPrimitiveData.Color> colors, SeekBarUnit colorSeekBar, SeekBarUnit shineSeekBar) {
        if (colors == null || colors.isEmpty()) {
            return;
        }
        YMKPrimitiveData.Color color = colors.get(0);
        colorSeekBar.setProgress(color.getIntensity());
        shineSeekBar.setProgress(color.getShineIntensity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek bars come first: the SKU unit is built with them.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                onBarDragged(this, progress, fromUser, isTracking);
            }
        };
        shineSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onChanged(int progress, boolean fromUser, boolean isTracking) {
                onBarDragged(this, progress, fromUser, isTracking);
            }
        };
        colorSeekBar.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        shineSeekBar.setCallback(WorkUnitFactory.forEditView(this).setMessage(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        skuUnit = new SkuUnit2.Builder(this)
                .setOnSkuChangedListener((unit, meta, isBottom) -> fetchPalettes())
                .withSeekBar(0, colorSeekBar)
                .withSeekBar(1, shineSeekBar)
                .build();
        colorGridView = findView(R.id.colorGridView);
        paletteAdapter = new HairDyePaletteAdapter(getActivity());
        paletteAdapter.setClickListener(HairDyePaletteAdapter.ViewType.ORIGINAL.ordinal(), this::onPaletteTapped);
        paletteAdapter.setClickListener(HairDyePaletteAdapter.ViewType.COLOR.ordinal(), this::onPaletteTapped);
        colorGridView.setAdapter(paletteAdapter);
        fetchPalettes();
    }

    /** As the sibling panels: the template's SKU (else the unit's default) is selected, then its palettes are listed. */
    @Override
    protected Completable prepareTemplate(MakeupTemplate template) {
        return applySkuPanel(skuUnit).ignoreElement().doOnComplete(this::fetchPalettes);
    }

    /** The SKU unit's palettes are read off the main thread and shown on it. */
    private void fetchPalettes() {
        addDisposable(Single.fromCallable(skuUnit::getPalettes)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setPalettes, error -> Log.e("HairDyePanel", "getPalettes", error)));
    }

    private void setPalettes(List<SkuUnit2.Palette> palettes) {
        paletteAdapter.setPalettes(palettes);
        final MakeupState.ContourItem hairDye = getEditSession().getHairDye();
        for (int position = 0; position < paletteAdapter.getItemCount(); position++) {
            final SkuUnit2.Palette palette = paletteAdapter.getItem(position).getPalette();
            if (HairDyePaletteAdapter.isOriginalFeature(palette)
                    ? hairDye == null
                    : hairDye != null && palette.getGuid().equals(hairDye.getPaletteId())) {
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
        final SkuUnit2.Palette palette = paletteAdapter.getItem(position).getPalette();
        if (HairDyePaletteAdapter.isOriginalFeature(palette)) {
            getEditSession().setHairDye(null);
            applyStyle(true);
            return true;
        }
        // The bars take the palette's first colour, then the palette is written at their values.
        addDisposable(create(skuUnit, colorSeekBar, shineSeekBar)
                .subscribe(() -> {
                    applyPalette(palette);
                    applyStyle(true);
                }, error -> Log.e("HairDyePanel", "create", error)));
        return true;
    }

    /** The palette's colours, each at the colour and shine bars' values. */
    private void applyPalette(SkuUnit2.Palette palette) {
        final List<YMKPrimitiveData.ColorData> colors = palette.getColors();
        final MakeupState.ContourItem hairDye = new MakeupState.ContourItem(
                new MakeupState.MakeupItem(palette.getMetadata(), "", palette.getGuid(), "", colors, colorSeekBar.getProgress()),
                (ColorPayload) null);
        final ImmutableList.Builder<Integer> intensities = ImmutableList.builder();
        final ImmutableList.Builder<Integer> shines = ImmutableList.builder();
        for (int i = 0; i < colors.size(); i++) {
            intensities.add(colorSeekBar.getProgress());
            shines.add(shineSeekBar.getProgress());
        }
        hairDye.setColorIntensities(intensities.build());
        hairDye.setShineIntensities(shines.build());
        getEditSession().setHairDye(hairDye);
    }

    /**
     * Only user drags restyle (a preview while tracking, releasing commits): every colour's
     * intensity (the colour bar) or shine (the shine bar) takes the bar's value.
     */
    private void onBarDragged(SeekBarUnit bar, int progress, boolean fromUser, boolean isTracking) {
        final MakeupState.ContourItem hairDye = getEditSession().getHairDye();
        if (!fromUser || hairDye == null) {
            return;
        }
        final List<Integer> values = bar == colorSeekBar ? hairDye.getColorIntensities() : hairDye.getShineIntensities();
        for (int i = 0; i < values.size(); i++) {
            values.set(i, progress);
        }
        if (bar == colorSeekBar) {
            hairDye.setStrength(progress);
        }
        applyStyle(!isTracking);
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
