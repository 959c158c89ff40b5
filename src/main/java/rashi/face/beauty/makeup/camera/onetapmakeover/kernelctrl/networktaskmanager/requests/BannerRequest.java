/*
 * Builds banner requests for a BannerAdUnitType and creates tasks that parse replies into
 * ObjectListResponse with a default Gson. createBannerTask uses MakeupApi to pair createRequest,
 * called with no item or brand id, with converter. buildRequest runs on each provider get(). It
 * adds basic params, the ad unit ids, the optional item and brand ids, the content and app
 * versions, a sequence number for launcher banners only, the UMA id and the region. The sequence
 * counter and the time of the last launcher request are static, so every launcher banner request
 * in the process shares them.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.PfCommon;
import com.pf.common.network.Converter;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner.BannerUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public final class BannerRequest {
    public static final Gson GSON = new GsonBuilder().create();
    /**
     * Counts launcher banner requests: buildRequest sends the current value and then increments
     * it, and sets it back to 0 once a day has gone by without such a request.
     */
    public static AtomicInteger sequenceNumber = new AtomicInteger(0);
    /**
     * Wall-clock time of the last launcher banner request. It is 0 before the first one, and
     * buildRequest then skips the reset check.
     */
    private static long lastRequestTime = 0;
    private static final long RESET_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    static Converter<ObjectListResponse> converter() {
        return new Converter.GsonConverter<ObjectListResponse>(GSON, new TypeToken<ObjectListResponse>() {
        });
    }

    public static RequestTask.RequestTaskBuilder<ObjectListResponse> createBannerTask(BannerUtils.BannerAdUnitType adUnitType) {
        // The empty strings make buildRequest leave out the adUnitItemID and brandId fields.
        return MakeupApi.createTask(createRequest(adUnitType, "", ""), converter());
    }

    static ValueProvider createRequest(final BannerUtils.BannerAdUnitType adUnitType, final String adUnitItemId, final String brandId) {
        return () -> buildRequest(adUnitType, adUnitItemId, brandId);
    }

    private static HttpRequest buildRequest(BannerUtils.BannerAdUnitType adUnitType, String adUnitItemId, String brandId) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getBannerUrl());
        YMKNetworkAPI.appendBasicParams(request);
        for (String adUnitId : adUnitType.getAdUnitIds()) {
            request.addFormField("adUnitIDs", adUnitId);
        }

        // TextUtils.isEmpty is true for null as well as "", so either value leaves the field out.
        if (!TextUtils.isEmpty(adUnitItemId)) {
            request.addFormField("adUnitItemID", adUnitItemId);
        }

        if (!TextUtils.isEmpty(brandId)) {
            request.addFormField("brandId", brandId);
        }

        request.addFormField("contentVer", "7.0");
        request.addFormField("appVersion", Value.getAppVersion());
        if (adUnitType == BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER) {
            // The sequence restarts once a day has passed since the last launcher banner request
            if (lastRequestTime != 0 && (System.currentTimeMillis() - lastRequestTime >= RESET_INTERVAL_MILLIS)) {
                // Example: if the last launcher request was at time T and this one comes at T plus
                // 25 hours, the gap exceeds one day, the counter drops to 0 and this request sends
                // sequence 0.
                sequenceNumber.set(0);
            }
            // getAndIncrement returns the value before the increment, so the first three launcher
            // requests send 0, 1 and 2.
            Integer sequence = sequenceNumber.getAndIncrement();
            Log.d("GetBanner", "GENERIC_LAUNCHER_BANNER, sequenceNumber:" + sequence);
            request.addFormField("sequence", sequence);
            // The time is stored after the number is taken, so the one-day gap is measured from
            // the latest launcher request, not from the first.
            lastRequestTime = System.currentTimeMillis();
        }

        String umaId = UMAUniqueID.getId(PfCommon.getContext());
        request.addFormField("umaId", umaId);

        // The region is added last, under the "country" field.
        RegionUtils.applyRegion(request, "country");
        return request;
    }

}
