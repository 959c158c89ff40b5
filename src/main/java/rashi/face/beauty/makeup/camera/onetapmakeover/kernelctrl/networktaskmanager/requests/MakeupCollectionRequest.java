/*
 * Builds the makeup collection sync request and parses its reply as a SyncListResponse with
 * GsonBaseResponse.GSON. The supplier is a method reference, so each get call makes a new
 * HttpRequest.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.SyncListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class MakeupCollectionRequest {
    public static ValueProvider requestSupplier() {
        return MakeupCollectionRequest::buildRequest;
    }

    private static HttpRequest buildRequest() {
        HttpRequest instance = new HttpRequest(YMKNetworkAPI.getMakeupCollectionUrl());
        // Version params are added with the MAKEUP_COLLECTION version type rather than through the
        // one-argument overload.
        YMKNetworkAPI.addVersionParams(instance, Value.VersionType.MAKEUP_COLLECTION);
        instance.addFormField("lang", Value.getDeviceId());
        // The content version is the fixed text 4.0, sent under the key contentver.
        instance.addFormField("contentver", "4.0");
        RegionUtils.applyRegion(instance, "country");
        return instance;
    }

    public static Converter<SyncListResponse> responseConverter() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<SyncListResponse>() {
        });
    }
}
