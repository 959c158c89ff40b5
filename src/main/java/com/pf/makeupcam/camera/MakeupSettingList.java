/*
 * Wraps a list of MakeupSetting entries built through the Builder, and refresh rejects a null or
 * empty list by throwing IllegalArgumentException. Each MakeupSetting copies every color it is
 * given, so callers can change their ColorData afterwards without affecting the stored setting.
 */
package com.pf.makeupcam.camera;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MakeupSettingList implements Refreshable {

    private final List<MakeupSetting> settings;

    @Override
    public void refresh() {
        if (CollectionUtils.isEmpty(settings)) {
            throw new IllegalArgumentException("settings is empty");
        }
    }

    MakeupSettingList(List<MakeupSetting> settings) {
        // The list itself is kept by reference; only the colors inside each MakeupSetting are
        // copied.
        this.settings = settings;
    }

    public List<MakeupSetting> getSettings() {
        return settings;
    }

    public static class Builder {

        private List<MakeupSetting> settings;

        public Builder() {
            // A builder left at this default builds an empty list, which then fails refresh.
            settings = Collections.emptyList();
        }

        public Builder setSettings(List<MakeupSetting> settings) {
            this.settings = settings;
            return this;
        }

        public MakeupSettingList build() {
            return new MakeupSettingList(this.settings);
        }
    }

    public static class MakeupSetting {

        private final String name;
        private final String category;
        private final int subType;
        private final int maskIndex;
        private final List<YMKPrimitiveData.ColorData> colors;

        public MakeupSetting(String name, String category, int subType, int maskIndex,
                             List<YMKPrimitiveData.ColorData> colors) {
            this.name = name;
            this.category = category;
            this.subType = subType;
            this.maskIndex = maskIndex;

            // Deep-copy the colors.
            this.colors = new ArrayList<>();
            // A null colors argument throws NullPointerException from this loop; an empty one
            // gives an empty list.
            for (YMKPrimitiveData.ColorData c : colors) {
                this.colors.add(new YMKPrimitiveData.ColorData(c));
            }
        }

        public String getName() {
            return name;
        }

        public String getCategory() {
            return category;
        }

        public int getSubType() {
            return subType;
        }

        public int getMaskIndex() {
            return maskIndex;
        }

        public List<YMKPrimitiveData.ColorData> getColors() {
            // Read-only view: add or remove throws UnsupportedOperationException, but the
            // ColorData objects it returns are the stored copies themselves.
            return Collections.unmodifiableList(colors);
        }
    }
}
