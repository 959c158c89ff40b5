/*
 * Builds the multipart upload request for the look-transfer endpoint and the converter that turns
 * its reply into a LookSkuInfo. createAiTransferRequest only captures its arguments, and the
 * request is assembled each time the returned provider's get() runs. The AI server domain is
 * therefore read from YMKInitDomainHandler at build time, not at creation.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.torletro.beautycircle.model.network.NetworkFile;
import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.LookSkuInfo;

final class AiTransferRequest {

    /**
     * file is dereferenced when get() builds the request, so it must be non-null; the three
     * strings are optional.
     */
    static ValueProvider createAiTransferRequest(final String cId, final String rev, final String classRev, final NetworkFile.FileAttachment file) {
        return new ValueProvider() {
            @Override
            public HttpRequest get() {
                return buildAiTransferRequest(cId, rev, classRev, file);
            }
        };
    }
    private static String TAG = "AiTransferRequest";

    /**
     * The URL is the init response's AI server domain followed by "/api/look-transfer". If there
     * is no init response, it has no domain, or the lookup throws, the URL is left as the empty
     * string and the failure is only logged at debug level.
     */
    private static HttpRequest buildAiTransferRequest(String cId, String rev, String classRev, NetworkFile.FileAttachment file) {
        String domain = "";
        String endPoint = "/api/look-transfer";
        try {
            AppUpdateResponse appUpdateResponse = YMKInitDomainHandler.getInitResponse();
            if (appUpdateResponse != null && appUpdateResponse.getAiServerDomain() != null) {
                domain = YMKInitDomainHandler.getInitResponse().getAiServerDomain() + endPoint;
            }
        } catch (Throwable t) {
            Log.d(TAG, "", t);
        }
        // Without a known domain the request URL stays empty
        HttpRequest httpRequest = new HttpRequest(domain);
        httpRequest.setTag("multipart/form-data");
        // Null or empty identifiers are left out of the form entirely instead of being sent as
        // blank fields.
        if (!TextUtils.isEmpty(cId)) {
            httpRequest.addFormField("c_id", cId);
        }
        if (!TextUtils.isEmpty(rev)) {
            httpRequest.addFormField("rev", rev);
        }
        if (!TextUtils.isEmpty(classRev)) {
            httpRequest.addFormField("classRev", classRev);
        }

        // The part takes its bytes from file.data, its content type from file.path and its
        // filename from file.fileName.
        httpRequest.addFileParam("image", file.data, NetworkFile.getContentType(file.path), file.fileName);
        return httpRequest;
    }

    /**
     * Any Throwable from LookSkuInfo is rethrown unchecked through Exceptions.propagate.
     */
    static Converter<LookSkuInfo> aiTransferParser() {
        return new Converter<LookSkuInfo>() {
            @Override
            public LookSkuInfo convert(String payload) {
                try {
                    return new LookSkuInfo(payload);
                } catch (Throwable t) {
                    throw Objects.requireNonNull(Exceptions.propagate(t));
                }
            }
        };
    }
}
