package com.pf.ymk.template;

import android.graphics.PointF;
import android.text.TextUtils;

import keep.rules.KeepName;

import com.torletro.youcammakeup.jniproxy.VN_Event_React;
import com.torletro.youcammakeup.jniproxy.VN_Event_Trigger;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.pf.common.base.Preconditions2;
import com.pf.common.io.IO;
import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Data parsed from a fun sticker template JSON file.
 */
@TypeMarker
public class FunStickerTemplate {
    /**
     * Shared fallback returned by parseTemplate on any failure. Its lists are null, so the public
     * getters guard against null, and checkValid always reports it as invalid.
     */
    private static final String TAG = "FunStickerTemplate";
    public static final FunStickerTemplate INVALID = new FunStickerTemplate();

    /**
     * Accepted versions are 1..5. Versions 1 and 2 are upgraded in place to 3, and 3..5 are read
     * as they are.
     */
    private static final int SUPPORTED_VERSION = 5;

    public enum SupportedFeature {
        FACE_DISTORTION,
        EYE_BLINKING,
        MOUTH
    }

    private boolean isValid = false;
    private boolean isValidated = false;

    /**
     * Cache for getActionHints. It is transient, as are the other derived fields, so it is
     * excluded from the JSON that toString produces.
     */
    private transient List<ActionHint> actionHints;
    private List<SceneSticker> scene_sticker;
    @Deprecated private List<ModelSticker> face_sticker;
    private List<MultiFaceSticker> multi_face_sticker;
    private List<String> action_hint;
    private List<String> action_hint_image;
    private List<ExtraEvent> extra_event;
    private List<String> categories;
    private List<FaceDistortionSticker> face_distortion;
    private final transient List<MultiFaceSticker> activeMultiFaceStickers = new ArrayList<>();
    private final transient List<FaceDistortionSticker> activeFaceDistortions = new ArrayList<>();
    public List<FaceDistortionSticker> getActiveFaceDistortions() {
        return activeFaceDistortions;
    }
    private String guid;
    private String thumbnail;
    private int version;
    private transient String primaryContent;
    private transient String secondaryContent;

    @Deprecated private String look_guid;

    public final List<ActionHint> getActionHints() {
        actionHints = parseEnums(action_hint, actionHints, ActionHint.NONE);
        return actionHints;
    }

    /**
     * Returns parsed when it is already set, so the strings are only decoded once. Unknown or null
     * strings become defaultEnum and are dropped, and at most the first two remaining values are
     * kept. For example, ["blink", "foo", "mouth_open", "multiface"] gives [BLINK, MOUTH_OPEN].
     */
    static <T extends Enum<T>> List<T> parseEnums(List<String> enumStrings, List<T> parsed, final T defaultEnum) {
        if (parsed != null) {
            return parsed;
        } else if (enumStrings == null) {
            return Collections.emptyList();
        } else {
            return FluentIterable.from(enumStrings)
                    .transform(new Function<String, T>() {
                        @Override
                        public T apply(String enumString) {
                            return valueOfEnum(enumString, defaultEnum);
                        }
                    })
                    .filter(new Predicate<T>() {
                        @Override
                        public boolean apply(T check) {
                            return check != defaultEnum;
                        }
                    })
                    .limit(2)
                    .toList();
        }
    }

    /**
     * Never throws. A null name, or one with no matching constant, yields defaultEnum. Locale.US
     * keeps upper-casing independent of the device locale. The class comes from defaultEnum, so
     * its constants must not have bodies.
     */
    private static <T extends Enum<T>> T valueOfEnum(final String name, final T defaultEnum) {
        T result;
        try {
            @SuppressWarnings("unchecked")
            final Class<T> enumClass = (Class<T>) defaultEnum.getClass();
            result = Enum.valueOf(enumClass, name.toUpperCase(Locale.US));
        } catch (Throwable ex) {
            result = defaultEnum;
            Log.d(TAG, "The name doesn't exist in input enum!!! class=" + defaultEnum.getClass() + ", name=" + name);
        }
        return result;
    }


    @KeepName
    public enum ActionHint {
        NONE,
        MOUTH_OPEN,
        MULTIFACE,
        MULTIFACE3,
        BLINK,
    }

    boolean isValidVersion() {
        return (this == INVALID) || isSupportedVersion(version);
    }

    public static boolean isSupportedVersion(int version) {
        return (version > 0 && version <= SUPPORTED_VERSION);
    }

    @TypeMarker
    public static final class ExtraEvent {
        String trigger;
        String react;
        transient Trigger cachedTrigger;
        transient React cachedReact;

        public Trigger getTrigger() {
            if (cachedTrigger == null) {
                // The cache stays null until the first call, and an unparseable string is cached
                // as NONE.
                cachedTrigger = valueOfEnum(trigger, Trigger.NONE);
            }
            return cachedTrigger;
        }

        public React getReact() {
            if (cachedReact == null) {
                cachedReact = valueOfEnum(react, React.NONE);
            }
            return cachedReact;
        }

        /**
         * Events whose trigger or react is missing or unknown are inactive and are removed by
         * normalizeExtraEvents.
         */
        boolean isActive() {
            return (getTrigger() != Trigger.NONE) && (getReact() != React.NONE);
        }

        @KeepName
        public enum Trigger {
            /**
             * Mapped to the native enum by ordinal, so this order must match VN_Event_Trigger.
             */
            NONE,
            BY_MOUTH_OPEN,
            BY_EYE_BLINK;

            public VN_Event_Trigger toVN() {
                return VN_Event_Trigger.swigToEnum(this.ordinal());
            }
        }

        @KeepName
        public enum React {
            /**
             * Mapped to the native enum by ordinal, so this order must match VN_Event_React.
             */
            NONE,
            RESET_LOOK,
            SHIFT_LOOK;

            public VN_Event_React toVN() {
                return VN_Event_React.swigToEnum(this.ordinal());
            }
        }
    }

    @TypeMarker
    private static class FileEntry {

        String file_name;

        public final String getFileName() {
            return file_name;
        }

        // Returns the input followed by our file name
        public final String prefixWithFileName(final String prefix) {
            return prefix + file_name;
        }
    }

    @TypeMarker public static class BaseSticker extends FileEntry {
        String trigger_event;
        /**
         * -1 means not yet parsed. Callers compare against TriggerEvent ordinals.
         */
        private transient int cachedTriggerEvent = -1;
        transient FaceDistortionSticker faceDistortion;

        public BaseSticker() {
            super();
        }

        public final int getTriggerEvent() {
            int ret = cachedTriggerEvent;
            if (ret < 0) {
                cachedTriggerEvent = ret = valueOfEnum(trigger_event, TriggerEvent.ALWAYS_ON).ordinal();
            }
            return ret;
        }

        public final boolean isEventOnce() {
            final int triggerEvent = getTriggerEvent();
            return triggerEvent == TriggerEvent.EYE_BLINKING_EVENT_ONCE.ordinal()
                    || triggerEvent == TriggerEvent.MOUTH_OPENING_EVENT_ONCE.ordinal()
                    || triggerEvent == TriggerEvent.MOUTH_CLOSING_EVENT_ONCE.ordinal();
        }

        /**
         * Overrides only the cached value. trigger_event keeps its text, but getTriggerEvent no
         * longer re-parses it.
         */
        void resetToAlwaysOn() {
            cachedTriggerEvent = TriggerEvent.ALWAYS_ON.ordinal();
        }

        public FaceDistortionSticker getFaceDistortion() {
            return faceDistortion;
        }

        @KeepName
        public enum TriggerEvent {
            /**
             * Ordinals are used as the trigger value by getTriggerEvent, isEventOnce and
             * disableMatchingTriggers, so reordering changes behaviour.
             */
            ALWAYS_ON,
            MOUTH_OPENED_STATE_REPEAT,
            MOUTH_OPENING_EVENT_ONCE,
            MOUTH_CLOSED_STATE_REPEAT,
            MOUTH_CLOSING_EVENT_ONCE,
            EYE_BLINKING_EVENT_ONCE
        }

    }

    @TypeMarker
    public static final class MultiFaceSticker {
        int face_count;
        String look_guid;
        List<ModelSticker> face_sticker;

        public List<ModelSticker> getFaceStickers() {
            List<ModelSticker> result = face_sticker;
            if (result == null) {
                result = Collections.emptyList();
            }
            return result;
        }
    }

    @TypeMarker
    public static final class SceneSticker extends BaseSticker {
        String align_mode;
        /**
         * -1 means not yet parsed. A missing or unknown align_mode becomes ALIGN_STRETCH (ordinal
         * 0).
         */
        private transient int cachedAlignMode = -1;
        int capInsetLeft;
        int capInsetRight;
        int capInsetTop;
        int capInsetBottom;

        public final int getAlignMode() {
            int ret = cachedAlignMode;
            if (ret < 0) {
                cachedAlignMode = ret = valueOfEnum(align_mode, AlignMode.ALIGN_STRETCH).ordinal();
            }
            return ret;
        }

        public final int getCapInsetTop() {
            return capInsetTop;
        }

        public final int getCapInsetBottom() {
            return capInsetBottom;
        }

        @KeepName
        private enum AlignMode {
            ALIGN_STRETCH,
            ALIGN_TOP,
            ALIGN_BOTTOM,
            ALIGN_CENTER
        }
    }

    @TypeMarker
    public static final class ModelSticker extends BaseSticker {
        PointF model_offset;
        float model_scale_ratio;
        float model_depth_ratio;
        List<PointF> image_anchor_point;

        public PointF getModelOffset() {
            return model_offset;
        }

        public float getModelScaleRatio() {
            return model_scale_ratio;
        }

        public float getModelDepthRatio() {
            return model_depth_ratio;
        }

        public List<PointF> getImageAnchorPoints() {
            return image_anchor_point;
        }
    }

    @TypeMarker
    public static final class FaceDistortionSticker extends FileEntry {
        String reference_sticker_name;
        transient boolean selected;
        /**
         * Shared filler for faces with no distortion. It has no file name and is never marked
         * selected here, so it must not be mutated.
         */
        public static final FaceDistortionSticker DEFAULT = new FaceDistortionSticker();

        public FaceDistortionSticker() {
            super();
        }

        public boolean isSelected() {
            return selected;
        }
    }

    @Override
    public String toString() {
        return JsonUtils.GSON.toJson(this);
    }

    ////////////////////////////////////////////////////////
    // methods for upgrading data when JSON version < current version ///////////////////////////////////////

    private void upgradeVersion() {
        // Order matters. A version 1 template becomes 2 and then 3 in one call. Versions 0 or
        // below are left alone and rejected later by checkVersion.
        upgradeFromV1();
        upgradeFromV2();
    }

    // Upgrade the data if the version == 1
    private void upgradeFromV1() {
        // Wraps the deprecated top-level face_sticker and look_guid into a single one-face entry,
        // replacing any multi_face_sticker given.
        if (this.version == 1) {
            this.version = 2;
            this.multi_face_sticker = new ArrayList<>();
            MultiFaceSticker sticker = new MultiFaceSticker();
            sticker.face_count = 1;
            sticker.look_guid = this.look_guid;
            sticker.face_sticker = this.face_sticker;
            this.multi_face_sticker.add(sticker);
        }
    }

    // Upgrade the data if the version == 2
    private void upgradeFromV2() {
        // Derives hint image names from the MULTIFACE and MULTIFACE3 hints. Only the first two
        // recognised hints count, and no images leaves action_hint_image null.
        if (this.version == 2) {
            this.version = 3;
            // Backward compatibility.
            List<ActionHint> actionHints = parseEnums(action_hint, null, ActionHint.NONE);
            if (actionHints != null) {
                List<String> hint_images = new ArrayList<>();
                for (ActionHint actionHint : actionHints) {
                    switch (actionHint) {
                        case MULTIFACE:
                            hint_images.add("multiface");
                            break;
                        case MULTIFACE3:
                            hint_images.add("multiface3");
                            break;
                    }
                }
                action_hint_image = hint_images.isEmpty() ? null : hint_images;
            }
        }
    }

    /*
        After this method, the following members should not be null:
        - scene_sticker
        - face_distortion
        - multi_face_sticker
        - multi_face_sticker[].face_sticker
        - multi_face_sticker[].face_sticker[].image_anchor_point
     */
    private void normalizeLists() {
        normalizeSceneSticker();
        normalizeFaceDistortion();
        normalizeMultiFaceSticker();
    }

    private void normalizeSceneSticker() {
        if (scene_sticker == null) {
            scene_sticker = Collections.emptyList();
        } else {
            // Copies into a new list with null entries removed. The same pattern is used by the
            // other normalize methods.
            scene_sticker = new ArrayList<>(Collections2.filter(scene_sticker, Predicates.notNull()));
        }
    }

    private static void normalizeImageAnchors(final Iterable<ModelSticker> stickers) {
        for (ModelSticker sticker : stickers) {
            if (sticker.image_anchor_point == null) {
                sticker.image_anchor_point = Collections.emptyList();
            } else {
                sticker.image_anchor_point = new ArrayList<>(Collections2.filter(sticker.image_anchor_point, Predicates.notNull()));
            }
        }
    }

    private void normalizeFaceDistortion() {
        if (face_distortion == null) {
            face_distortion = Collections.emptyList();
        } else {
            face_distortion = new ArrayList<>(Collections2.filter(face_distortion, Predicates.notNull()));
        }
    }

    private void normalizeMultiFaceSticker() {
        if (multi_face_sticker == null) {
            multi_face_sticker = Collections.emptyList();
        } else {
            multi_face_sticker = new ArrayList<>(Collections2.filter(multi_face_sticker, Predicates.notNull()));
        }

        for (MultiFaceSticker multiFaceSticker : multi_face_sticker) {
            if (multiFaceSticker.face_sticker == null) {
                multiFaceSticker.face_sticker = Collections.emptyList();
            } else {
                multiFaceSticker.face_sticker = new ArrayList<>(Collections2.filter(multiFaceSticker.face_sticker, Predicates.notNull()));
            }
            normalizeImageAnchors(multiFaceSticker.face_sticker);
        }
    }

    /**
     * Binds each distortion to the multi-face entries whose model stickers reference it by name.
     * Each entry keeps only the first distortion that matched it. The first distortion left
     * unbound becomes the default and is marked selected. If every distortion is bound, or there
     * are none, DEFAULT is returned. This scans all of multi_face_sticker, not only the active
     * entries.
     */
    private FaceDistortionSticker takeMatchedFaceDistortion() {
        final Collection<Integer> indicesToExclude = new HashSet<>();
        final List<FaceDistortionSticker> filtered = new ArrayList<>(face_distortion);
        for (final Iterator<FaceDistortionSticker> iterator = filtered.iterator(); iterator.hasNext();) {
            boolean match = false;
            final FaceDistortionSticker faceDistortion = iterator.next();
            for (int i = 0; i < multi_face_sticker.size(); i++) {
                final MultiFaceSticker multiFaceSticker = multi_face_sticker.get(i);
                if (!indicesToExclude.contains(i) && matchSticker(faceDistortion, multiFaceSticker.face_sticker)) {
                    match = true;
                    indicesToExclude.add(i);
                }
            }
            if (match) {
                iterator.remove();
            }
        }

        FaceDistortionSticker defaultDistortion = FaceDistortionSticker.DEFAULT;
        if (!filtered.isEmpty()) {
            defaultDistortion = filtered.get(0);
            defaultDistortion.selected = true;
        }
        return defaultDistortion;
    }

    /**
     * Adds one entry per active multi-face entry, taken from its first bound model sticker or else
     * the default. The list is then padded with DEFAULT up to trackingFaceCount. For example, 3
     * tracked faces with 2 active entries gives 2 entries plus 1 DEFAULT. A count of 0 or less
     * leaves the list empty.
     */
    private void fillActiveFaceDistortions(
            final FaceDistortionSticker defaultFaceDistortion,
            int trackingFaceCount) {

        for (MultiFaceSticker multiFaceSticker : activeMultiFaceStickers) {
            FaceDistortionSticker distortion = defaultFaceDistortion;
            for (ModelSticker modelSticker : multiFaceSticker.face_sticker) {
                if (modelSticker.faceDistortion != null) {
                    distortion = modelSticker.faceDistortion;
                    break;
                }
            }
            activeFaceDistortions.add(distortion);
            trackingFaceCount--;
        }

        while (trackingFaceCount > 0) {
            activeFaceDistortions.add(FaceDistortionSticker.DEFAULT);
            --trackingFaceCount;
        }
    }

    /// Binds the input to a model sticker if their names are the same. Returns true when bind successful.
    private static boolean matchSticker(final FaceDistortionSticker target, final Iterable<? extends BaseSticker> stickers) {
        for (final BaseSticker sticker : stickers) {
            if (Preconditions2.equal(target.reference_sticker_name, sticker.file_name)) {
                sticker.faceDistortion = target;
                return true;
            }
        }
        return false;
    }

    /*
        The method will assign multiFaceSticker to every index upto the maxFaceCount.
     */
    private void assignMultiFaceStickers(final int maxFaceCount) {
        int trackingFaceCount = maxFaceCount;
        for (MultiFaceSticker multiFaceSticker : multi_face_sticker) {
            if (multiFaceSticker.face_count == 0) {
                // If face_count == 0, then this is the default config.
                // We should assign this config to all remained tracking ids.
                while (trackingFaceCount > 0) {
                    --trackingFaceCount;
                    activeMultiFaceStickers.add(multiFaceSticker);
                }
            } else {
                int designedFaceCount = multiFaceSticker.face_count;
                while (designedFaceCount > 0 && trackingFaceCount > 0) {
                    --trackingFaceCount;
                    --designedFaceCount;
                    activeMultiFaceStickers.add(multiFaceSticker);
                }
            }
            if (trackingFaceCount <= 0) {
                break;
            }
        }
    }

    /*
        After this method, the following members should not be null:
        - extra_event
     */
    private void normalizeExtraEvents() {
        if (extra_event == null) {
            extra_event = Collections.emptyList();
        } else {
            extra_event = new ArrayList<>(Collections2.filter(extra_event, Predicates.and(Predicates.notNull(), new Predicate<ExtraEvent>() {
                @Override
                public boolean apply(final ExtraEvent input) {
                    return input.isActive();
                }
            })));
        }
    }

    /////////////////////////////////////// Validation /////////////////////////////////////////

    /**
     * @return whether the template is a valid object.
     */
    public boolean checkValid() {
        // Computed once and cached, so later changes to the object do not re-run validation.
        if (!isValidated) {
            isValid = (this != INVALID) && validateAll();
            isValidated = true;
        }
        return isValid;
    }

    /**
     * Any exception, including a null list on an object that parseTemplate did not normalize,
     * marks the template invalid instead of propagating.
     */
    private boolean validateAll() {
        boolean result = false;
        try {
            checkGuid();
            checkVersion();
            checkFileNames(scene_sticker);
            checkFaceCounts();
            result = true;
        } catch (Throwable error) {
            Log.d(TAG, "Template validate failed.", error);
        }
        return result;
    }

    private void checkGuid() {
        if (TextUtils.isEmpty(guid)) {
            throw new NullPointerException("GUID is empty or null string.");
        }
    }

    private void checkVersion() {
        Preconditions.checkArgument(isValidVersion(), "Unsupported version!!! version=%d, SUPPORTED_VERSION=%d", version, SUPPORTED_VERSION);
    }

    private static void checkFileNames(Iterable<? extends FileEntry> files) {
        for (FileEntry file : files) {
            if (TextUtils.isEmpty(file.file_name)) {
                throw new NullPointerException("file_name is empty or null string.");
            }
        }
    }

    private static void checkModelOffsets(Iterable<ModelSticker> stickers) {
        for (ModelSticker sticker : stickers) {
            Preconditions2.checkNotNull(sticker.model_offset, "model_offset == null");
        }
    }

    private void checkFaceCounts() {
        // Only active entries are checked, so the file names and offsets of configs that were
        // never assigned are not validated.
        for (MultiFaceSticker multiFaceSticker : activeMultiFaceStickers) {
            if (multiFaceSticker.face_count < 0) {
                throw new IllegalArgumentException("face_count < 0");
            }
            checkFileNames(multiFaceSticker.face_sticker);
            checkModelOffsets(multiFaceSticker.face_sticker);
        }
    }

    // APIs
    public List<MultiFaceSticker> getActiveMultiFaceStickers() {
        return activeMultiFaceStickers;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * The primary and secondary content both point at the template folder, with a trailing slash.
     */
    private void readPrimaryContent(String folderPath) {
        primaryContent = IO.withTrailingSlash(folderPath);
    }

    public String getPrimaryContent() {
        return primaryContent;
    }

    private void readSecondaryContent(String folderPath) {
        secondaryContent = IO.withTrailingSlash(folderPath);
    }

    // Parses and returns the template with the input json file path.
    // No template at the path or invalid json template will result in the returning INVALID object.
    public static FunStickerTemplate parseTemplate(
            final String folderPath,
            final String jsonFileName,
            int trackingFaceCount,
            Iterable<SupportedFeature> unsupportedFeatures) {
        // Step order matters. The upgrade must run before normalizeLists so the wrapped version 1
        // stickers get cleaned. Normalizing must come before the assign and match steps, which
        // iterate without null checks. Binding must happen before fillActiveFaceDistortions, which
        // reads the bindings. Validation is not done here, so callers must call checkValid.
        FunStickerTemplate result;
        try {
            FunStickerTemplate funStickerTemplate = Preconditions2.checkNotNull(JsonUtils.fromJson(new FileInputStream(new File(folderPath, jsonFileName)), FunStickerTemplate.class), "parsed template is null!!! folder=" + folderPath);
            Log.d(TAG, "parseTemplate folder=" + folderPath);
            funStickerTemplate.readPrimaryContent(folderPath);
            funStickerTemplate.readSecondaryContent(folderPath);
            funStickerTemplate.upgradeVersion();
            funStickerTemplate.normalizeLists();
            funStickerTemplate.assignMultiFaceStickers(trackingFaceCount);
            final FaceDistortionSticker matchedFaceDistortion = funStickerTemplate.takeMatchedFaceDistortion();
            funStickerTemplate.fillActiveFaceDistortions(matchedFaceDistortion, trackingFaceCount);
            funStickerTemplate.normalizeExtraEvents();
            final Collection<Integer> eventsToReplaceWithAlwaysOn = Lists.newArrayList();
            // A null unsupportedFeatures throws here, and the template comes back as INVALID.
            for (final SupportedFeature feature : unsupportedFeatures) {
                switch (feature) {
                    case EYE_BLINKING:
                        // Only the one-shot blink trigger is replaced. No other eye trigger
                        // exists.
                        eventsToReplaceWithAlwaysOn.add(BaseSticker.TriggerEvent.EYE_BLINKING_EVENT_ONCE.ordinal());
                        break;
                    case MOUTH:
                        eventsToReplaceWithAlwaysOn.add(BaseSticker.TriggerEvent.MOUTH_CLOSED_STATE_REPEAT.ordinal());
                        eventsToReplaceWithAlwaysOn.add(BaseSticker.TriggerEvent.MOUTH_CLOSING_EVENT_ONCE.ordinal());
                        eventsToReplaceWithAlwaysOn.add(BaseSticker.TriggerEvent.MOUTH_OPENED_STATE_REPEAT.ordinal());
                        eventsToReplaceWithAlwaysOn.add(BaseSticker.TriggerEvent.MOUTH_OPENING_EVENT_ONCE.ordinal());
                        break;
                    case FACE_DISTORTION:
                        // Runs after fillActiveFaceDistortions, so it discards that result.
                        funStickerTemplate.resetFaceDistortions(trackingFaceCount);
                        break;

                }
            }
            if (!CollectionUtils.isEmpty(eventsToReplaceWithAlwaysOn)) {
                funStickerTemplate.disableMatchingTriggers(eventsToReplaceWithAlwaysOn);
            }
            result = funStickerTemplate;
        } catch (Throwable error) {
            Log.e(TAG, "parseTemplate folder=" + folderPath, error);
            result = FunStickerTemplate.INVALID;
        }
        return result;
    }

    /**
     * Replaces the distortions with trackingFaceCount DEFAULT entries and unbinds every active
     * model sticker.
     */
    private void resetFaceDistortions(int trackingFaceCount) {
        activeFaceDistortions.clear();
        while (trackingFaceCount > 0) {
            activeFaceDistortions.add(FaceDistortionSticker.DEFAULT);
            --trackingFaceCount;
        }
        if (!CollectionUtils.isEmpty(activeMultiFaceStickers)) {
            for (final MultiFaceSticker sticker : activeMultiFaceStickers) {
                for (ModelSticker modelSticker : sticker.getFaceStickers()) {
                    modelSticker.faceDistortion = null;
                }
            }
        }
    }

    /**
     * Triggers are matched by TriggerEvent ordinal. Only scene stickers and the model stickers of
     * active multi-face entries are reset.
     */
    private void disableMatchingTriggers(final Collection<Integer> eventsToReplaceWithAlwaysOn) {
        if (!CollectionUtils.isEmpty(scene_sticker)) {
            for (final SceneSticker sceneSticker : scene_sticker) {
                if (eventsToReplaceWithAlwaysOn.contains(sceneSticker.getTriggerEvent())) {
                    sceneSticker.resetToAlwaysOn();
                }
            }
        }

        if (!CollectionUtils.isEmpty(activeMultiFaceStickers)) {
            for (final MultiFaceSticker stickers : activeMultiFaceStickers) {
                for (final ModelSticker sticker : stickers.getFaceStickers()) {
                    if (eventsToReplaceWithAlwaysOn.contains(sticker.getTriggerEvent())) {
                        sticker.resetToAlwaysOn();
                    }
                }
            }
        }

    }

    public List<SceneSticker> getSceneSticker() {
        List<SceneSticker> result = scene_sticker;
        return result == null ? Collections.<SceneSticker>emptyList() : result;
    }

    public boolean hasSceneSticker() {
        return !CollectionUtils.isEmpty(scene_sticker);
    }

    public List<ExtraEvent> getExtraEvent() {
        List<ExtraEvent> result = extra_event;
        return result == null ? Collections.<ExtraEvent>emptyList() : result;
    }

}
