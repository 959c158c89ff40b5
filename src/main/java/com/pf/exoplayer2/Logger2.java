/*
 * Process-wide logger. log and flush run each subclass's doLog and doFlush under one shared lock.
 * The single instance comes from createDefault at class load, and it writes verbose lines prefixed
 * with its hash code.
 */
package com.pf.exoplayer2;

import android.support.annotation.NonNull;

import com.pf.common.utility.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class Logger2 {
  public final void log(@NonNull final String msg) {
    synchronized (TIMESTAMP_FORMAT) {
      doLog(msg);
    }
  }

  public final void flush() {
    synchronized (TIMESTAMP_FORMAT) {
      doFlush();
    }
  }

  public static synchronized Logger2 getInstance() {
    return INSTANCE;
  }

  @NonNull
  protected static synchronized Logger2 createDefault() {
    return new DefaultLogger();
  }

  protected abstract void doLog(@NonNull final String msg);

  protected abstract void doFlush();

  private static class DefaultLogger extends Logger2 {
    @Override
    protected void doLog(final String msg) {
      Log.v(TAG, "[" + hashCode() + "] " + msg);
    }

    @Override
    protected void doFlush() {
    }
  }

  /**
   * Also serves as the lock in log and flush; SimpleDateFormat is not thread-safe, so subclasses
   * that format with it inside doLog are serialized by that lock.
   */
  @NonNull
  protected static final SimpleDateFormat TIMESTAMP_FORMAT =
    new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US);

  private static final String TAG = "Logger";
  private static final Logger2 INSTANCE;

  static {
    INSTANCE = createDefault();
  }
}
