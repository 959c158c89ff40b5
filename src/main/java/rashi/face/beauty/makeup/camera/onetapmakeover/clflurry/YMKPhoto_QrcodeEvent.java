/*
 * Builds a QR-code analytics event from an operation and a source, puts both with a fixed version
 * into a parameter map, and sends it through the base event. Callers create a QrcodeEventBuilder
 * with both values and call log(), which runs the private constructor and then send(). A Source
 * can also travel inside an Intent: writeTo stores its string with a class-name marker, and
 * fromIntent reads it back only when that marker matches.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.content.Intent;

import com.pf.common.base.Preconditions2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class YMKPhoto_QrcodeEvent extends BaseEvent {
    private YMKPhoto_QrcodeEvent(QrcodeEventBuilder qrcodeEventBuilder) {
        super("YMK_Photo_Qrcode");
        Map<String, String> params = new HashMap<>();
        qrcodeEventBuilder.operation.addTo(params);
        qrcodeEventBuilder.source.addTo(params);
        // The version goes in after operation and source, so the map holds these three keys before
        // addCommonParams adds its own.
        params.put("ver", String.valueOf("2"));
        addCommonParams(params);
    }

    public enum Operation {
        SHOW("show");
        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        public void addTo(final Map<String, String> params) {
            params.put("operation", name);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public enum Source {
        RESULT_PAGE_QR_CODE("resultpage_qrcode"),
        RESULT_PAGE_CLICK("resultpage_qrcode_click"),
        B_A_CARD("b_a_card"),
        ;

        private final String name;

        Source(final String name) {
            this.name = name;
        }

        public void addTo(final Map<String, String> params) {
            params.put("source", name);
        }

        /**
         * Matches the stored string, not the constant name, so "b_a_card" yields B_A_CARD; an
         * unknown or null name throws AssertionError rather than returning null.
         */
        public static Source fromName(final String sourceName) {
            for (Source source : Source.values()) {
                if (source.name.equals(sourceName)) {
                    return source;
                }
            }
            throw new AssertionError();
        }

        public static Source fromIntent(final Intent intent) {
            // Returns null when the marker extra is absent or different; when the marker matches
            // but the "Source" extra is unknown or missing, fromName throws.
            final String sourceClassName = intent.getStringExtra("SourceClassName");
            return Objects.equals(Source.class.getName(), sourceClassName) ? fromName(intent.getStringExtra("Source")) : null;
        }

        public void writeTo(final Intent out) {
            out
                    .putExtra("Source", name)
                    .putExtra("SourceClassName", Source.class.getName())
            ;
        }
    }


    public static final class QrcodeEventBuilder {
        private final Operation operation;
        private final Source source;


        public QrcodeEventBuilder(final Operation operation, final Source source) {
            // Both values go through Preconditions2.checkNotNull, so the constructor and log() can
            // call addTo on them directly.
            this.operation = Preconditions2.checkNotNull(operation);
            this.source = Preconditions2.checkNotNull(source);
        }

        public void log() {
            new YMKPhoto_QrcodeEvent(this).send();
        }
    }
}
