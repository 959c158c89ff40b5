package com.google.android.ads.gms.ads;

/**
 * Hears an ad's events; each does nothing unless overridden. a() the ad closed, a(code) it failed
 * to load, b() the user left the app, c() the ad loaded, d() it opened, e() it was clicked, f() its
 * impression was recorded.
 */
public abstract class AdListener {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void f() {
    }
}
