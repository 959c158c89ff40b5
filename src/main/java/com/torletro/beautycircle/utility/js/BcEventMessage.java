/*
 * Wraps a model payload as a script that calls the page's sendBCEvent function with the payload's
 * JSON. The constructor is private, so send is the only way to build one and hand it to a
 * dispatcher.
 */
package com.torletro.beautycircle.utility.js;

import com.renvivel.model.Model;

public class BcEventMessage implements JsEventDispatcher.ScriptSource {
    public static void send(JsEventDispatcher dispatcher, Model payload) {
        dispatcher.dispatch(new BcEventMessage(payload));
    }

    private final Model payload;

    private BcEventMessage(Model payload) {
        this.payload = payload;
    }

    @Override
    public final String toScript() {
        return "javascript:sendBCEvent(" + Model.toJsonString(payload) + ")";
    }
}
