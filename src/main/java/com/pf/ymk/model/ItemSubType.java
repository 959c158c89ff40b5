/*
 * Splits some beauty modes into finer subtypes, each tied to a primary BeautyMode, an event
 * feature and one or more query keys. findByQueryKey resolves a primary mode plus a query name to
 * a subtype, looking only at subtypes of that mode and returning NONE when nothing matches.
 */
package com.pf.ymk.model;

import com.google.common.collect.ImmutableSet;
import com.pf.ymk.model.YMKFeatures.EventFeature;

import java.util.Set;

import static com.pf.ymk.model.BeautyMode.EYE_LASHES;
import static com.pf.ymk.model.BeautyMode.FACE_CONTOUR;
import static com.pf.ymk.model.BeautyMode.UNDEFINED;
import static com.pf.ymk.model.YMKFeatures.EventFeature.FaceContourPattern;
import static com.pf.ymk.model.YMKFeatures.EventFeature.FaceHighlight;
import static com.pf.ymk.model.YMKFeatures.EventFeature.FakeEyelashes;

/**
 * {@link ItemSubType} defines the query keys and the primary type {@link BeautyMode}.
 * The first query key is also the key.
 */

public enum ItemSubType {
    /**
     * NONE carries a null event feature, so getEventFeature can return null.
     */
    NONE(UNDEFINED, null, "none"),

    // eye lashes
    EYELASHES(EYE_LASHES, FakeEyelashes, "eyelashes"),
    /**
     * The extra query key on MASCARA and CONTOUR is matched by findByQueryKey but never becomes
     * the key.
     */
    MASCARA(EYE_LASHES, EventFeature.Eyelashes, "mascara", ""),


    // face contour
    HIGHLIGHT(FACE_CONTOUR, FaceHighlight, "highlight"),
    CONTOUR(FACE_CONTOUR, FaceContourPattern, "contour", ""),
    /**
     * Reports the same event feature as CONTOUR.
     */
    HIGHLIGHT_CONTOUR(FACE_CONTOUR, FaceContourPattern, "highlight_contour")
    ;

    public final BeautyMode primaryType;
    private final EventFeature eventFeature;
    private final String key;
    private final Set<String> queryKeys;

    ItemSubType(final BeautyMode primary,
                final EventFeature eventFeature,
                final String... queryKeys) {
        this.primaryType = primary;
        this.eventFeature = eventFeature;
        // queryKeys[0] becomes the key, so each constant must pass at least one query key.
        this.key = queryKeys[0];
        // ImmutableSet.copyOf keeps the keys in insertion order, drops duplicates and rejects null
        // entries.
        this.queryKeys = ImmutableSet.copyOf(queryKeys);
    }

    public String getKey() {
        return key;
    }

    public EventFeature getEventFeature() {
        return eventFeature;
    }

    public Set<String> getQueryKeys() {
        return queryKeys;
    }
    /**
     * Scans in declaration order; for example (FACE_CONTOUR, "highlight") returns HIGHLIGHT, while
     * (EYE_LASHES, "highlight") returns NONE because HIGHLIGHT belongs to FACE_CONTOUR. A null
     * name matches nothing.
     */
    public static ItemSubType findByQueryKey(final BeautyMode primaryType, final String targetQueryName) {
        for (ItemSubType subType : values()) {
            if (subType.primaryType != primaryType) {
                continue;
            }
            for (String queryName : subType.getQueryKeys()) {
                if (queryName.equals(targetQueryName)) {
                    return subType;
                }
            }
        }
        return NONE;
    }
}
