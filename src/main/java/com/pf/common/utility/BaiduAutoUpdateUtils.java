/*
 * Singleton whose update check has an empty body and so does nothing.
 */
package com.pf.common.utility;

import android.app.Activity;

public enum BaiduAutoUpdateUtils {
  INSTANCE;

  // Intentionally does nothing.
  @SuppressWarnings("static-method")
  public void checkForUpdate(final Activity activity) {
  }
}
