package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;

/**
 * The hair dye panels' shared seek bar loading: the selected palette's first color gives the color
 * bar its intensity and the shine bar its shine. A palette without colors leaves both bars as they are.
 */
public final class HairDyePanel {

    private HairDyePanel() {
    }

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
}
