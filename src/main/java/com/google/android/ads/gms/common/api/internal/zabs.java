/*
 * Interface implemented by zabe, covering method submission, the no-argument calls a(), b() and
 * f(), and a diagnostic dump to a PrintWriter.
 */
package com.google.android.ads.gms.common.api.internal;

import com.google.android.ads.gms.common.api.Api;
import com.google.android.ads.gms.common.api.Result;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface zabs {
    <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T a(T methodImpl);

    void a();

    void b();

    void a(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args);

    void f();
}
