package com.google.android.ads.gms.internal.ads;

import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface zzacx extends IInterface {
    String a() throws RemoteException;
    List<zzadb> b() throws RemoteException;
}

