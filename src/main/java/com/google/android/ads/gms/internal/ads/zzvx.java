/*
 * Forwards each zzxb callback to the wrapped AdListener, but not by matching names. a() goes to
 * c(), b() to d(), c() to a(), d() to b(), e() to f() and f() to e(), while a(int) passes its code
 * straight through.
 */
package com.google.android.ads.gms.internal.ads;

import com.google.android.ads.gms.ads.AdListener;

@zzark
public final class zzvx extends zzxb {
    private final AdListener a;

    public zzvx(AdListener listener) {
        this.a = listener;
    }

    @Override
    public final void a() {
        this.a.c();
    }

    @Override
    public final void a(int code) {
        this.a.a(code);
    }

    @Override
    public final void b() {
        this.a.d();
    }

    @Override
    public final void c() {
        this.a.a();
    }

    @Override
    public final void d() {
        this.a.b();
    }

    @Override
    public final void f() {
        this.a.e();
    }

    @Override
    public final void e() {
        this.a.f();
    }

    public final AdListener g() {
        return this.a;
    }
}
