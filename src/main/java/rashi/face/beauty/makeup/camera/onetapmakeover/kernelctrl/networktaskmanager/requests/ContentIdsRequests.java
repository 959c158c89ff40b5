/*
 * Pairs a request that posts content IDs with a converter that hands the reply text to
 * TemplateData.parse.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.ListJoiner;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateData;

public final class ContentIdsRequests {

    static ValueProvider contentIdsRequest(final Collection<String> ids) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getContentIdsUrl());
            // All IDs travel in one "ids" field built by ListJoiner, and no common parameters or
            // region are added.
            request.addFormField("ids", ListJoiner.join(ids));
            return request;
        };
    }

    static Converter<TemplateData.TemplateResponse> contentIdsParser() {
        // The method reference lets whatever TemplateData.parse throws pass through; nothing here
        // wraps it.
        return TemplateData::parse;
    }
}
