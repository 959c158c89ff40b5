/*
 * Runs a two-page color picker panel inside an activity's view tree. The basic page has a color
 * wheel, RGB number pickers and a brightness bar. The advanced page has CMYK, HSV, gloss, shimmer
 * and brow seek bars. One RGB state, held as doubles from 0 to 255 plus a brightness, sits at the
 * center: the wheel, the RGB pickers, the brightness bar and the CMYK and HSV bars all write it
 * through setRgb, which forwards it with the intensity value to the RGB listener. The other
 * controls on the same page are then resynced from that state. Pattern, shimmer and brow controls
 * leave RGB alone and report their own values to separate listeners, each of which starts as a
 * no-op.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewChain;
import com.pf.ymk.model.YMKPrimitiveData.ColorData;
import com.pf.ymk.model.YMKPrimitiveData.PaletteColor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord.MakeupParams;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget.OnValueChangeListener;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;

/**
 * All views are looked up under rootView, so the layout must hold every id used here; findViewById
 * returns null for an id it lacks.
 */
public class ColorPickerAdjuster {

    // Maximum value of an 8-bit color channel
    private static final int GAMUT = 255;

    private final Activity activity;
    private final View rootView;
    private final ViewFlipper pageFlipper;
    private final ColorWheelView colorWheel;
    private final ScrollableNumberPicker redPicker;
    private final ScrollableNumberPicker greenPicker;
    private final ScrollableNumberPicker bluePicker;
    private final Spinner patternSpinner;
    private final ScrollableNumberPicker shimmerPicker;
    private final ScrollableNumberPicker intensityPicker;
    private final SeekBar brightnessBar;
    private final SeekBar cyanBar;
    private final SeekBar magentaBar;
    private final SeekBar yellowBar;
    private final SeekBar blackBar;
    private final SeekBar shimmerIntensityBar;
    private final SeekBar shimmerGranularityBar;
    private final SeekBar shimmerDensityBar;
    private final SeekBar hueBar;
    private final SeekBar saturationBar;
    private final SeekBar valueBar;
    private final SeekBar glossBar;
    private final SeekBar shimmerRBar;
    private final SeekBar shimmerGBar;
    private final SeekBar shimmerBBar;
    private final SeekBar browArchBar;
    private final SeekBar browThicknessBar;
    private final SeekBar browDefinitionBar;
    private final SeekBar browHeadBar;
    private final SeekBar browTailBar;

    private final View shimmerGlossView;
    private final ViewChain shimmerGroup;
    private final ViewChain shimmerSwitchGroup;
    private final ViewChain browGroup;
    /**
     * Multi-color blend panel built on the same root view. setDataEditCenter binds it, and
     * getDataEditor reads its edit session.
     */
    private final ColorBlendPanel dataEditor;

    /**
     * Read once when the class loads. In debuggable builds it reveals the test buttons and makes
     * ColorPattern.NONE report its shimmer and controls as enabled.
     */
    private static final boolean testMode = PfCommon.isDebuggable();
    /**
     * Channels stay fractional so that repeated brightness, HSV and CMYK conversions do not round
     * at each step; values are truncated only when sent to views. setRgb sets brightness to the
     * largest channel, and the brightness bar overwrites it with its own progress.
     */
    private double red, green, blue, brightness;
    /**
     * Shared by the three RGB pickers. Only changes flagged as blend components rebuild the color
     * from all three picker values; the brightness bar and the wheel are then resynced. The
     * pickers are not pushed back, because they are the source.
     */
    private final OnValueChangeListener pickerListener = new OnValueChangeListener() {
        @Override
        public void onValueChanged(int value, boolean blendComponent) {
            if (blendComponent) {
                setRgbInts(redPicker.getValue(),
                        greenPicker.getValue(),
                        bluePicker.getValue());
                updateBrightnessBar();
                syncBrightnessBar();
                updateWheelColor();
            }
        }

        @Override
        public void onValueChangeFinished() {
            // Releasing any RGB picker marks the end of an RGB edit.
            rgbListener.onRgbTrackEnd();
        }
    };

    /**
     * Scales the color captured at touch start rather than the current color, so dragging down and
     * back up within one drag returns to the starting color instead of compounding rounding.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        // Brightness values
        private double startRed, startGreen, startBlue;
        private double startScale;
        // True when the start color has equal channels. This includes black, whose startScale of 0
        // would otherwise make progress / startScale a division by zero.
        boolean grayscale;

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser) {
                // Example, gray: a start of (80, 80, 80) at progress 120 becomes (120, 120, 120).
                // Example, non-gray: a start of (200, 100, 50) gives startScale 200, and progress
                // 100 makes percent 0.5 and the color (100, 50, 25).
                if (grayscale) {
                    setRgbInts(progress, progress, progress);
                    updateBrightnessBar();
                } else {
                    final double percent = progress / startScale;
                    setRgb(startRed * percent, startGreen * percent, startBlue * percent);
                    updateBrightnessBar();
                }
                // Keeps the bar value itself as brightness. In the scaled branch the largest
                // channel already equals it, since startScale times percent is the progress.
                brightness = progress;
                syncNumberPickers();
            }
        }

        // One snapshot per drag, which onProgressChanged scales from.
        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            startRed = red;
            startGreen = green;
            startBlue = blue;
            grayscale = (red == green && green == blue);
            startScale = maxOf(red, green, blue);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // The wheel follows only when the drag ends, not on each step.
            updateWheelColor();
            rgbListener.onRgbTrackEnd();
        }
    };

    /**
     * Each listener starts as a no-op, so callbacks that fire before a caller wires one in do
     * nothing.
     */
    private RgbListener rgbListener = RgbListener.NOOP;
    private PatternListener patternListener = PatternListener.NOOP;
    private ShimmerValuesListener shimmerListener = ShimmerValuesListener.NOOP;
    private BrowValuesListener browListener = BrowValuesListener.NOOP;
    private List<ColorPattern> patterns = Collections.emptyList();
    /**
     * Stays -1 until setPatterns runs. The spinner's own position, not this index, decides
     * getSelectedPattern.
     */
    private int selectedPatternIndex = -1;

    /**
     * Each constant's ordinal is its child index in pageFlipper, so the constant order must match
     * the layout's child order. refreshPage repaints that page's controls from the shared RGB
     * state.
     */
    public enum Page {
        BASIC {
            @Override
            Page nextPage() {
                return ADVANCED;
            }

            @Override
            void refreshPage(final ColorPickerAdjuster adjuster) {
                // The bar gradient is rebuilt from RGB first; then the pickers, the bar position
                // and the wheel are all pushed from that same state.
                adjuster.updateBrightnessBar();
                adjuster.syncNumberPickers();
                adjuster.syncBrightnessBar();
                adjuster.updateWheelColor();
            }
        },
        ADVANCED {
            @Override
            Page nextPage() {
                return BASIC;
            }

            @Override
            void refreshPage(final ColorPickerAdjuster adjuster) {
                adjuster.updateAdvancedPreview();
                adjuster.syncCmykBars();
                adjuster.syncHsvBars();
            }
        };

        abstract void refreshPage(final ColorPickerAdjuster adjuster);

        abstract Page nextPage();
    }

    /**
     * Finds the adjuster root in the activity's content; the private constructor does all the
     * wiring.
     */
    ColorPickerAdjuster(final Activity activity) {
        this(activity, activity.findViewById(R.id.colorPickerAdjuster));
    }

    private ColorPickerAdjuster(final Activity activity, final View rootView) {
        this.activity = activity;
        this.rootView = rootView;

        pageFlipper = findView(R.id.cpAdjusterViewFlipper);
        // Debug-only buttons that flip pages and reveal the pattern, shimmer and brow controls
        // without loading any data.
        if (testMode) {
            findView(R.id.cpTestButtons).setVisibility(View.VISIBLE);
            findView(R.id.cpTestSwitch).setOnClickListener(this::onSwitchPageClicked);
            findView(R.id.cpTestBasicButtons).setOnClickListener(this::onTestBasicButtonsClicked);
            findView(R.id.cpTestShimmers).setOnClickListener(this::onTestShimmersClicked);
            findView(R.id.cpTest3dBrow).setOnClickListener(this::onTest3dBrowClicked);
        }
        findView(R.id.cpSwitchButton).setOnClickListener(this::toggleActivated);

        colorWheel = findView(R.id.cpBasicColorWheel);
        colorWheel.setOnColorChangedListener(this::onWheelChanged);
        redPicker = findView(R.id.cpBasicNumberPickerRedValue);
        greenPicker = findView(R.id.cpBasicNumberPickerGreenValue);
        bluePicker = findView(R.id.cpBasicNumberPickerBlueValue);
        redPicker.setListener(pickerListener);
        greenPicker.setListener(pickerListener);
        bluePicker.setListener(pickerListener);
        patternSpinner = findView(R.id.cpBasicPatternSpinner);
        shimmerPicker = findView(R.id.cpBasicNumberPickerShimmerValue);
        // A shimmer picker change re-sends the unchanged RGB together with the intensity picker's
        // value; the shimmer value itself is not passed.
        shimmerPicker.setListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(final int value, final boolean blendComponent) {
                rgbListener.onRgbChanged(red, green, blue, intensityPicker.getValue());
            }

            @Override
            public void onValueChangeFinished() {
                rgbListener.onRgbTrackEnd();
            }
        });
        // Must be assigned before the setRgb call near the end of the constructor, which reads its
        // value. An intensity change passes its new value straight to rgbListener.
        intensityPicker = findView(R.id.cpBasicNumberPickerIntensityValue);
        intensityPicker.setListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(final int value, final boolean blendComponent) {
                rgbListener.onRgbChanged(red, green, blue, value);
            }

            @Override
            public void onValueChangeFinished() {
                rgbListener.onRgbTrackEnd();
            }
        });
        brightnessBar = findView(R.id.cpBasicBrightnessSeekBar);
        brightnessBar.setOnSeekBarChangeListener(brightnessListener);
        cyanBar = findView(R.id.cpAdvancedCyanSeekBar);
        magentaBar = findView(R.id.cpAdvancedMagentaSeekBar);
        yellowBar = findView(R.id.cpAdvancedYellowSeekBar);
        blackBar = findView(R.id.cpAdvancedBlackSeekBar);
        shimmerIntensityBar = findView(R.id.cpAdvancedShimmerIntensitySeekBar);
        shimmerGranularityBar = findView(R.id.cpAdvancedShimmerGranularitySeekBar);
        shimmerDensityBar = findView(R.id.cpAdvancedShimmerDensitySeekBar);
        hueBar = findView(R.id.cpAdvancedHueSeekBar);
        saturationBar = findView(R.id.cpAdvancedSaturationSeekBar);
        valueBar = findView(R.id.cpAdvancedValueSeekBar);
        glossBar = findView(R.id.cpAdvancedGlossSeekBar);
        shimmerRBar = findView(R.id.cpAdvancedShimmerRSeekBar);
        shimmerGBar = findView(R.id.cpAdvancedShimmerGSeekBar);
        shimmerBBar = findView(R.id.cpAdvancedShimmerBSeekBar);
        browArchBar = findView(R.id.cpAdvancedBrowArchSeekBar);
        browThicknessBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
        browDefinitionBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
        browHeadBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
        browTailBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);
        // Each CMYK or HSV listener recomputes RGB from every bar in its group, so one class
        // serves the whole group; instances differ only in the text view they write.
        cyanBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedCyanValueText));
        magentaBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedMagentaValueText));
        yellowBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedYellowValueText));
        blackBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedBlackValueText));
        hueBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedHueValueText));
        saturationBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedSaturationValueText));
        valueBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedValueValueText));
        shimmerGlossView = findView(R.id.cpAdvancedShimmerGloss);
        // shimmerGroup wraps the six shimmer rows by container id, for showing and enabling them.
        // shimmerSwitchGroup wraps only their seek bars, so that the shimmer flag can enable the
        // bars on their own.
        shimmerGroup = ViewChain.withView(rootView,
                R.id.cpAdvancedShimmerIntensity,
                R.id.cpAdvancedShimmerGranularity,
                R.id.cpAdvancedShimmerDensity,
                R.id.cpAdvancedShimmerR,
                R.id.cpAdvancedShimmerG,
                R.id.cpAdvancedShimmerB);
        shimmerSwitchGroup = ViewChain.of(shimmerIntensityBar, shimmerGranularityBar, shimmerDensityBar, shimmerRBar, shimmerGBar, shimmerBBar);

        // Brow rows are shown and hidden together through setBrowVisible.
        browGroup = ViewChain.withView(rootView,
                R.id.cpAdvancedBrowArch,
                R.id.cpAdvancedBrowThickness,
                R.id.cpAdvancedBrowDefinition,
                R.id.cpAdvancedBrowHeadLocation,
                R.id.cpAdvancedBrowTailLocation);

        // Starts as white at full brightness. rgbListener is still the no-op here, so this
        // notification goes nowhere. The static bar colors that follow are later repainted with
        // live colors by the page refreshes.
        setRgb(255, 255, 255);
        ColorSeekBars.setThumbColor(brightnessBar, 0xFFFFFFFF, false);
        ColorSeekBars.setGradientColors(brightnessBar, new int[]{0xFF000000, 0xFFFFFFFF}, false);
        ColorSeekBars.setWhiteToColor(cyanBar, 0xFF00FFFF);
        ColorSeekBars.setWhiteToColor(magentaBar, 0xFFFF00FF);
        ColorSeekBars.setWhiteToColor(yellowBar, 0xFFFFFF00);
        ColorSeekBars.setGradientColors(blackBar, new int[]{0xFFFFFFFF, 0xFF000000}, false);
        ColorSeekBars.setRainbow(hueBar);
        ColorSeekBars.setGradientColors(saturationBar, new int[]{0xFFFFFFFF, 0xFF000000}, false);
        ColorSeekBars.setBlackToColor(valueBar, 0xFFFFFFFF);
        ColorSeekBars.setThumbColor(cyanBar, 0xFFFFFFFF, false);
        ColorSeekBars.setThumbColor(magentaBar, 0xFFFFFFFF, false);
        ColorSeekBars.setThumbColor(yellowBar, 0xFFFFFFFF, false);
        ColorSeekBars.setThumbColor(blackBar, 0xFFFFFFFF, false);
        ColorSeekBars.setThumbColor(hueBar, 0xFFFFFFFF, false);
        ColorSeekBars.setThumbColor(saturationBar, 0xFFFFFFFF, false);
        ColorSeekBars.setThumbColor(valueBar, 0xFFFFFFFF, false);

        // Both bind helpers need the bar fields assigned above.
        bindShimmerSeekBars();
        bindBrowSeekBars();

        dataEditor = new ColorBlendPanel(rootView);

        // Shows the basic page and pushes the white start state into the pickers, the brightness
        // bar and the wheel.
        showPage(Page.BASIC);
    }

    private void onSwitchPageClicked(final View view) {
        // From the basic page it moves to that page's next page (advanced); from any other child
        // it returns to basic.
        showPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ? Page.BASIC.nextPage() : Page.BASIC);
    }

    private void onTestBasicButtonsClicked(final View view) {
        setPatternVisible(true);
        setShimmerVisible(true);
    }

    private void onTestShimmersClicked(final View view) {
        showShimmerGloss();
    }

    private void onTest3dBrowClicked(final View view) {
        setBrowVisible(true);
    }

    private void toggleActivated(final View view) {
        // The activated state read before the flip decides visibility. A view that was activated
        // becomes inactive and shows the content; an inactive one becomes activated and hides it.
        final boolean deactivate = view.isActivated();
        view.setActivated(!deactivate);
        // In SKU set mode the multi-color blender is toggled instead of the page flipper.
        if (!ColorPickerUnit.isSkuSetMode())
            pageFlipper.setVisibility(deactivate ? View.VISIBLE : View.GONE);
        else
            findView(R.id.color_picker_multi_color_blender).setVisibility(deactivate ? View.VISIBLE : View.GONE);
    }

    /**
     * Programmatic wheel updates arrive with userChange false and are ignored, so updateWheelColor
     * cannot feed back into RGB. The wheel is not pushed back, because it is the source.
     */
    private void onWheelChanged(final int color, final boolean userChange, final boolean finished) {
        if (userChange) {
            setRgbFromColor(color);
            syncBrightnessBar();
            syncNumberPickers();
            if (finished) {
                rgbListener.onRgbTrackEnd();
            }
        }
    }

    public MakeupState getDataEditor() {
        // Returns the panel's edit session, or null when there is no panel.
        return dataEditor != null ? dataEditor.getEditSession() : null;
    }

    private void onBrowTrackNoop() {
    }

    /**
     * Gloss and the three shimmer strength bars only echo their value and report when touch ends.
     * The R, G and B bars also repaint their thumbs live with the mixed shimmer color, starting
     * from black thumbs.
     */
    private void bindShimmerSeekBars() {
        shimmerIntensityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerIntensityValueText));
        shimmerGranularityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerGranularityValueText));
        shimmerDensityBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerDensityValueText));
        glossBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedGlossValueText));
        shimmerRBar.setOnSeekBarChangeListener(new ShimmerChannelListener(R.id.cpAdvancedShimmerRValueText));
        shimmerGBar.setOnSeekBarChangeListener(new ShimmerChannelListener(R.id.cpAdvancedShimmerGValueText));
        shimmerBBar.setOnSeekBarChangeListener(new ShimmerChannelListener(R.id.cpAdvancedShimmerBValueText));
        ColorSeekBars.setBlackToColor(shimmerRBar, 0xFFFF0000);
        ColorSeekBars.setBlackToColor(shimmerGBar, 0xFF00FF00);
        ColorSeekBars.setBlackToColor(shimmerBBar, 0xFF0000FF);
        ColorSeekBars.setThumbColor(shimmerRBar, 0xFF000000, false);
        ColorSeekBars.setThumbColor(shimmerGBar, 0xFF000000, false);
        ColorSeekBars.setThumbColor(shimmerBBar, 0xFF000000, false);
    }

    /**
     * An offset of -100 shifts the displayed number down: progress 130 reads as 30 and progress 0
     * reads as -100. Definition shows its raw progress.
     */
    private void bindBrowSeekBars() {
        browArchBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowArchValueText, -100));
        browThicknessBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowThicknessValueText, -100));
        browDefinitionBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
        browHeadBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowHeadLocationValueText, -100));
        browTailBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowTailLocationValueText, -100));
        ColorSeekBars.setupProgress(browArchBar, ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        ColorSeekBars.setupProgress(browThicknessBar, ColorResolver.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
    }

    /**
     * Rebuilds RGB from all three HSV bars: hue progress in degrees from 0 to 360, and saturation
     * and value in percent, with value scaled to 0..255.
     */
    private final class HsvSeekBarListener extends ValueTextListener {

        HsvSeekBarListener(final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                final double h, s, v;
                h = hueBar.getProgress() / 360d;
                s = saturationBar.getProgress() / 100d;
                v = (valueBar.getProgress() / 100d) * GAMUT;

                // Convert to RGB
                int i = (int) (h * 6);
                // i picks one of six 60-degree sectors and f is the position within it. Example:
                // hue 90, saturation 100 and value 100 give h 0.25, i 1, f 0.5, v 255, p 0 and q
                // 127.5, so case 1 yields (127.5, 255, 0).
                final double f = h * 6 - i;
                final double p = v * (1 - s);
                final double q = v * (1 - f * s);
                final double t = v * (1 - (1 - f) * s);

                switch (i) {
                    case 0: setRgb(v, t, p); break;
                    case 1: setRgb(q, v, p); break;
                    case 2: setRgb(p, v, t); break;
                    case 3: setRgb(p, q, v); break;
                    case 4: setRgb(t, p, v); break;
                    case 5: setRgb(v, p, q); break;
                    // Reached only when i falls outside 0 to 5, such as hue progress 360 giving i
                    // 6. RGB is then left unchanged, and the preview and CMYK bars below are
                    // redrawn from the old color.
                    default: Log.e("ColorPickerAdjuster", "Something went wrong when converting from HSV to RGB. Input was " + h + ", " + s + ", " + v);
                }
                // Only the other advanced group is resynced; the HSV bars stay as the user set
                // them.
                updateAdvancedPreview();
                syncCmykBars();
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            rgbListener.onRgbTrackEnd();
        }
    }

    private final class CmykSeekBarListener extends ValueTextListener {

        CmykSeekBarListener(final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                final int c = cyanBar.getProgress();
                final int m = magentaBar.getProgress();
                final int y = yellowBar.getProgress();
                final int rc = (100 - c);
                final int gm = (100 - m);
                final int by = (100 - y);
                final int r, g, b;
                // black holds 100 minus the K percent, and each channel is (100 - ink) x 255 x
                // (100 - K) / 10000. Example: C 50 with K 20 gives 50 x 255 x 80 = 1,020,000, so
                // red is 102. All bars at 0 give 255.
                final int black = 100 - blackBar.getProgress();
                r = rc * GAMUT * black;
                g = gm * GAMUT * black;
                b = by * GAMUT * black;
                setRgb(r / 10000d, g / 10000d, b / 10000d);
                updateAdvancedPreview();
                // The CMYK bars themselves are not resynced; only the preview and the HSV bars
                // follow.
                syncHsvBars();
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            rgbListener.onRgbTrackEnd();
        }
    }

    private final class BrowSeekBarListener extends ValueTextListener {
        private final int offset;

        BrowSeekBarListener(final int valueTextId, final int offset) {
            super(valueTextId);
            this.offset = offset;
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only the displayed text is offset; the bar's progress is untouched.
            super.onProgressChanged(seekBar, progress + offset, fromUser);
            if (fromUser) {
                onBrowTrackNoop();
            }
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // Reports the raw progress of all five brow bars, without display offsets, whichever
            // bar was released. Live brow changes reach no listener.
            browListener.onBrowValuesTrackEnd(
                    browArchBar.getProgress(),
                    browThicknessBar.getProgress(),
                    browDefinitionBar.getProgress(),
                    browHeadBar.getProgress(),
                    browTailBar.getProgress());
        }
    }

    /**
     * Left open for extension, so ShimmerChannelListener can reuse its touch-end report.
     */
    private class ShimmerSeekBarListener extends ValueTextListener {

        ShimmerSeekBarListener(final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // Releasing any shimmer or gloss bar sends all seven current values, in the order
            // gloss, intensity, granularity, density, R, G, B.
            shimmerListener.onShimmerValuesTrackEnd(
                    glossBar.getProgress(),
                    shimmerIntensityBar.getProgress(),
                    shimmerGranularityBar.getProgress(),
                    shimmerDensityBar.getProgress(),
                    shimmerRBar.getProgress(),
                    shimmerGBar.getProgress(),
                    shimmerBBar.getProgress());
        }
    }

    /**
     * Repaints the shimmer thumbs only during user drags; programmatic loads call
     * updateShimmerPreview themselves.
     */
    private final class ShimmerChannelListener extends ShimmerSeekBarListener {

        ShimmerChannelListener(final int valueTextId) {
            super(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser) {
                updateShimmerPreview();
            }
        }
    }

    /**
     * Base for every advanced bar. It writes the given progress to its text view on every change,
     * user or programmatic, so the texts also follow setProgress calls. The text view is found
     * when the listener is built, so it must already exist under rootView.
     */
    private class ValueTextListener implements SeekBar.OnSeekBarChangeListener {
        private final TextView valueText;

        ValueTextListener(final int valueTextId) {
            valueText = findView(valueTextId);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            valueText.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    }

    /**
     * Makes the shimmer section visible, then loads the bars. setProgress reaches the listeners
     * with fromUser false, so only the value texts change and no shimmer listener fires. That is
     * why setShimmerRgb repaints the thumbs explicitly.
     */
    void setShimmerValues(final MakeupParams params) {
        showShimmerGloss();
        shimmerIntensityBar.setProgress(params.getShimmerIntensity());
        shimmerGranularityBar.setProgress(params.getShimmerGranularity());
        shimmerDensityBar.setProgress(params.getShimmerDensity());
        glossBar.setProgress(params.getGloss());
        final int color = params.parseShimmerColor();
        // The packed shimmer color is split into its channels with Color.red, Color.green and
        // Color.blue.
        setShimmerRgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Takes raw bar progress, the same scale that onBrowValuesTrackEnd reports. The texts show it
     * with the offsets applied, and browListener is not called.
     */
    void setBrowValues(final int arch, final int thickness, final int depth, final int head, final int tail) {
        browArchBar.setProgress(arch);
        browThicknessBar.setProgress(thickness);
        browDefinitionBar.setProgress(depth);
        browHeadBar.setProgress(head);
        browTailBar.setProgress(tail);
    }

    private void showShimmerGloss() {
        shimmerGlossView.setVisibility(View.VISIBLE);
        shimmerGroup.show();
    }

    private void setShimmerRgb(final int r, final int g, final int b) {
        shimmerRBar.setProgress(r);
        shimmerGBar.setProgress(g);
        shimmerBBar.setProgress(b);
        updateShimmerPreview();
    }

    /**
     * Scales the wheel's color by the current brightness, so the brightness bar position is kept.
     * Example: wheel color (255, 0, 0) with brightness 128 gives (128, 0, 0). With brightness 0,
     * every wheel color maps to black.
     */
    private void setRgbFromColor(final int color) {
        setRgb(scaleByBrightness(Color.red(color)),
                scaleByBrightness(Color.green(color)),
                scaleByBrightness(Color.blue(color)));
        updateBrightnessBar();
    }

    private double scaleByBrightness(final int component) {
        return component * brightness / 255.0;
    }

    private int toColor() {
        // Channels are truncated rather than rounded, so 127.5 becomes 127, and Color.rgb sets
        // full alpha.
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    void setRgbInts(final int r, final int g, final int b) {
        setRgb(r, g, b);
    }

    /**
     * Single entry point for RGB changes. It stores the channels, makes brightness their maximum,
     * and notifies rgbListener with the intensity picker's current value on every call,
     * programmatic ones included. It touches no view; callers resync the controls they need.
     */
    void setRgb(final double r, final double g, final double b) {
        red = r;
        green = g;
        blue = b;
        brightness = maxOf(r, g, b);
        final double intensity = intensityPicker.getValue();
        rgbListener.onRgbChanged(r, g, b, intensity);
        Log.d("ColorPickerAdjuster", "[setRgb] rgb=" + r + "\t," + g + "\t," + b);
    }

    void setRgbListener(final RgbListener listener) {
        // Rejects null, so rgbListener is always either the no-op or a real listener.
        this.rgbListener = Objects.requireNonNull(listener);
    }

    void setPatternListener(final PatternListener listener) {
        this.patternListener = listener;
    }

    void setShimmerListener(final ShimmerValuesListener listener) {
        this.shimmerListener = listener;
    }

    void setBrowListener(final BrowValuesListener listener) {
        this.browListener = listener;
    }

    /**
     * Binds the blend panel and routes its two edit-end events to rgbListener. A general edit end
     * re-sends the adjuster's own RGB and intensity; a color edit end sends the palette color's
     * channels and intensity instead. The page flipper is hidden afterwards.
     */
    void setDataEditCenter(final MakeupState dataEditCenter) {
        dataEditor.bind(dataEditCenter);
        dataEditor.setListener(new ColorBlendPanel.ColorChangeListener() {
            @Override
            public void onEditEnd() {
                rgbListener.onRgbChanged(red, green, blue, getIntensityPickerValue());
            }

            @Override
            public void onColorEditEnd(final PaletteColor data) {
                rgbListener.onRgbChanged(
                        data.getRed(),
                        data.getGreen(),
                        data.getBlue(),
                        data.getIntensity());
            }
        });

        pageFlipper.setVisibility(View.GONE);
    }

    /**
     * The thumb shows the current color, and the gradient runs from black to the same hue at full
     * strength, found by scaling the largest channel up to 255. Example: (100, 50, 0) gives mul
     * 2.55 and an end color of (255, 127, 0). For black, mul is infinite, 0 x infinity is NaN, and
     * the int casts turn NaN into 0, so the end color is black.
     */
    private void updateBrightnessBar() {
        final int activeColor = toColor();
        final double mul = GAMUT / maxOf(red, green, blue);
        ColorSeekBars.setThumbColor(brightnessBar, activeColor, true);
        ColorSeekBars.setGradientColors(brightnessBar, new int[]{0xFF000000,
                Color.rgb((int) (red * mul), (int) (green * mul), (int) (blue * mul))}, true);
    }

    /**
     * Uses the same full-strength scaling as updateBrightnessBar, here for the value bar. The
     * saturation bar runs from white to the current color, and every CMYK and HSV thumb takes the
     * current color.
     */
    private void updateAdvancedPreview() {
        final int activeColor = toColor();
        final double mul = GAMUT / maxOf(red, green, blue);
        ColorSeekBars.setGradientColors(saturationBar, new int[]{0xFFFFFFFF, activeColor}, true);
        ColorSeekBars.setGradientColors(valueBar, new int[]{0xFF000000,
                Color.rgb((int) (red * mul), (int) (green * mul), (int) (blue * mul))}, true);
        ColorSeekBars.setThumbColor(cyanBar, activeColor, true);
        ColorSeekBars.setThumbColor(magentaBar, activeColor, true);
        ColorSeekBars.setThumbColor(yellowBar, activeColor, true);
        ColorSeekBars.setThumbColor(blackBar, activeColor, true);
        ColorSeekBars.setThumbColor(hueBar, activeColor, true);
        ColorSeekBars.setThumbColor(saturationBar, activeColor, true);
        ColorSeekBars.setThumbColor(valueBar, activeColor, true);
    }

    /**
     * Mixes the three shimmer bar positions into one color and paints each of their thumbs with
     * it.
     */
    private void updateShimmerPreview() {
        final int shimmerColor = Color.rgb(
                shimmerRBar.getProgress(),
                shimmerGBar.getProgress(),
                shimmerBBar.getProgress());
        ColorSeekBars.setThumbColor(shimmerRBar, shimmerColor, true);
        ColorSeekBars.setThumbColor(shimmerGBar, shimmerColor, true);
        ColorSeekBars.setThumbColor(shimmerBBar, shimmerColor, true);
    }

    private void syncNumberPickers() {
        // Truncates each channel, so 127.9 shows as 127.
        redPicker.setValue((int) red, false);
        greenPicker.setValue((int) green, false);
        bluePicker.setValue((int) blue, false);
    }

    private void syncBrightnessBar() {
        brightnessBar.setProgress((int) brightness);
    }

    private void updateWheelColor() {
        colorWheel.setColor(toColor());
    }

    /**
     * K is 1 minus the largest channel fraction, and each ink is (1 - channel - K) / (1 - K).
     * Example: (255, 128, 0) gives K 0, C 0, M about 49 and Y 100. For black, inverse is 0 and 0/0
     * is NaN, which the int casts turn into 0, leaving C, M and Y at 0 and K at 100.
     */
    private void syncCmykBars() {

        final double rc = (red / GAMUT);
        final double gm = (green / GAMUT);
        final double by = (blue / GAMUT);
        final double black = 1d - maxOf(rc, gm, by);
        final double inverse = 1d - black;
        final int c, m, y;
        c = (int) (((1d - rc - black) / inverse) * 100d);
        m = (int) (((1d - gm - black) / inverse) * 100d);
        y = (int) (((1d - by - black) / inverse) * 100d);
        cyanBar.setProgress(c);
        magentaBar.setProgress(m);
        yellowBar.setProgress(y);
        blackBar.setProgress((int) (black * 100d));
    }

    private void syncHsvBars() {
        // Hue uses the standard max/min sector formula, where h is in sixths before it is scaled
        // by 60.
        final double min = minOf(red, green, blue);
        final double v = maxOf(red, green, blue);
        final double delta = v - min;
        // Black (v of 0) gets saturation 0. A gray, where min equals v, gets hue 0 below.
        final double s = (v == 0) ? 0 : (delta / v * 100);
        final double h;
        if (min == v)
            h = 0;
        else if (red == v)
            h = (green - blue) / delta;
        else if (green == v)
            h = 2 + (blue - red) / delta;
        else if (blue == v)
            h = 4 + (red - green) / delta;
        else
            h = 0;
        // Caps hue at 360 and wraps negatives, which only the red-max sector produces. Example:
        // (255, 0, 128) gives h = -128/255, about -0.50, so hh is about -30.1; it wraps to 329.9
        // and shows as 329.
        double hh = minOf(h * 60, 360);
        if (hh < 0)
            hh += 360;
        final double vv = (v / GAMUT) * 100d;
        hueBar.setProgress((int) hh);
        saturationBar.setProgress((int) s);
        valueBar.setProgress((int) vv);
    }

    /**
     * Makes the pattern row visible and fills the spinner. selectedPatternIndex is set before the
     * listener is attached, so a selection callback for the initial position returns early and is
     * not reported as a change.
     */
    final void setPatterns(final List<ColorPattern> list, int selectedPosition) {
        Log.d("ColorPickerAdjuster", "[setPatternList] list.size()" + list.size() + " selectedPosition=" + selectedPosition);
        setPatternVisible(true);
        patterns = list;
        selectedPatternIndex = selectedPosition;
        final ArrayAdapter<ColorPattern> adapter = new ArrayAdapter<>(activity, R.layout.color_picker_spinner_text, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(adapter);
        patternSpinner.setSelection(selectedPosition);
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A repeat of the current index, including the initial one, is ignored.
                if (selectedPatternIndex == position)
                    return;
                if (position >= 0 && position < patterns.size()) {
                    selectedPatternIndex = position;
                    updatePatternState();
                    // updatePatternState has just set shimmerGroup from enabled; the next line
                    // sets it again from shimmerEnabled, so for user selections that flag decides.
                    shimmerGlossView.setEnabled(getSelectedPattern().enabled);
                    shimmerGroup.setEnabled(getSelectedPattern().shimmerEnabled);
                    patternListener.onPatternChanged(patterns.get(position));
                } else {
                    Log.e("ColorPickerAdjuster", "invalid pattern position=" + position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.e("ColorPickerAdjuster", "nothing selected");
            }
        });
        // Applies the flags of the initial selection without notifying patternListener.
        updatePatternState();
    }

    /**
     * The gloss view, gloss bar and shimmer rows follow the pattern's enabled flag, and the
     * shimmer bars follow shimmerEnabled. With no valid selection, ColorPattern.NONE applies.
     */
    private void updatePatternState() {
        shimmerGlossView.setEnabled(getSelectedPattern().enabled);
        glossBar.setEnabled(getSelectedPattern().enabled);
        shimmerGroup.setEnabled(getSelectedPattern().enabled);
        shimmerSwitchGroup.setEnabled(getSelectedPattern().shimmerEnabled);
    }

    private ColorPattern getSelectedPattern() {
        // Reads the spinner's position rather than selectedPatternIndex. Any out-of-range
        // position, including -1 when nothing is selected, gives NONE.
        int selectedPosition = patternSpinner.getSelectedItemPosition();
        if (selectedPosition >= 0 && selectedPosition < patterns.size()) {
            return patterns.get(selectedPosition);
        }
        Log.e("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
        return ColorPattern.NONE;
    }

    private void setPatternVisible(final boolean visible) {
        // GONE removes the spinner, its icon and its label from layout rather than only hiding
        // them.
        final int vis = (visible ? View.VISIBLE : View.GONE);
        patternSpinner.setVisibility(vis);
        findView(R.id.cpBasicPatternSpinnerIcon).setVisibility(vis);
        findView(R.id.cpBasicTextPattern).setVisibility(vis);
    }

    final void setShimmerVisible(final boolean visible) {
        final int vis = (visible ? View.VISIBLE : View.GONE);
        shimmerPicker.setVisibility(vis);
        findView(R.id.cpBasicTextShimmer).setVisibility(vis);
    }

    final void setBrowVisible(final boolean visible) {
        final int vis = (visible ? View.VISIBLE : View.GONE);
        browGroup.setVisibility(vis);
    }

    /** Takes input (or not) on every control of the adjuster. */
    void setEnabled(final boolean enabled) {
        // Walks every descendant of rootView, so setEnabled(true) also re-enables controls that
        // updatePatternState had disabled.
        setEnabled(rootView, enabled);
    }

    /**
     * Recursive walk of the view tree; leaf views are simply set.
     */
    private static void setEnabled(final View view, final boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public final void setShimmerPickerValue(final int value) {
        // Values outside the picker's min..max range are logged and dropped, and the current value
        // stays.
        if (shimmerPicker.getMinValue() <= value && value <= shimmerPicker.getMaxValue()) {
            shimmerPicker.setValue(value, false);
        } else {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerPicker.getMinValue() + "," + shimmerPicker.getMaxValue() + ")");
        }
    }

    public final int getShimmerPickerValue() {
        return shimmerPicker.getValue();
    }

    public final void setIntensityPickerValue(final int value) {
        // Uses the same range check as setShimmerPickerValue.
        if (intensityPicker.getMinValue() <= value && value <= intensityPicker.getMaxValue()) {
            intensityPicker.setValue(value, false);
        } else {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() + "," + intensityPicker.getMaxValue() + ")");
        }
    }

    public final int getIntensityPickerValue() {
        return intensityPicker.getValue();
    }

    final void showPage(final Page page) {
        // Switches the flipper child first, so refreshPage paints the page that is now on screen.
        pageFlipper.setDisplayedChild(page.ordinal());
        page.refreshPage(this);
    }

    final void refreshCurrentPage() {
        getCurrentPage().refreshPage(this);
    }

    private Page getCurrentPage() {
        // Maps the displayed child back to a Page. A child index beyond the enum's constants
        // throws ArrayIndexOutOfBoundsException.
        return Page.values()[pageFlipper.getDisplayedChild()];
    }

    /**
     * onRgbChanged fires on each step with channels that may be fractional. onRgbTrackEnd marks
     * the end of a drag or pick.
     */
    interface RgbListener {

        RgbListener NOOP = new RgbListener() {
            @Override
            public void onRgbChanged(final double r, final double g, final double b, final double intensity) {
            }

            @Override
            public void onRgbTrackEnd() {
            }
        };

        void onRgbChanged(double r, double g, double b, double intensity);

        void onRgbTrackEnd();
    }

    @FunctionalInterface
    interface PatternListener {

        PatternListener NOOP = pattern -> { };

        void onPatternChanged(final ColorPattern pattern);
    }

    @FunctionalInterface
    interface ShimmerValuesListener {

        /**
         * A method reference to a static empty method with the same parameters serves as the
         * no-op.
         */
        ShimmerValuesListener NOOP = ShimmerValuesListener::noOp;

        static void noOp(final int gloss,
                         final int intensity,
                         final int granularity,
                         final int density,
                         final int r,
                         final int g,
                         final int b) {
        }

        void onShimmerValuesTrackEnd(final int gloss,
                                     final int intensity,
                                     final int granularity,
                                     final int density,
                                     final int r,
                                     final int g,
                                     final int b);
    }

    @FunctionalInterface
    interface BrowValuesListener {

        /**
         * Same no-op pattern as the shimmer listener.
         */
        BrowValuesListener NOOP = BrowValuesListener::noOp;

        static void noOp(final int arch,
                         final int thickness,
                         final int depth,
                         final int start,
                         final int end) {
        }

        void onBrowValuesTrackEnd(final int arch,
                                  final int thickness,
                                  final int depth,
                                  final int start,
                                  final int end);
    }

    /**
     * Spinner item whose label is shown and whose flags gate the pattern-dependent controls in
     * updatePatternState.
     */
    public static class ColorPattern {
        /**
         * Fallback when the spinner has no valid selection. It is unsupported, so its label gets
         * the suffix, and its two flags follow testMode.
         */
        public static ColorPattern NONE = new ColorPattern("", "", false, testMode, testMode);

        public final String id;
        public final String label;
        private final boolean supported;
        private final boolean shimmerEnabled;
        private final boolean enabled;

        public ColorPattern(final String id, final String label, final boolean supported, final boolean shimmerEnabled, final boolean enabled) {
            this.id = id;
            this.label = label;
            this.supported = supported;
            this.shimmerEnabled = shimmerEnabled;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            if (!supported) {
                return label + " (not supported by SDK)";
            }
            return label;
        }
    }

    /**
     * Starts from Integer.MIN_VALUE, so a call with no arguments returns -2147483648. A NaN
     * argument makes the result NaN, since Math.max passes NaN through.
     */
    public static double maxOf(final double... vals) {
        double val = Integer.MIN_VALUE;
        for (double v : vals) {
            val = Math.max(v, val);
        }
        return val;
    }

    /**
     * Starts from Integer.MAX_VALUE, which is what a call with no arguments returns.
     */
    public static double minOf(final double... vals) {
        double val = Integer.MAX_VALUE;
        for (double v : vals) {
            val = Math.min(v, val);
        }
        return val;
    }

    /**
     * Generic so callers receive the view type they assign to. A mismatched type fails with
     * ClassCastException at the assignment, and a missing id yields null.
     */
    private <T extends View> T findView(final int id) {
        return rootView.findViewById(id);
    }
}
