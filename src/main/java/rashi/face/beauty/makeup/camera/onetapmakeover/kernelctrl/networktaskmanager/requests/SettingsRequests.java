/*
 * Builds the settings request, with common parameters and region, and a converter that reads the
 * reply into GuidListResponse. The converter uses this class's own default-configured Gson instead
 * of GsonBaseResponse.GSON.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GuidListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;

public final class SettingsRequests {
    /**
     * Built with default GsonBuilder settings and shared as one public static instance by every
     * converter that settingsParser returns.
     */
    public static final Gson gson = new GsonBuilder().create();

    static ValueProvider settingsRequest() {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getSettingsUrl());
                // Common parameters and the "country" region are read on each get() call.
                YMKNetworkAPI.addCommonParams(request);
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<GuidListResponse> settingsParser() {
        return new Converter.GsonConverter<>(
                gson, new TypeToken<GuidListResponse>() {
        });
    }
}
