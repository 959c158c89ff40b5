/*
 * Pairs a send-mail form request built from an EmailContent with a converter that passes the reply
 * text on unchanged. The request is made only when the supplier runs, so the server URL and basic
 * parameters are read then, not when requestSupplier is called.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import com.pf.common.network.Converter;
import com.pf.common.network.ValueProvider;
import com.pf.common.utility.HttpRequest;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * Sends a mail through the server; the answer is its raw text.
 */
public final class EmailRequests {

    private EmailRequests() {
    }

    /** A mail: the address it goes to, its subject and its text. */
    public static final class EmailContent {
        public final String address;
        public final String subject;
        public final String content;

        public EmailContent(String address, String subject, String content) {
            this.address = address;
            this.subject = subject;
            this.content = content;
        }
    }

    static ValueProvider<HttpRequest> requestSupplier(final EmailContent mail) {
        return () -> {
            HttpRequest request = new HttpRequest(YMKNetworkAPI.getSendMailUrl());
            YMKNetworkAPI.addBasicParams(request);
            request.addFormField("email", mail.address);
            request.addFormField("subject", mail.subject);
            request.addFormField("content", mail.content);
            return request;
        };
    }

    static Converter<String> responseConverter() {
        // There is no parsing: the caller gets the body exactly as received, so any check of
        // success is left to it.
        return src -> src;
    }
}
