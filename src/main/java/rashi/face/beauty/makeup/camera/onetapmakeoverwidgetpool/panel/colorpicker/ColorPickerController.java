package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.a_2;

/**
 * Contract for the color picker panel. Palette loading and reset return an a_2 value. Selection,
 * visibility and the apply, cancel, save and clear actions are plain void callbacks.
 */
public interface ColorPickerController {

    void onRelease();

    a_2 reset();

    a_2 loadPalette();

    a_2 loadPaletteFromColors(int c1, int c2, int c3, int c4, int c5);

    a_2 loadPaletteFromAdjust(int r, int g, int b, int b1, int b2, int h, int s);

    a_2 loadPaletteFor(ColorPickerAdjuster.ColorPattern category);

    void selectColor(int index);

    void setColors(List<YMKPrimitiveData.ColorData> colors);

    void onShow();

    void onHide();

    void onApply();

    void onCancel();

    void onSave();

    void onClear();

    /**
     * Every void method does nothing, and every a_2 method returns a_2.b() without reading its
     * arguments.
     */
    class NoOpColorPickerController implements ColorPickerController {
        @Override
        public void onRelease() { }

        @Override
        public a_2 reset() {
            return a_2.b();
        }

        @Override
        public a_2 loadPalette() {
            return a_2.b();
        }

        @Override
        public a_2 loadPaletteFromAdjust(int r, int g, int b, int b1, int b2, int h, int s) {
            return a_2.b();
        }

        @Override
        public a_2 loadPaletteFor(ColorPickerAdjuster.ColorPattern category) {
            return a_2.b();
        }

        @Override
        public a_2 loadPaletteFromColors(int c1, int c2, int c3, int c4, int c5) {
            return a_2.b();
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
    }
}
