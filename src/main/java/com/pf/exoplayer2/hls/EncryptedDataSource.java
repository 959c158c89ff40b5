/*
 * Decrypts an upstream stream with AES/CBC/PKCS7Padding, using the key and IV fixed at
 * construction. open builds a fresh cipher, wraps upstream in a decrypting stream and opens it.
 * read pulls plaintext through that stream, and close drops it and closes upstream. Transfer
 * listeners and the URI come straight from upstream.
 */
package com.pf.exoplayer2.hls;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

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

final class EncryptedDataSource implements DataSource {
  public EncryptedDataSource(@NonNull final DataSource upstream,
    @NonNull final byte[] secretKey, @NonNull final byte[] iv) {
    this.upstream = upstream;
    this.secretKey = secretKey;
    this.iv = iv;
  }

  @Override
  public void addTransferListener(@NonNull final TransferListener transferListener) {
    upstream.addTransferListener(transferListener);
  }

  @Override
  public long open(@NonNull final DataSpec dataSpec) throws IOException {
    Cipher cipher;

    try {
      // A missing algorithm or padding becomes an unchecked exception rather than an IOException.
      cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    } catch (final NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new RuntimeException(e);
    }

    final SecretKey key = new SecretKeySpec(secretKey, "AES");
    final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

    try {
      // Initializing on every open restarts CBC chaining from the stored IV, so each open decrypts
      // its data from the first block.
      cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
    } catch (final InvalidKeyException | InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e);
    }

    final DataSourceInputStream fd = new DataSourceInputStream(upstream, dataSpec);
    // The cipher stream is set before upstream opens, so if fd.open throws, close still sees it
    // and closes upstream.
    cipherStream = new CipherInputStream(fd, cipher);
    fd.open();
    // Length is unknown because padding removal makes the plaintext shorter than the upstream
    // bytes.
    return C.LENGTH_UNSET;
  }

  @Override
  public void close() throws IOException {
    if (cipherStream != null) {
      // Nulling the stream first makes a second close a no-op.
      cipherStream = null;
      upstream.close();
    }
  }

  @Override
  public int read(final byte[] buffer, final int offset, final int readLength)
    throws IOException {
    // A read before open or after close fails this check.
    Assertions.checkState(cipherStream != null);
    final int bytesRead = cipherStream.read(buffer, offset, readLength);
    // CipherInputStream signals the end with -1, which is mapped to the library's end-of-input
    // value.
    if (bytesRead < 0) {
      return C.RESULT_END_OF_INPUT;
    }
    return bytesRead;
  }

  @Override
  @NonNull
  public Uri getUri() {
    return upstream.getUri();
  }

  @Nullable
  private CipherInputStream cipherStream;
  @NonNull
  private final byte[] iv;
  @NonNull
  private final byte[] secretKey;
  @NonNull
  private final DataSource upstream;
}
