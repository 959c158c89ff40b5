/*
 * TextView whose size is adjusted once, at construction, from the language of the default locale.
 * A missing attribute, an unlisted language or a non-positive ratio leaves the size unchanged.
 */
package w;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.common.base.Splitter;
import com.pf.common.utility.Locales;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   Scales the text size by a ratio read from the muiScaleRatio attribute,
 *   written as "lang[,lang...]:ratio;..." with languages as given by
 *   {@link java.util.Locale#getLanguage()}.
 *
 *   If no matching item can be found, default text size will be used.
 */

public final class MultiLangTextView extends TextView {

    public MultiLangTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readScaleRatio(context, attrs);
    }

    public MultiLangTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readScaleRatio(context, attrs);
    }

    private void readScaleRatio(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiLangTextView);
        final String scaleRatio = a.getString(R.styleable.MultiLangTextView_muiScaleRatio);
        a.recycle();

        if (TextUtils.isEmpty(scaleRatio)) {
            return;
        }

        try {
            final String key = Locales.getDefaultLocale().getLanguage();
            final Float value = parseScaleRatios(scaleRatio).get(key);
            if (value != null && value > 0) {
                // getTextSize is in pixels, so the new size is set in pixels too; for example, 30
                // px with ratio 0.8 becomes 24 px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * value);
            }
        } catch (Throwable t) {
            // Any parsing or lookup failure is logged, and the text keeps its default size.
            Log.d("MultiLangTextView", scaleRatio, t);
        }
    }

    /**
     * Splits the string on ';' into items, each item on ':', and each language list on ','. Every
     * language gets its item's ratio, and a later item overwrites an earlier one for the same
     * language. Example: "ja,ko:0.8;de:0.9" maps ja and ko to 0.8 and de to 0.9.
     */
    private static Map<String, Float> parseScaleRatios(final CharSequence str) {
        final Iterable<String> itemStrings = Splitter.on(";")
            .trimResults().omitEmptyStrings()
            .split(str);

        final Map<String, Float> sizeMap = new HashMap<>();
        for (final String kvString : itemStrings) {
            final List<String> kv = Splitter.on(":")
                .trimResults().omitEmptyStrings()
                .splitToList(kvString);

            try {
                final Iterable<String> keys = Splitter.on(",")
                    .trimResults().omitEmptyStrings()
                    .split(kv.get(0));

                final Float value = Float.parseFloat(kv.get(1));
                for (final String key : keys) {
                    sizeMap.put(key, value);
                }
            } catch (Throwable t) {
                // An item with no ratio or a non-numeric ratio is logged and skipped, and the
                // other items are kept.
                Log.d("MultiLangTextView", kvString, t);
            }
        }

        return sizeMap;
    }
}
