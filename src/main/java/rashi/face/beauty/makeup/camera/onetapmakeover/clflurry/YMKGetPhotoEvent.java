/*
 * Reports photo card and QR code views and actions as "YMK_Get_Photo" events at version "5". The
 * builder fixes the Type up front and can optionally take an item guid, an Operation and a share
 * target. The constructor uses the Type's string as the parameter key for the item guid, and adds
 * the operation and share target only when they apply.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import android.text.TextUtils;

import java.util.Map;

public final class YMKGetPhotoEvent extends BaseEvent {
    /**
     * These strings are used as parameter keys, not as values. QRCODE_SHOW's own string is never
     * used, because the constructor reroutes that type.
     */
    public enum Type {
        CARD_SHOW("card_show"),
        CARD_USED("card_used"),
        QRCODE_SHOW("qrcode show");

        private final String name;

        Type(String n) {
            name = n;
        }

        final String getValue() {
            return name;
        }
    }

    public enum Operation {
        SEND("send"),
        SHARE("share"),
        PRINT("print"),
        QRCODE_SHOW("qrcode_show");

        private final String name;

        Operation(String n) {
            name = n;
        }

        void addParams(Map<String, String> params) {
            params.put("operation", name);
        }
    }

    public static final class GetPhotoEventBuilder {
        String itemGuid, shareTarget;
        Operation operation;
        Type type;

        public GetPhotoEventBuilder(Type type) {
            this.type = type;
        }

        public GetPhotoEventBuilder setItemGuid(String itemGuid) {
            this.itemGuid = itemGuid;
            return this;
        }

        public GetPhotoEventBuilder setOperation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public GetPhotoEventBuilder setShareTarget(String shareTarget) {
            this.shareTarget = shareTarget;
            return this;
        }

        public void send() {
            new YMKGetPhotoEvent(this).send();
        }
    }

    private YMKGetPhotoEvent(GetPhotoEventBuilder builder) {
        super("YMK_Get_Photo", "5");
        Map<String, String> params = buildVersionMap();
        // QR code views are reported under the card_show key.
        if(builder.type != Type.QRCODE_SHOW) {
            params.put(builder.type.getValue(), builder.itemGuid);
        } else {
            params.put("card_show", builder.itemGuid);
        }
        // Operation is optional; when none is set, no "operation" key is sent.
        if (builder.operation != null) {
            builder.operation.addParams(params);
        }
        // share_to is added only for SHARE with a non-empty target; a target set for any other
        // operation is dropped.
        if (builder.operation == Operation.SHARE && !TextUtils.isEmpty(builder.shareTarget)) {
            params.put("share_to", builder.shareTarget);
        }

        addCommonParams(params);
    }
}
