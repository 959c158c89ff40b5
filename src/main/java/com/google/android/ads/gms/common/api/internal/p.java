package com.google.android.ads.gms.common.api.internal;

// Runs a step under the owner's lock, forwarding runtime failures to its state manager.
abstract class p implements Runnable {
  private final zaak a;

  p(zaak owner) {
    this.a = owner;
  }

  @Override
  public void run() {
    a.b.lock();
    try {
      // An interrupted thread skips the step. This check also clears the interrupt flag.
      if (Thread.interrupted()) {
        return;
      }
      a();
    } catch (RuntimeException e) {
      // Runtime failures go to the state manager instead of the thread running this step.
      a.a.a(e);
    } finally {
      a.b.unlock();
    }
  }

  protected abstract void a();
}
