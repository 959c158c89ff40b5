package com.pf.exoplayer2.hls;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts AES-CBC data read from upstream. The key and IV arrays are stored as passed, so callers
 * must not change them afterwards.
 */
final class EncryptedDataSource implements com.google.android.exoplayer2.upstream.e {
  public EncryptedDataSource(@NonNull final com.google.android.exoplayer2.upstream.e upstream,
    @NonNull final byte[] secretKey, @NonNull final byte[] iv) {
    this.upstream = upstream;
    this.secretKey = secretKey;
    this.iv = iv;
  }

  @Override
  public long a(@NonNull final com.google.android.exoplayer2.upstream.g dataSpec) throws IOException {
    Cipher cipher;

    try {
      // A fresh cipher is built on every open, so each open decrypts from the IV again.
      cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    } catch (final NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new RuntimeException(e);
    }

    final SecretKey key = new SecretKeySpec(secretKey, "AES");
    final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

    try {
      // The key must be 16, 24 or 32 bytes and the IV 16 bytes. Otherwise init fails and the error
      // is rethrown unchecked.
      cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
    } catch (final InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e);
    }

    final com.google.android.exoplayer2.upstream.f fd =
      new com.google.android.exoplayer2.upstream.f(upstream, dataSpec);
    cipherStream = new CipherInputStream(fd, cipher);
    fd.b();
    // The decrypted length is not known up front because padding removes up to 16 bytes.
    return -1;
  }

  @Override
  public void b() throws IOException {
    // Closing without an open, or closing twice, does nothing.
    if (cipherStream != null) {
      cipherStream = null;
      upstream.b();
    }
  }

  @Override
  public int a(final byte[] buffer, final int offset, final int readLength)
    throws IOException {
    com.google.android.exoplayer2.util.a_2.b(cipherStream != null);
    final int bytesRead = cipherStream.read(buffer, offset, readLength);
    // End of the cipher stream is passed on as -1.
    if (bytesRead < 0) {
      return -1;
    }
    return bytesRead;
  }

  @Override
  @NonNull
  public Uri a() {
    return upstream.a();
  }

  @Nullable
  private CipherInputStream cipherStream;
  @NonNull
  private final byte[] iv;
  @NonNull
  private final byte[] secretKey;
  @NonNull
  private final com.google.android.exoplayer2.upstream.e upstream;
}
