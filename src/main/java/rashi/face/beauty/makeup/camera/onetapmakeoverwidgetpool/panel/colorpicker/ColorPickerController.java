/*
 * Declares what a color picker panel can be asked to do and gives a do-nothing implementation of
 * it. Loading, reset, color preparation and export return a Completable that a caller can chain or
 * wait on. Lifecycle, selection and the panel's button actions return nothing. Nothing in the
 * interface itself fixes the order in which these calls must come.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * Contract for the color picker panel. Palette loading and reset return a Completable. Selection,
 * visibility and the apply, cancel, save and clear actions are plain void callbacks.
 */
public interface ColorPickerController {

    void onRelease();

    Completable reset();

    Completable loadPalette();

    /**
     * Takes five colors, the same count as the five swatch views that ColorPickerRow builds by
     * default.
     */
    Completable loadPaletteFromColors(int c1, int c2, int c3, int c4, int c5);

    Completable loadPaletteFromAdjust(int r, int g, int b, int b1, int b2, int h, int s);

    Completable loadPaletteFor(ColorPickerAdjuster.ColorPattern category);

    void selectColor(int index);

    /**
     * Takes the same ColorData list type that ColorPickerRow.updateColors displays and
     * PalettePresetHolder.getColors returns.
     */
    void setColors(List<YMKPrimitiveData.ColorData> colors);

    void onShow();

    void onHide();

    void onApply();

    void onCancel();

    void onSave();

    void onClear();

    Completable prepareColors();

    Completable exportSkuSet();

    void onUploadConfirmed();

    /**
     * Every void method does nothing, and every Completable method returns Completable.complete() without reading its
     * arguments.
     */
    class NoOpColorPickerController implements ColorPickerController {
        @Override
        public void onRelease() { }

        @Override
        public Completable reset() {
            // Completable.complete() signals completion as soon as it is subscribed, so a chain
            // built on this with andThen goes straight on to its next step.
            return Completable.complete();
        }

        @Override
        public Completable loadPalette() {
            return Completable.complete();
        }

        @Override
        public Completable loadPaletteFromAdjust(int r, int g, int b, int b1, int b2, int h, int s) {
            return Completable.complete();
        }

        @Override
        public Completable loadPaletteFor(ColorPickerAdjuster.ColorPattern category) {
            return Completable.complete();
        }

        @Override
        public Completable loadPaletteFromColors(int c1, int c2, int c3, int c4, int c5) {
            return Completable.complete();
        }

        @Override
        public void selectColor(int index) { }

        @Override
        public void setColors(List<YMKPrimitiveData.ColorData> colors) { }

        @Override
        public void onShow() { }

        @Override
        public void onHide() { }

        @Override
        public void onApply() { }

        @Override
        public void onCancel() { }

        @Override
        public void onSave() { }

        @Override
        public void onClear() { }

        @Override
        public Completable prepareColors() {
            return Completable.complete();
        }

        @Override
        public Completable exportSkuSet() {
            return Completable.complete();
        }

        @Override
        public void onUploadConfirmed() { }
    }
}
