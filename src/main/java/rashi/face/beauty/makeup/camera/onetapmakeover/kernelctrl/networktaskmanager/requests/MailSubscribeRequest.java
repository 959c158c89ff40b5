/*
 * Builds a subscribe request from a MailParams value and returns the reply body as a string.
 * Callers create MailParams through MailParamsBuilder. The builder requires email, brand id and
 * photo URL up front and lets the other values be set by chained calls. build copies every builder
 * field into MailParams, whose fields are final. The supplier reads those fields when get runs and
 * adds each optional one only when it has content.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import java.util.Objects;

import org.json.JSONArray;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public final class MailSubscribeRequest
{
    static ValueProvider requestSupplier(final MailParams params)
    {
        return new ValueProvider()
        {
            @Override
            public HttpRequest get()
            {
                // email, brandId and photoURL are sent in every request and are never null here.
                // MailParams can only be created through the builder, which rejects null for all
                // three.
                HttpRequest request = new HttpRequest(YMKNetworkAPI.getSubscribeUrl());
                YMKNetworkAPI.addCommonParams(request);
                request.addFormField("brandId", params.brandId);
                request.addFormField("email", params.email);
                request.addFormField("photoURL", params.photoURL);
                // userName and type are skipped when they are null or empty.
                if (!TextUtils.isEmpty(params.userName))
                {
                    request.addFormField("userName", params.userName);
                }
                // receiveFlag is sent in every request and is false unless the builder set it.
                request.addFormField("receiveFlag", params.receiveFlag);
                if (!TextUtils.isEmpty(params.type))
                {
                    request.addFormField("type", params.type);
                }
                // skus is sent only for a non-null array with at least one element; an empty array
                // is left out.
                if (params.skus != null && params.skus.length()>0)
                {
                    request.addFormField("skus", params.skus);
                }
                // smtpServer, like userName, is left out when it is null or empty.
                if (!TextUtils.isEmpty(params.smtpServer))
                {
                    request.addFormField("smtpServer", params.smtpServer);
                }

                return request;
            }
        };
    }


    static Converter<String> responseConverter()
    {
        return new Converter.StringConverter();
    }


    /**
     * Values are fixed once built. skus is package-visible, so only code in this package reads it.
     */
    public static final class MailParams
    {
        public final String email;
        public final String brandId;
        public final String photoURL;
        public final String userName;
        public final String type;
        public final boolean receiveFlag;
        final JSONArray skus;
        public final String smtpServer;

        private MailParams(MailParamsBuilder builder)
        {
            email = builder.email;
            brandId = builder.brandId;
            photoURL = builder.photoURL;
            userName = builder.userName;
            type = builder.type;
            receiveFlag = builder.receiveFlag;
            skus = builder.skus;
            smtpServer = builder.smtpServer;
        }
    }

    public static final class MailParamsBuilder
    {
        /**
         * The three required fields are final and checked for null in the constructor, so a
         * missing one fails when the builder is created rather than when the request is sent.
         */
        private final String email;
        private final String brandId;
        private final String photoURL;
        private String userName;
        private String type;
        private boolean receiveFlag;
        private JSONArray skus;
        private String smtpServer;

        public MailParamsBuilder(String email, String brandId, String photoURL)
        {
            this.email = Objects.requireNonNull(email);
            this.brandId = Objects.requireNonNull(brandId);
            this.photoURL = Objects.requireNonNull(photoURL);
        }

        public MailParamsBuilder setReceiveFlag(boolean receiveFlag)
        {
            // Each setter returns this so calls can be chained, as in new MailParamsBuilder(e, b,
            // p).setReceiveFlag(true).build().
            this.receiveFlag = receiveFlag;
            return this;
        }

        public MailParamsBuilder setSkus(JSONArray skus)
        {
            this.skus = skus;
            return this;
        }

        public MailParamsBuilder setSmtpServer(String smtpServer)
        {
            this.smtpServer = smtpServer;
            return this;
        }

        public MailParams build()
        {
            // MailParams takes the builder's current values, so later setter calls do not change
            // an already built MailParams. Both still refer to the same skus array object.
            return new MailParams(this);
        }
    }

}
