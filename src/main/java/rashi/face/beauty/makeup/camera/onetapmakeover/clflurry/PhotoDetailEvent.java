/*
 * Sends a photo-detail event with mail and url from the Builder, plus item-guid entries drawn from
 * the current makeup edit state. Unlike most events here, it uses addParams and opts out of the
 * initial source via skipInitialSource.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.clflurry;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

import java.util.Map;

public final class PhotoDetailEvent extends BaseEvent {

    private PhotoDetailEvent(final Builder builder) {
        super("YMK_Photo_Detail", "1");
        Map<String, String> params = buildVersionMap();
        params.put("mail", builder.mail);
        params.put("url", builder.url);
        // Runs after mail and url are put, so an item-guid key of the same name would replace
        // them.
        addItemGuid(params);
        addParams(params);
    }

    private static void addItemGuid(final Map<String, String> params) {
        final MakeupState makeupState = KernelAccess.getEditData();
        // The edit state is read when send constructs the event, not when the Builder is made;
        // buildClfMap gets the current feature modes and the "_item_guid" suffix.
        final Map<String, String> itemGuidMap = makeupState.buildClfMap(makeupState.getFeatureModes(), "_item_guid");
        params.putAll(itemGuidMap);
    }

    @Override
    boolean skipInitialSource() {
        return true;
    }

    public static final class Builder {
        private final String mail;
        private final String url;

        public Builder(final String mail, final String url) {
            this.mail = mail;
            this.url = url;
        }

        public void send() {
            new PhotoDetailEvent(this).send();
        }
    }
}
