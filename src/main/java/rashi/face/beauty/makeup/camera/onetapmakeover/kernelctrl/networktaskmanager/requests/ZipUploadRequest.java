/*
 * Uploads a template zip, with its name and guid, to the upload template URL and wraps the reply
 * in a BaseResponse. The whole file is read into memory when the request is built. That read
 * happens inside the supplier's get, not when the supplier is created.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.FileUtils;

import com.pf.common.utility.Exceptions;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;

public final class ZipUploadRequest
{
    public static ValueProvider requestSupplier(String secretId, File file, String name, String guid)
    {
        return () -> buildRequest(secretId, file, name, guid);
    }

    private static HttpRequest buildRequest(String secretId, File file, String name, String guid)
    {
        HttpRequest instance = new HttpRequest(YMKNetworkAPI.getUploadTemplateUrl());
        // A failed file read, such as a missing file, is rethrown through Exceptions.propagate
        // from get, so it surfaces when the request is built.
        try
        {
            // Multipart form so the zip file can be attached.
            instance.setTag("multipart/form-data");
            instance.addFormField("secretId", secretId);
            // The zip part takes the file's own name as its file name and application/octet-stream
            // as its type. The entire file is held in one byte array, so memory use grows with the
            // file size.
            instance.addFileParam("zip", FileUtils.readFileToByteArray(file), "application/octet-stream", file.getName());
            instance.addFormField("name", name);
            instance.addFormField("guid", guid);
            return instance;
        }
        catch (Throwable e)
        {
            throw Objects.requireNonNull(Exceptions.propagate(e));
        }
    }

    public static Converter<BaseResponse> responseConverter()
    {
        return s -> parseResponse(s);
    }

    private static BaseResponse parseResponse(String s)
    {
        try
        {
            // The body becomes a BaseResponse, and any failure in its constructor is rethrown
            // through Exceptions.propagate.
            return new BaseResponse(s);
        }
        catch (Throwable e)
        {
            throw Objects.requireNonNull(Exceptions.propagate(e));
        }
    }

}
