package com.google.android.ads.gms.common.api.internal;

// A step that runs only while the state manager is still in the state it was created for.
abstract class s {
  private final zabd a;

  protected s(zabd stateCallback) {
    this.a = stateCallback;
  }

  /**
   * Takes the manager's lock f so the state check and the step happen atomically.
   */
  public final void a(zabe stateManager) {
    stateManager.f.lock();
    try {
      // A state change after the step was queued turns it into a no-op.
      if (stateManager.n != a) {
        return;
      }
      a();
    } finally {
      stateManager.f.unlock();
    }
  }

  protected abstract void a();
}
