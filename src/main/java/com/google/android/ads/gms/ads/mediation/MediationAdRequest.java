package com.google.android.ads.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/**
 * What a mediation adapter knows of an ad request: a() birthday, b() gender, c() keywords,
 * d() location, e() child-directed tag, f() test mode, g() designed for families.
 */
public interface MediationAdRequest {
    @Deprecated
    Date a();

    @Deprecated
    int b();

    Set<String> c();

    Location d();

    int e();

    boolean f();

    @Deprecated
    boolean g();
}
