package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;

import java.util.EnumMap;
import java.util.Map;

/**
 * The palette and pattern that a deep link (BA item) picked for each beauty mode, and whether that
 * pick is in force for the mode. The camera panels build their template from it.
 */
public final class BaItemSettings {
    private static final BaItemSettings INSTANCE = new BaItemSettings();

    private static final class Item {
        boolean enabled;
        String paletteGuid = "";
        String patternGuid = "";
    }

    private final Map<BeautyMode, Item> items = new EnumMap<>(BeautyMode.class);

    private BaItemSettings() {
    }

    public static BaItemSettings getInstance() {
        return INSTANCE;
    }

    private Item item(BeautyMode mode) {
        Item item = items.get(mode);
        if (item == null) {
            item = new Item();
            items.put(mode, item);
        }
        return item;
    }

    /** Forgets the mode's pick and turns it off. */
    public synchronized void reset(BeautyMode mode) {
        items.remove(mode);
    }

    /** Drops the mode's palette and pattern; whether it is in force stays. */
    public synchronized void clear(BeautyMode mode) {
        final Item item = item(mode);
        item.paletteGuid = "";
        item.patternGuid = "";
    }

    public synchronized void enable(BeautyMode mode) {
        item(mode).enabled = true;
    }

    public synchronized boolean isEnabled(BeautyMode mode) {
        final Item item = items.get(mode);
        return item != null && item.enabled;
    }

    public synchronized void setPaletteGuid(BeautyMode mode, String guid) {
        item(mode).paletteGuid = guid != null ? guid : "";
    }

    public synchronized String getPaletteGuid(BeautyMode mode) {
        final Item item = items.get(mode);
        return item != null ? item.paletteGuid : "";
    }

    public synchronized void setPatternGuid(BeautyMode mode, String guid) {
        item(mode).patternGuid = guid != null ? guid : "";
    }

    public synchronized String getPatternGuid(BeautyMode mode) {
        final Item item = items.get(mode);
        return item != null ? item.patternGuid : "";
    }
}
