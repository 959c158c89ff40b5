/*
 * Builds a multipart file-upload request signed with an MD5 hash and parses the JSON reply into a
 * UrlResponse. The public createRequest reads the time-to-live and region from the current brand
 * setting and returns a provider. Each get() reads the whole file, makes a new nonce, adds the
 * optional ttl, region, type and project fields, and adds a signature over the file name, that
 * nonce, the region and the ttl. The nonce that is sent is the same one that was signed, since
 * both come from a single build.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.common.utility.Exceptions;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.GsonBaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UrlResponse;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

public final class RequestSigner {

    private static final String TAG = "UploadFileToS3";

    public static ValueProvider createRequest(File file, boolean isPermanent,
                                              String inputType,
                                              String server){
        // getTtl supplies the hours the upload stays valid, and the value of getMailContent() is
        // passed on as the region.
        int validHours = ConsultationModeUnit.getBrandSetting().getTtl();
        String region = ConsultationModeUnit.getBrandSetting().getMailContent();
        return createRequest(file, validHours, region, isPermanent, inputType, server);
    }

    private static ValueProvider createRequest(@NonNull final File file, @NonNull final Integer validHours,
                                   @Nullable final String region,
                                              final boolean isPermanent,
                                              @Nullable final String inputType,
                                              @Nullable final String server) {
        // buildRequest takes isPermanent before validHours, and inputType arrives there under the
        // name mailType.
        return () -> buildRequest(file, isPermanent, validHours, region, inputType, server);
    }

    private static HttpRequest buildRequest( @NonNull File file,
                                            final boolean isPermanent,
                                            final Integer validHours,
                                            final String region,
                                            @Nullable final String mailType,
                                            @Nullable final String server) {
        HttpRequest request = new HttpRequest(YMKNetworkAPI.getUploadFileUrl());
        request.setTag("multipart/form-data");
        // One nonce per build: the same value is fed to computeSignature and sent in the nonce
        // field.
        String nounce = randomNonce();
        try {
            // The whole file is read into memory here, and a read failure is caught below and
            // rethrown.
            request.addFileParam("file", FileUtils.readFileToByteArray(file), "application/octet-stream",  file.getName());
            // Permanent uploads send no ttl field.
            if(!isPermanent)
                request.addFormField("ttl", validHours);

            if(!TextUtils.isEmpty(region))
                request.addFormField("region", region);

            // Permanent uploads sign "" in place of the hours, while temporary ones sign
            // String.valueOf(validHours), e.g. "24". The region is signed even when it is empty
            // and left out of the form, and concatenation turns a null region into the text
            // "null".
            if(isPermanent)
                request.addFormField("signature", computeSignature(file.getName(), nounce, region, ""));
            else
                request.addFormField("signature", computeSignature(file.getName(), nounce, region, String.valueOf(validHours)));

            request.addFormField("nonce", nounce);

            if (!TextUtils.isEmpty(mailType))
                request.addFormField("type", mailType);

            if (!TextUtils.isEmpty(server))
                request.addFormField("project", server);

        } catch (Throwable e) {
            // Any failure while building the form is rethrown, so no half-built request is
            // returned.
            throw Objects.requireNonNull(Exceptions.propagate(e));
        }
        Log.d(TAG, "upload to S3 url=" + request.buildUrl());
        return request;
    }

    public static Converter<UrlResponse> urlResponseConverter() {
        return new Converter.GsonConverter<>(GsonBaseResponse.GSON, new TypeToken<UrlResponse>(){});
    }

    static String randomNonce(){
        // Returns ten random letters drawn from A–Z and a–z.
        return RandomStringUtils.randomAlphabetic(10);
    }

    static String computeSignature(String fileName, String nounce, String region, String validHours) {

        // The fields are concatenated with no separators and followed by a fixed salt literal, so
        // "a.png", "XyZ", "" and "24" are hashed as the single string "a.pngXyZ24" plus the salt.
        String signatureStr = fileName+nounce+region+validHours+"YOUR_SIGNATURE_SALT";

        String signiture = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md.update(signatureStr.getBytes());
            byte byteData[] = md.digest();
            for( int i=0; i<byteData.length; i++ ){
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // leaving two lowercase digits per byte: 0x0a gives "10a", then "0a", and -1 gives
                // 255+256=511, "1ff", then "ff". The 16-byte digest yields 32 characters.
                signiture  += Integer.toString( ( byteData[i] & 0xff ) + 0x100, 16).substring( 1 );
            }

        } catch (Exception e) {
            // On failure the error is only logged, and the signature returned is "".
            Log.e( TAG, "There is a error when MD5 encryption executes" );
        }
        return signiture;
    }

}
