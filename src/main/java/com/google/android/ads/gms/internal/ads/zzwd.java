/*
 * Rebuilds a zzwb from a parcel in one pass. All twenty-one locals start at their Java defaults
 * (0, false or null). Each header the loop meets overwrites the local that its field number
 * selects, so a field absent from the parcel keeps its default, and a number that appears twice
 * keeps its later value. The collected locals then go to the zzwb constructor in field order.
 */
package com.google.android.ads.gms.internal.ads;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

/**
 * Creator of zzwb: reads the fields 1 to 21 that zzwb.writeToParcel writes and skips any other.
 */
public final class zzwd implements Parcelable.Creator<zzwb> {
    /**
     * Every slot of the new array starts null.
     */
    @Override
    public final zzwb[] newArray(int size) {
        return new zzwb[size];
    }

    @Override
    public final zzwb createFromParcel(Parcel parcel) {
        // Each local matches one case below by number and one constructor argument by position, so
        // a new field needs all three kept in step.
        int requestType = 0;
        long timestamp = 0;
        Bundle extras = null;
        int legacyFlags = 0;
        List<String> keywords = null;
        boolean testMode = false;
        int priority = 0;
        boolean forceRefresh = false;
        String contentUrl = null;
        zzzs locationData = null;
        Location location = null;
        String adUnitId = null;
        Bundle mediationExtras = null;
        Bundle customTargeting = null;
        List<String> neighboringContentUrls = null;
        String publisherId = null;
        String categoryExclusions = null;
        boolean deprecatedFlag = false;
        zzvv appIdPair = null;
        int requestAgent = 0;
        String mediationTag = null;

        // The loop is bounded by end, which is taken before any field is read, so each case must
        // move dataPosition forward or the loop would not finish.
        int end = SafeParcelReader.b(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            // The field number taken from the header picks the case, and the full header is passed
            // on to the read call.
            switch (SafeParcelReader.a(header)) {
                case 1:
                    requestType = SafeParcelReader.e(parcel, header);
                    break;
                case 2:
                    timestamp = SafeParcelReader.g(parcel, header);
                    break;
                case 3:
                    extras = SafeParcelReader.n(parcel, header);
                    break;
                case 4:
                    legacyFlags = SafeParcelReader.e(parcel, header);
                    break;
                case 5:
                    keywords = SafeParcelReader.y(parcel, header);
                    break;
                case 6:
                    testMode = SafeParcelReader.c(parcel, header);
                    break;
                case 7:
                    priority = SafeParcelReader.e(parcel, header);
                    break;
                case 8:
                    forceRefresh = SafeParcelReader.c(parcel, header);
                    break;
                case 9:
                    contentUrl = SafeParcelReader.l(parcel, header);
                    break;
                case 10:
                    // Fields 10, 11 and 19 are nested objects, each rebuilt with its own type's
                    // CREATOR.
                    locationData = SafeParcelReader.a(parcel, header, zzzs.CREATOR);
                    break;
                case 11:
                    location = SafeParcelReader.a(parcel, header, Location.CREATOR);
                    break;
                case 12:
                    adUnitId = SafeParcelReader.l(parcel, header);
                    break;
                case 13:
                    mediationExtras = SafeParcelReader.n(parcel, header);
                    break;
                case 14:
                    customTargeting = SafeParcelReader.n(parcel, header);
                    break;
                case 15:
                    neighboringContentUrls = SafeParcelReader.y(parcel, header);
                    break;
                case 16:
                    publisherId = SafeParcelReader.l(parcel, header);
                    break;
                case 17:
                    categoryExclusions = SafeParcelReader.l(parcel, header);
                    break;
                case 18:
                    deprecatedFlag = SafeParcelReader.c(parcel, header);
                    break;
                case 19:
                    appIdPair = SafeParcelReader.a(parcel, header, zzvv.CREATOR);
                    break;
                case 20:
                    requestAgent = SafeParcelReader.e(parcel, header);
                    break;
                case 21:
                    mediationTag = SafeParcelReader.l(parcel, header);
                    break;
                // Any number other than 1 to 21 lands here and changes no local, so extra fields
                // do not disturb the known ones.
                default:
                    SafeParcelReader.b(parcel, header);
            }
        }
        SafeParcelReader.B(parcel, end);
        // Arguments follow field order 1 to 21; swapping two of the same type, such as legacyFlags
        // (4) and priority (7), would still compile but store each value in the other's place.
        return new zzwb(requestType, timestamp, extras, legacyFlags, keywords, testMode, priority,
                forceRefresh, contentUrl, locationData, location, adUnitId, mediationExtras,
                customTargeting, neighboringContentUrls, publisherId, categoryExclusions,
                deprecatedFlag, appIdPair, requestAgent, mediationTag);
    }
}
