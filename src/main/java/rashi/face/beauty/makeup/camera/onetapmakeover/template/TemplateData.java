/*
 * Parses a JSON template response with Gson and pulls out the makeup patterns that carry real
 * data. Each payload field starts as an EMPTY sentinel, and Gson overwrites only the fields
 * present in the JSON. An identity check against the sentinel therefore shows whether a pattern
 * was sent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.text.TextUtils;

import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.data.HairDyeItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.data.MakeupTemplate;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.data.ThumbnailItem;

public class TemplateData {
    @TypeMarker
    static class TemplatePayload {
        final MakeupTemplate pattern = MakeupTemplate.EMPTY;
        final HairDyeItem palette = HairDyeItem.EMPTY;
        final ThumbnailItem texture = ThumbnailItem.EMPTY;

        boolean hasPattern() {
            return this.pattern != MakeupTemplate.EMPTY;
        }
    }

    @TypeMarker
    public static class TemplateItem {
        final String id;
        final TemplatePayload payload;

        /**
         * Gson uses this no-arg constructor, so an item missing id or payload keeps an empty ID
         * and a payload of sentinels.
         */
        public TemplateItem() {
            id = "";
            payload = new TemplatePayload();
        }
    }

    @TypeMarker
    public static class TemplateResponse {
        List<TemplateItem> result;

        private boolean isResultEmpty() {
            return CollectionUtils.isEmpty(this.result);
        }

        /**
         * Returns an immutable empty list when the result is null or empty, and otherwise a new
         * list. An item is kept only if its ID is non-empty, its payload and pattern are non-null,
         * the pattern is not the sentinel, and its attr_guid is non-empty.
         */
        public List<MakeupTemplate> getPatterns() {
            if (this.isResultEmpty()) {
                return Collections.emptyList();
            }
            List<MakeupTemplate> nonEmptyPatterns = new ArrayList<>();
            for (TemplateItem i : this.result) {
                if (TextUtils.isEmpty(i.id)) {
                    // ID cannot be empty.
                    continue;
                }
                MakeupTemplate pattern = i.payload == null ? null : i.payload.pattern;
                String guid = pattern == null ? null : pattern.attr_guid;
                if (pattern != null && i.payload.hasPattern() && !TextUtils.isEmpty(guid)) {
                    nonEmptyPatterns.add(pattern);
                }
            }
            return nonEmptyPatterns;
        }
    }

    public static TemplateResponse parse(String json) {
        return JsonUtils.GSON.fromJson(json, TemplateResponse.class);
    }
}
