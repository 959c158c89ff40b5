/*
 * Builds the makeup-collection request and a Gson converter that reads the reply into
 * StoreItemListResponse. The request carries its version type, fixed content fields, the joined
 * GUID list and the region, and a brand ID is added only while quick launch is enabled. All of
 * this is read when get() runs, so a provider made earlier still picks up the current state.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.StoreItemListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class MakeupCollectionRequests {

    public static ValueProvider<HttpRequest> makeupCollectionRequest(final Collection<String> ids) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getMakeupCollectionUrl());
            YMKNetworkAPI.addVersionType(request, Value.VersionType.MAKEUP_COLLECTION);
            request.addFormField("lang", Value.getDeviceId());
            // The check runs on every get() call, so toggling quick launch between two calls
            // changes whether "brandId" is sent.
            if (QuickLaunchPreferenceHelper.QuickLaunchState.isEnabled()) {
                request.addFormField("brandId", ConsultationModeUnit.getBrandId());
            }
            request.addFormField("contentver", "4.0");
            request.addFormField("type", "MakeupCollection");
            // All GUIDs go in one "guids" field built by ListJoiner.
            request.addFormField("guids", ListJoiner.join(ids));
            RegionUtils.applyRegion(request, "country");
            return request;
        };
    }

    public static Converter<StoreItemListResponse> makeupCollectionParser() {
        // The anonymous TypeToken keeps StoreItemListResponse as the runtime target type.
        return new Converter.GsonConverter<>(
                GsonBaseResponse.GSON, new TypeToken<StoreItemListResponse>() {
        });
    }
}
