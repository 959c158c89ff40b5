/*
 * Builds the events sent to a web page through a JsEventDispatcher. Each static send method wraps
 * a small Model payload, carrying a fixed type string, in a YouCamEvent whose script calls the
 * page's sendYoucamEvent function with the payload's JSON. The dispatcher decides when that script
 * actually runs, so a send call never runs it itself and may have no effect once the dispatcher is
 * disposed.
 */
package com.torletro.beautycircle.utility.js;

import android.text.TextUtils;

import com.renvivel.model.Model;

import java.util.Locale;

public final class YouCamEvent implements JsEventDispatcher.ScriptSource {
    public static void sendSessionCreated(JsEventDispatcher dispatcher, Long userId, String token, String source, String sourceType) {
        // A session event is dropped silently if there is no user id or token. The null check must
        // come first because userId is unboxed to long in the event constructor.
        if (userId == null || TextUtils.isEmpty(token)) {
            return;
        }
        dispatcher.dispatch(new YouCamEvent(new SessionCreatedEvent(userId, token, source, sourceType)));
    }

    public static void sendSessionDeleted(JsEventDispatcher dispatcher) {
        dispatcher.dispatch(new YouCamEvent(new SessionDeletedEvent()));
    }

    public static void sendCountryUpdated(JsEventDispatcher dispatcher, String country) {
        dispatcher.dispatch(new YouCamEvent(new CountryUpdatedEvent(country)));
    }

    /**
     * Send out an event while shopping cart changes.
     */
    public static void sendCartUpdated(JsEventDispatcher dispatcher, String cartId, long numberOfItems) {
        // The cart id and item count are passed through as given, with no checks made here.
        dispatcher.dispatch(new YouCamEvent(new CartUpdatedEvent(cartId, numberOfItems)));
    }

    public static void sendViewShowed(JsEventDispatcher dispatcher) {
        dispatcher.dispatch(new YouCamEvent(new ViewShowedEvent()));
    }

    public static void sendViewHided(JsEventDispatcher dispatcher) {
        dispatcher.dispatch(new YouCamEvent(new ViewHidedEvent()));
    }

    /**
     * The new URL is sent as given, with no parsing or checks.
     */
    public static void sendUrlChanged(JsEventDispatcher dispatcher, String newUrl) {
        dispatcher.dispatch(new YouCamEvent(new UrlChangedEvent(newUrl)));
    }

    public static void sendAccountIdEvent(JsEventDispatcher dispatcher, String accountId) {
        dispatcher.dispatch(new YouCamEvent(new AccountIdChangedEvent(accountId)));
    }

    private final Model payload;

    private YouCamEvent(Model payload) {
        this.payload = payload;
    }

    @Override
    public final String toScript() {
        // The payload's JSON is the single argument of the call, so the page receives one object
        // per event.
        return "javascript:sendYoucamEvent(" + Model.toJsonString(payload) + ")";
    }

    private static final class SessionCreatedEvent extends Model {
        /**
         * Each payload class sets its own fixed type value, which is the only thing that tells the
         * event kinds apart.
         */
        public String type = "session.created";
        public long userId;
        public String token;
        public String source;
        public String sourceType;
        private SessionCreatedEvent(long userId, String token, String source, String sourceType) {
            this.userId = userId;
            // Non-empty sources are lower-cased with Locale.US, so the result does not depend on
            // the device locale. For example, "Facebook" becomes "facebook", while a null or empty
            // source stays as given.
            this.source = TextUtils.isEmpty(source) ? source : source.toLowerCase(Locale.US);
            this.token = token;
            this.sourceType = sourceType;
        }

    }

    /**
     * Events with no data carry only their type string.
     */
    private static final class SessionDeletedEvent extends Model {
        public String type = "session.deleted";
    }

    private static final class CountryUpdatedEvent extends Model {
        public String type = "country.updated";
        public String country;

        private CountryUpdatedEvent(String country) {
           this.country = country;
        }
    }

    private static final class CartUpdatedEvent extends Model {
        public String type = "cart.updated";
        public String cartId;
        public long numberOfItems;
        private CartUpdatedEvent(String id, long number) {
            this.cartId = id;
            this.numberOfItems = number;
        }
    }

    private static final class PipClosedEvent extends Model {
        public String type;
        public String actor;
    }

    private static final class ViewShowedEvent extends Model {
        public String type = "view.showed";
    }

    private static final class ViewHidedEvent extends Model {
        public String type = "view.hided";
    }

    private static final class AccountIdChangedEvent extends Model {
        public String type = "account.id.changed";
        public String accountId;
        private AccountIdChangedEvent(String accountId) {
            this.accountId = accountId;
        }
    }

    private static final class UrlChangedEvent extends Model {
        public String type = "url.changed";
        public String url;

        private UrlChangedEvent(String url) {
            this.url = url;
        }
    }
}
