/*
 * Gives every PushManager.PushMessage getter a default of an empty string or a null link, so a
 * provider's message class overrides only the fields it carries. getRawData, getExtraMap and
 * isSilent have no default and are left to subclasses. toString joins the main fields into one
 * debug line.
 */
package com.pf.common.push;

import android.net.Uri;

public abstract class PushMessageBase implements PushManager.PushMessage {

    public String toString() {
        // Built from the overridable getters, so a subclass's toString shows its own values, and
        // for JPush each nid and iid is parsed again from the JSON extra.
        return "PfPushMessage [" +
                "id='" + this.getRegistrationId() + '\'' +
                ", title='" + this.getTitle() + '\'' +
                ", body='" + this.getBody() + '\'' +
                ", ticker='" + this.getTicker() + '\'' +
                ", nid='" + this.getNid() + '\'' +
                ", iid='" + this.getIid() + '\'' +
                ", rawData=" + this.getRawData() +
                ']';
    }

    public String getRegistrationId() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public String getBody() {
        return "";
    }

    public String getTicker() {
        return "";
    }

    public Uri getLink() {
        return null;
    }

    public String getNid() {
        return "";
    }

    public String getIid() {
        return "";
    }

    public String getSubtitle() {
        return "";
    }

    public String getExtra() {
        return "";
    }
}
