/*
 * Sends daily-horoscope analytics. A Builder takes a required operation plus optional card fields,
 * and the private constructor merges the operation fields, the builder fields and ver "4". The
 * log_in flag is computed when the event is constructed, from whether an account token exists.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.base.Preconditions2;

import java.util.HashMap;
import java.util.Map;

public final class YMKDailyHoroscopeEvent extends BaseEvent {

    public enum Operation {
        UNLOCK("unlock"),
        CLICK_POST("click_post"),
        SEE_MORE_HOROSCOPE("see_more_horoscope"),
        FIND_INSPIRATION("find_inspiration"),
        SLIP("slip"),
        /**
         * NONE lets an event carry log_in without an operation: it runs the shared addFields and
         * then removes the operation key.
         */
        NONE("") {
            @Override
            public void addFields(Map<String, String> fields) {
                super.addFields(fields);
                fields.remove("operation");
            }
        };

        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public void addFields(Map<String, String> fields) {
            fields.put("operation", name);
            // log_in reflects whether a token exists when the event is constructed, not when the
            // builder was created.
            fields.put("log_in", yesNo(AccountManager.getAccountToken() != null));
        }

    }

    public enum Card {
        /**
         * Cards given one name use it for both card_show and card. DAILY_HOROSCOPE is the only
         * card with two names: it shows as daily_horoscope but is reported as beautytip in the
         * card field.
         */
        DAILY_HOROSCOPE("daily_horoscope", "beautytip"),
        TARGET_ACTION("action_1"),
        FEATURE_ROOM_ACTION("action_2"),
        TRENDING("bc_trending"),
        ;
        private final String cardShow;
        private final String card;

        Card(String s) {
            this(s, s);
        }

        Card(final String cardShow, final String card) {
            this.cardShow = cardShow;
            this.card = card;
        }
    }

    public static final class Builder {
        private final Map<String, String> params = new HashMap<>();
        private final Operation operation;

        public Builder(Operation operation) {
            // The operation is required: it goes through Preconditions2.checkNotNull here, and the
            // event constructor later calls addFields on it.
            this.operation = Preconditions2.checkNotNull(operation);
        }

        public Builder setCardShow(Card card) {
            params.put("card_show", card.cardShow);
            return this;
        }

        public Builder setCardShowEnd(Card card) {
            params.put("card_show_end", card.cardShow);
            return this;
        }

        public Builder setCard(Card card) {
            params.put("card", card.card);
            return this;
        }

        public void send() {
            new YMKDailyHoroscopeEvent(this).send();
        }
    }


    private YMKDailyHoroscopeEvent(final Builder builder) {
        super("YMK_Daily_Horoscope");
        final Map<String, String> fields = new HashMap<>();
        builder.operation.addFields(fields);
        // Builder fields are added after the operation fields, so they would replace an operation
        // or log_in key of the same name; ver is written last, so it always takes effect.
        fields.putAll(builder.params);
        fields.put("ver", String.valueOf("4"));
        addCommonParams(fields);
    }
}
