/*
 * Builds the makeup tree request for one brand and category and parses the reply into a
 * GetTreeResponse. The content version and category content version come from static fields on
 * TemplateUtils and MoreMakeupActivity. They are read when get runs, not when the supplier is
 * created. Mode flags are added depending on the display makeup type.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager.DisplayMakeupType;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.MoreMakeupActivity;

final class MakeupTemplateRequest
{
    static ValueProvider requestSupplier(final String brandId, final long categoryId, final DisplayMakeupType makeupType)
    {
        return new ValueProvider()
        {
            @Override
            public HttpRequest get()
            {
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getMakeupTreeUrl());
                YMKNetworkAPI.addVersionParams(request);
                request.addFormField("lang", Value.getDeviceId());
                // Both versions are read at build time, so a supplier created earlier still picks
                // up later changes to these static fields.
                request.addFormField("contentVer", String.valueOf(TemplateUtils.contentVersion));
                request.addFormField("categoryContentVer", String.valueOf(MoreMakeupActivity.categoryContentVersion));
                request.addFormField("categoryId", String.valueOf(categoryId));
                request.addFormField("brandId", brandId);
                // The mode flags are sent only for Edit or Live, and exactly one of them is true.
                // Edit sends editMode=true and liveMode=false, and Live sends the reverse. Any
                // other type sends neither field.
                if (makeupType == DisplayMakeupType.Edit || makeupType == DisplayMakeupType.Live)
                {
                    request.addFormField("editMode", String.valueOf(makeupType==DisplayMakeupType.Edit));
                    request.addFormField("liveMode", String.valueOf(makeupType==DisplayMakeupType.Live));
                }
                RegionUtils.applyRegion(request, "country");
                return request;
            }
        };
    }

    static Converter<GetTreeResponse> responseConverter()
    {
        return new Converter<GetTreeResponse>()
        {
            @Override
            public GetTreeResponse convert(String response)
            {
                return parse(response);
            }

            public GetTreeResponse parse(String response)
            {
                try
                {
                    // GetTreeResponse parses the body in its constructor, and any failure there is
                    // rethrown through Exceptions.propagate.
                    return new GetTreeResponse(response);
                }
                catch (Throwable e)
                {
                    throw Objects.requireNonNull(Exceptions.propagate(e));
                }
            }
        };
    }
}
