/*
 * Describes the request that fetches makeup items by their GUIDs and parses the reply into a
 * MakeupItemListResponse. buildRequest captures the options and builds a new HttpRequest on each
 * get() call. The URL choice and the version-type parameters depend on the two flags; the GUIDs,
 * content version, main-body flag, relation key and region are then added. responseParser rethrows
 * any parse failure unchecked.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Collection;
import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class GetMakeupItemByGuids {

    /**
     * Each constant carries the string sent as the relations field; NONE sends an empty value
     * rather than omitting the field.
     */
    public enum Relation {
        SHOP_THE_LOOK("shopTheLook"), NONE("");

        public final String key;

        Relation(String key) {
            this.key = key;
        }
    }

    /**
     * relation is dereferenced inside get(), so a null relation fails only when the request is
     * built, not when the provider is made.
     */
    static ValueProvider buildRequest(final Collection<String> guids,
                                      final boolean mainBody,
                                      final Relation relation,
                                      final boolean useAlternateUrl,
                                      final boolean makeupCollection) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest httpRequest = new HttpRequest(YMKNetworkAPI.getMakeupItemByGuidsUrl(useAlternateUrl));
                // makeupCollection selects the MAKEUP_COLLECTION version-type parameters;
                // otherwise DEFAULT is used.
                YMKNetworkAPI.addVersionTypeParams(httpRequest, makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT );
                // GUIDs are sent as one string joined by ListJoiner, not as a JSON array string as
                // in the barcode request.
                httpRequest.addFormField("guids", ListJoiner.join(guids));
                httpRequest.addFormField("lang", Value.getDeviceId());
                httpRequest.addFormField("contentVer", String.valueOf(TemplateUtils.CONTENT_VERSION));
                // mainBody is sent as the text "true" or "false".
                httpRequest.addFormField("mainBody", String.valueOf(mainBody));
                httpRequest.addFormField("relations", relation.key);
                // Region is applied last, with "country" as the field name passed to RegionUtils.
                RegionUtils.applyRegion(httpRequest, "country");

                return httpRequest;
            }
        };
    }

    /**
     * Any Throwable from MakeupItemListResponse is rethrown unchecked through
     * Exceptions.propagate.
     */
    static Converter<MakeupItemListResponse> responseParser() {
        return new Converter<MakeupItemListResponse>() {
            @Override
            public MakeupItemListResponse convert(String payload) {
                try {
                    return new MakeupItemListResponse(payload);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(Exceptions.propagate(t));
                }
            }
        };
    }
}
