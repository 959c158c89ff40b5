/*
 * Local video-controller object whose only working feature is storing one zzys callback, which
 * a(zzys) sets and g() returns, both under the same lock. Every other method throws
 * RemoteException without doing anything, so callers must treat those queries and commands as
 * failed.
 */
package com.google.android.ads.gms.internal.ads;

import android.os.RemoteException;

public final class zzamb extends zzyq {

  /**
   * Volatile as well as guarded by a, so g() sees the latest value passed to a(zzys); it is null
   * until set.
   */
  private volatile zzys b;
  private final Object a = new Object();

  @Override
  public final void a() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final void b() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final void a(boolean value) throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final boolean c() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final int d() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final float e() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final float f() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final void a(zzys lifecycleCallbacks) throws RemoteException {
    synchronized (a) {
      this.b = lifecycleCallbacks;
    }
  }

  @Override
  public final zzys g() throws RemoteException {
    synchronized (a) {
      return b;
    }
  }

  @Override
  public final float h() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final boolean i() throws RemoteException {
    throw new RemoteException();
  }

  @Override
  public final boolean j() throws RemoteException {
    throw new RemoteException();
  }
}
