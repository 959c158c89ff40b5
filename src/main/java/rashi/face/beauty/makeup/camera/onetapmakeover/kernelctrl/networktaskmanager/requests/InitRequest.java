/*
 * Builds the init call against a base URL given by the caller, fills it with version, device and
 * app fields, and parses the reply as an AppUpdateResponse. Building the request also changes
 * preferences. It compares the init URL with the one stored in QuickLaunchPreferenceHelper, stores
 * the new one, and reports NEW, SAME or UPDATE as a status field. A country code from the same
 * preferences is appended when one is stored.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.Exceptions;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Key;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

final class InitRequest {
    
    static ValueProvider requestSupplier(final String baseUrl)
    {
        return new ValueProvider()
        {
            @Override
            public HttpRequest get()
            {
                // The path is appended to baseUrl directly, so a baseUrl ending in a slash gives a
                // double slash before service.
                HttpRequest request = new HttpRequest(baseUrl + "/service/V2/init");
                YMKNetworkAPI.addVersionParams(request);
                request.addFormField("phoneid", Value.getPushToken());
                request.addFormField("timezone", Value.getTimeZoneId());
                request.addFormField("sr", Value.getSrNumber(Globals.getAppContext()));
                request.addFormField("lang", Value.getDeviceId());
                request.addFormField("model", Value.model);
                request.addFormField("vendor", Value.manufacturer);
                request.addFormField("resolution", Value.getScreenSize(Globals.getAppContext()));
                request.addFormField("hwid", Value.getLaunchId(Globals.getAppContext()));
                request.addFormField("appversion", Value.getAppVersion());
                request.addFormField("umaId", UMAUniqueID.getId(Globals.getAppContext()));

                // addStatus reads buildUrl at this point, so whatever it compares and stores
                // cannot include the status or countryCode fields, which are added after it.
                addStatus(request);
                addCountryCode(request);
                return request;
            }

            // Compares this init URL with the one sent last time and remembers the new one.
            private void addStatus(HttpRequest request)
            {
                // An empty or null stored URL leaves the status at NEW. A stored URL equal to the
                // current one gives SAME, and any other stored URL gives UPDATE.
                String previousInitUrl = QuickLaunchPreferenceHelper.getInitUrl();
                String currentInitUrl = request.buildUrl();
                Key.Init.Parameter.Status status = Key.Init.Parameter.Status.NEW;
                if (!TextUtils.isEmpty(previousInitUrl))
                {
                    status = previousInitUrl.equals(currentInitUrl) ? Key.Init.Parameter.Status.SAME : Key.Init.Parameter.Status.UPDATE;
                }
                // The current URL is stored before the field is added. Every build of this request
                // therefore moves the stored baseline, even if the request is never sent.
                QuickLaunchPreferenceHelper.setInitUrl(currentInitUrl);
                request.addFormField("status", status.toString());
            }

            private void addCountryCode(HttpRequest request)
            {
                String countryCode = QuickLaunchPreferenceHelper.getCountryCode();
                // No countryCode field is added when the stored code is null or empty.
                if (!TextUtils.isEmpty(countryCode))
                {
                    request.addFormField("countryCode", countryCode);
                }
            }
        };
    }

    static Converter<AppUpdateResponse> responseConverter()
    {
        return new Converter<AppUpdateResponse>()
        {
            @Override
            public AppUpdateResponse convert(String response)
            {
                return parse(response);
            }

            public AppUpdateResponse parse(String response)
            {
                try
                {
                    return new AppUpdateResponse(response);
                }
                catch (Throwable e)
                {
                    // Any failure while constructing AppUpdateResponse goes to
                    // Exceptions.propagate, and whatever it returns is thrown.
                    throw Exceptions.propagate(e);
                }
            }
        };
    }

}
