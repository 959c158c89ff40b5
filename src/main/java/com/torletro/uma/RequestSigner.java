/*
 * Signs request content with an RSA private key loaded from the app asset uma/uma.0, using
 * SHA256withRSA and returning the signature as Base64 without line breaks. A single instance is
 * built lazily through a holder class on the first getInstance call. If the asset is missing or
 * the key cannot be parsed, create returns null, and that null remains the shared instance.
 */
package com.torletro.uma;

import android.content.Context;
import android.util.Base64;

import com.torletro.uma.internal.ThrowableUtils;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

final class RequestSigner {

    /**
     * Loads an RSA private key in PKCS#8 encoding.
     */
    static PrivateKey loadPrivateKey(InputStream inputStream) throws Exception {
        // Reads the whole stream as DER bytes; KeyFactory throws if they are not a valid PKCS#8
        // RSA key.
        byte[] encoded = IoUtils.readFully(inputStream);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(keySpec);
    }

    static RequestSigner getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Gets instance from context. If crypto library is not available or asset is not properly
     * deployed, just returns {@code null}.
     *
     * @param context A {@link Context}.
     */
    static RequestSigner create(Context context) {
        try {
            return new RequestSigner(context);
        } catch (Throwable e) {
            // Runtime or library error. Fail silently.
            return null;
        }
    }

    private final PrivateKey privateKey;

    private RequestSigner(Context context) {
        String keyFile = "uma/uma.0";
        InputStream is = null;
        try {
            is = context.getAssets().open(keyFile);
            // Any failure is rethrown unchecked so that create can catch it, and the stream is
            // closed in every case.
            this.privateKey = loadPrivateKey(is);
        } catch (Throwable e) {
            throw ThrowableUtils.wrap(e);
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Signs and encodes the string.
     */
    String signString(String s) {
        try {
            return signToBase64(s.getBytes("UTF-8"));
        } catch (Throwable e) {
            throw ThrowableUtils.wrap(e);
        }
    }

    String signToBase64(byte[] content) {
        // Uses the standard Base64 alphabet with '=' padding, unlike the URL-safe ID encoding.
        return Base64.encodeToString(signBytes(content), Base64.NO_WRAP);
    }

    byte[] signBytes(byte[] content) {
        return rsaSign(privateKey, content);
    }

    /**
     * Does RSA signing.
     */
    byte[] rsaSign(PrivateKey key, byte[] content) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(content);
            return signature.sign();
        } catch (Throwable e) {
            throw ThrowableUtils.wrap(e);
        }
    }

    private static class InstanceHolder {
        /**
         * If UMA.getContext() returns null at this point, construction fails inside create and
         * INSTANCE stays null.
         */
        static final RequestSigner INSTANCE = create(UMA.getContext());
    }
}
