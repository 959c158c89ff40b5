/*
 * Checks that EncryptedDataSource decrypts AES-CBC data read from the source it wraps. The test
 * encrypts a known phrase with a sixteen-byte key and IV, serves the ciphertext from an in-memory
 * ByteArrayDataSource, and reads it back through the wrapper in small chunks until the plain
 * phrase comes out whole.
 */
package com.pf.exoplayer2.hls;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDataSourceTest {

    @Test
    public void segmentIsDecryptedWithItsKeyAndIv() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        // PKCS5 padding pads the 18-byte phrase up to 32 bytes, two AES blocks, so the decrypting
        // side must strip the padding for the text to match.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] segment = cipher.doFinal("a segment of video".getBytes(StandardCharsets.US_ASCII));

        // The same key and IV go to the wrapper, which decrypts what the inner source yields.
        EncryptedDataSource source = new EncryptedDataSource(new ByteArrayDataSource(segment), key, iv);
        source.open(new DataSpec(Uri.parse("https://localhost/seg0.ts")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A five-byte buffer makes the 18 plain bytes arrive over several reads, so decryption is
        // tested across chunk boundaries.
        byte[] buffer = new byte[5];
        int read;
        while ((read = source.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, read);
        }
        source.close();
        assertEquals("a segment of video", new String(out.toByteArray(), StandardCharsets.US_ASCII));
    }
}
