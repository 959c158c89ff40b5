/*
 * Keeps palettes in memory for the whole process in one shared instance. They are grouped first by
 * a key of major id and optional label, then by minor id within each group. Groups are
 * insertion-ordered maps, so the last entry saved counts as the latest; getLatestPalette,
 * getPalette(majorId) and setPattern depend on this. Every lookup goes through findKey, because
 * PaletteKey compares by identity and only the stored key instance finds its group. The outer map
 * is a ConcurrentHashMap; getPalette(majorId, minorId), hasPalette, removePalettes and clear use
 * it without the reentrant lock the other methods take.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.colorpicker;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;

public final class PalettePresetHolder {
    /**
     * The outer key groups by majorId and label, and each inner map is keyed by minorId.
     */
    private final Map<PaletteKey, Map<String, Palette>> palettes;
    /**
     * Reentrant because setPattern calls getLatestPalette, which calls getPalettes, and each of
     * them locks again on the same thread.
     */
    private final Lock lock;

    private PalettePresetHolder() {
        lock = new ReentrantLock();
        palettes = new ConcurrentHashMap<>();
    }

    /**
     * Holder-class idiom: the instance is built on the first call, and class initialization makes
     * sure that happens only once across threads.
     */
    public static PalettePresetHolder getInstance() { return InstanceHolder.INSTANCE; }

    // Reuses a stored key with the same ids, otherwise creates a fresh one.
    private PaletteKey findKey(String majorId, String label) {
        // Labels match when both are non-empty and equal, or when both are null or empty, so
        // findKey(m, null) returns the key that findKey(m, "") stored.
        for (PaletteKey key : palettes.keySet()) {
            if (key.majorId.equals(majorId) && ((!TextUtils.isEmpty(key.minorId) &&
                    key.minorId.equals(label)) || (TextUtils.isEmpty(key.minorId) &&
                    TextUtils.isEmpty(label)))) {
                return key;
            }
        }
        // A fresh key is not in the map, so get and containsKey on it miss; it only becomes a
        // group key once a save puts it.
        return new PaletteKey(majorId,label);
    }

    public void savePalette(Palette palette) {
        try {
            lock.lock();
            if (hasPalette(palette.majorId, palette.minorId)) {
                Log.v("ColorPickerPaletteHolder", "Palette already saved. backup.majorId=" + palette.majorId + ", backup.minorId=" + palette.minorId);
                return;
            }
            // The group comes from the palette's own label, and the palette's minorId is the entry
            // key.
            PaletteKey key = findKey(palette.majorId, palette.label);
            Map<String, Palette> group = palettes.get(key);
            if (group == null) {
                // Kept in save order, so the last palette is the latest one.
                group = new LinkedHashMap<>();
                palettes.put(key, group);
            }
            group.put(palette.minorId, palette);
        } finally {
            lock.unlock();
        }
    }

    public void savePalette(String majorId, String minorId, Palette palette) {
        // Passing "" as the label makes findKey treat it like null, so the palette goes into the
        // unlabelled group whatever label it carries.
        savePalette(majorId, minorId, "", palette);
    }

    /**
     * label picks the group and minorId is the entry key. The group is kept in save order, as in the
     * other overload.
     */
    public void savePalette(String majorId, String minorId, String label, Palette palette) {
        try {
            lock.lock();
            // The first save wins: a later call with the same majorId, minorId and label returns
            // after logging and keeps the stored palette.
            if (hasPalette(majorId, minorId, label)) {
                Log.v("ColorPickerPaletteHolder", "Palette already saved. backup.majorId=" + majorId + ", backup.minorId=" + minorId);
                return;
            }
            PaletteKey key = findKey(majorId, label);
            Map group = palettes.get(key);
            if (group == null) {
                group = new LinkedHashMap();
                palettes.put(key, group);
            }
            group.put(minorId, palette);
        } finally {
            lock.unlock();
        }
    }

    public List<YMKPrimitiveData.ColorData> getColors(String majorId, String minorId) {
        // A null label reads the unlabelled group.
        return getColors(majorId, minorId, null);
    }

    public List<YMKPrimitiveData.ColorData> getColors(String majorId, String minorId, String label) {
        try {
            lock.lock();
            // Each entry is a new ColorData built from the stored one and collected into an
            // immutable list. A missing group or minorId gives an empty list, never null.
            ImmutableList.Builder builder = ImmutableList.builder();
            PaletteKey key = findKey(majorId, label);
            Map<String, Palette> group = palettes.get(key);
            if (group != null) {
                Palette palette = group.get(minorId);
                if (palette != null) {
                    for (YMKPrimitiveData.ColorData colorData : palette.colors) {
                        builder.add(new YMKPrimitiveData.ColorData(colorData));
                    }
                }
            }
            return builder.build();
        } finally {
            lock.unlock();
        }
    }

    public Palette getPalette(String majorId, String minorId) {
        // Reads the unlabelled group only and returns the stored Palette object itself; returns
        // null when either id is missing.
        PaletteKey key = findKey(majorId, null);
        Map group = palettes.get(key);
        if (group != null) {
            return (Palette) group.get(minorId);
        }
        return null;
    }

    public boolean hasPalette(String majorId, String minorId) {
        return hasPalette(majorId, minorId, null);
    }

    public boolean hasPalette(String majorId, String minorId, String label) {
        // Takes no lock itself; the save methods call it while they hold the lock.
        PaletteKey key = findKey(majorId, label);
        Map<String, Palette> group = palettes.get(key);
        return group != null && group.containsKey(minorId);
    }

    /**
     * Returns the latest palette of the unlabelled group, or null.
     */
    public Palette getPalette(String majorId) { return getLatestPalette(majorId, null); }

    /**
     * The lock is reentrant, so calling getPalettes, which locks again, cannot deadlock. Returns
     * the palette saved last into the group. Returns null when the group is missing or empty.
     */
    public Palette getLatestPalette(String majorId, String label) {
        try {
            lock.lock();
            PaletteKey key = findKey(majorId, label);
            Palette palette = null;
            if (!palettes.containsKey(key)) {
                return null;
            }
            List<Palette> groupPalettes = getPalettes(majorId, label);
            if (!groupPalettes.isEmpty()) {
                palette = groupPalettes.get(groupPalettes.size() - 1);
            }
            return palette;
        } finally {
            lock.unlock();
        }
    }

    public List<Palette> getPalettes(String majorId) { return getPalettes(majorId, null); }

    public List<Palette> getPalettes(String majorId, String label) {
        try {
            lock.lock();
            PaletteKey key = findKey(majorId, label);
            if (!palettes.containsKey(key)) {
                return Collections.emptyList();
            }
            List<Palette> copyOf;
            Map<String, Palette> group = palettes.get(key);
            if (group != null) {
                // A snapshot in save order: later saves or removals don't change the list that was
                // returned.
                copyOf = ImmutableList.copyOf(group.values());
            } else {
                copyOf = Collections.emptyList();
            }
            return copyOf;
        } finally {
            lock.unlock();
        }
    }

    public void removePalettes(String majorId) { removePalettes(majorId, null); }

    public void removePalettes(String majorId, String label) {
        // Drops the whole group without taking the lock; a later save creates a new group and key.
        PaletteKey key = findKey(majorId, label);
        palettes.remove(key);
    }

    public void removePalette(String majorId, String minorId) { removePalette(majorId, minorId, null); }

    public void removePalette(String majorId, String minorId, String label) {
        try {
            lock.lock();
            PaletteKey key = findKey(majorId, label);
            Map<String, Palette> group = palettes.get(key);
            // The group stays in the map even when this leaves it empty, so getPalettes then
            // returns an empty list rather than a missing one.
            if (group != null) {
                group.remove(minorId);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Files the latest palette of the unlabelled majorId group under minorId as well, so the colors
     * restored into it are found again for that pattern. Does nothing when the group is empty.
     */
    public void setPattern(String majorId, String minorId) {
        setPattern(majorId, minorId, null);
    }

    /** As {@link #setPattern(String, String)}, in the group of the label. */
    public void setPattern(String majorId, String minorId, String label) {
        try {
            lock.lock();
            final Palette latest = getLatestPalette(majorId, label);
            // Nothing to do when the group is missing or empty, or when its latest entry already
            // has this minorId.
            if (latest == null || latest.minorId.equals(minorId)) {
                return;
            }
            // Builds a copy of the latest entry under the new minorId; the Palette constructor
            // builds new ColorData objects from its colors.
            final Palette moved = new Palette.PaletteBuilder()
                    .setMode(latest.mode)
                    .setMajorId(majorId)
                    .setMinorId(minorId)
                    .setColors(latest.colors)
                    .setCategory(latest.category)
                    .setMakeupParams(latest.makeupParams)
                    .setLabel(latest.label)
                    .build();
            // put on a LinkedHashMap keeps an existing key's position. With entries A and B (B
            // latest), setPattern to C appends C and makes it latest. setPattern to A replaces A's
            // value where it stands, and B stays latest.
            palettes.get(findKey(majorId, label)).put(minorId, moved);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops every group without taking the lock.
     */
    public void clear() { palettes.clear(); }

    private static final class InstanceHolder {
        private static final PalettePresetHolder INSTANCE = new PalettePresetHolder();
    }

    /**
     * The fields are package-private; no method here assigns them after the constructor.
     */
    public static class Palette {
        List<YMKPrimitiveData.ColorData> colors;
        String label;
        PatternRecord category;
        BeautyMode mode;
        String majorId;
        String minorId;
        PatternRecord.MakeupParams makeupParams;

        private Palette(PaletteBuilder paletteBuilder) {
            mode = paletteBuilder.mode;
            majorId = paletteBuilder.majorId;
            minorId = paletteBuilder.minorId;
            // Copies each ColorData into an immutable list sized up front; colors must not be
            // null, which the builder's empty default covers.
            ImmutableList.Builder builderWithExpectedSize = ImmutableList.builderWithExpectedSize(paletteBuilder.colors.size());
            for (YMKPrimitiveData.ColorData colorData : paletteBuilder.colors) {
                builderWithExpectedSize.add(new YMKPrimitiveData.ColorData(colorData));
            }
            colors = builderWithExpectedSize.build();
            category = paletteBuilder.category;
            label = paletteBuilder.label;
            makeupParams = paletteBuilder.makeupParams;
        }

        public String getMajorId() {
            return majorId;
        }

        public String getMinorId() {
            return minorId;
        }

        public List<YMKPrimitiveData.ColorData> getColors() {
            return colors;
        }

        public PatternRecord getCategory() { return category; }

        /**
         * The pattern settings saved with the colors; null unless the builder was given them.
         */
        public PatternRecord.MakeupParams getMakeupParams() { return makeupParams; }

        public static class PaletteBuilder {
            BeautyMode mode;
            String majorId;
            String minorId;
            List<YMKPrimitiveData.ColorData> colors;
            PatternRecord category;
            String label;
            PatternRecord.MakeupParams makeupParams;

            public PaletteBuilder() {
                // Defaults are UNDEFINED mode, empty ids and an empty color list. Label, category
                // and makeupParams start as null, and a null label puts the palette in the
                // unlabelled group.
                mode = BeautyMode.UNDEFINED;
                majorId = "";
                minorId = "";
                colors = Collections.emptyList();
            }

            public PaletteBuilder setMode(BeautyMode beautyMode) {
                mode = beautyMode;
                return this;
            }

            public PaletteBuilder setMajorId(String majorId) {
                this.majorId = majorId;
                return this;
            }

            public PaletteBuilder setMinorId(String minorId) {
                this.minorId = minorId;
                return this;
            }

            public PaletteBuilder setColors(List<YMKPrimitiveData.ColorData> list) {
                // The list is kept as given here; build makes the copy.
                colors = list;
                return this;
            }

            public PaletteBuilder setCategory(PatternRecord category) {
                this.category = category;
                return this;
            }

            public PaletteBuilder setMakeupParams(PatternRecord.MakeupParams params) {
                makeupParams = params;
                return this;
            }

            public PaletteBuilder setLabel(String label) {
                this.label = label;
                return this;
            }

            public Palette build() {
                return new Palette(this);
            }
        }
    }

    /**
     * Its minorId field holds the group's label, since findKey passes the label into that slot.
     */
    public static class PaletteKey {
        private final String majorId;
        private final String minorId;

        PaletteKey(String majorId, String minorId) {
            this.majorId = majorId;
            this.minorId = minorId;
        }
    }
}
