/*
 * Holds one makeup look as a mutable set of per-feature items (eye shadow, brows, lips, wig,
 * accessories and more) plus scalar beauty settings, using -1000, -1.0F or null to mean "not set".
 * States start empty, are copied or combined field by field (copy constructor, applyTo, merge,
 * overlay, copyActive), or are filled from a look's primitive data: fromLook and
 * fromPrimitiveResult pass each effect through applyPrimitive to the private create factories,
 * which resolve SKU metadata and palette colors from PanelDataCenter and SkuManager. Query methods
 * then walk the items to report modes, SKU ids and key/value maps, and to fill save, capture and
 * tryout events. The nested item classes share MakeupItem's ids, colors and strength and override
 * the validity, download and support checks per feature.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter;

import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.AccessoryModel;
import com.torletro.youcammakeup.jniproxy.LipColorProfile;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.BeautyFeatureSettings;
import com.pf.makeupcam.camera.BeautyRegistry;
import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EffectTemplates;
import com.pf.ymk.template.TemplateConsts;
import com.pf.ymk.template.TemplateItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.BaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.CaptureEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSaveEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKTryoutEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PanelRecordStore;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.pattern.PatternRecord;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.skuset.SkuSet;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.template.TemplateDao;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuSetUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.MakeupLooksBottomToolbar;

/**
 * Item fields hold null when a feature is off. Item setters differ in whether they store a copy or
 * the caller's own object, and that decides whether later edits the caller makes to the item also
 * reach this state.
 */
public final class MakeupState
{
    /**
     * Every mode that maps to an item, in the order getGeneralModes reports them; isGeneralMode
     * tests membership here. Guava's ImmutableList.of overload with twelve arguments plus an array
     * takes the last six modes from the array, giving eighteen modes in all.
     */
    public static Iterable<BeautyMode> FEATURE_MODES = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES,
            BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.LIP_STICK, BeautyMode.BLUSH,
            BeautyMode.SKIN_TONER, BeautyMode.FACE_CONTOUR, BeautyMode.WIG, BeautyMode.HAIR_DYE,
            BeautyMode.DOUBLE_EYELID,
            new BeautyMode[] {
                    BeautyMode.FACE_ART, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT
            });
    /**
     * Holds the same eighteen modes in the same order as FEATURE_MODES; getFeatureModes iterates
     * this list, so reordering one list changes only the method that reads it.
     */
    public static Iterable<BeautyMode> FEATURE_MODES_ORDERED = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES,
            BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT, BeautyMode.LIP_STICK, BeautyMode.BLUSH,
            BeautyMode.SKIN_TONER, BeautyMode.FACE_CONTOUR, BeautyMode.WIG, BeautyMode.HAIR_DYE,
            BeautyMode.DOUBLE_EYELID,
            new BeautyMode[] {
                    BeautyMode.FACE_ART, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT
            });
    /**
     * Hair dye is held as a ContourItem, and setHairDye stores whatever object it is given.
     */
    private ContourItem hairDye;
    private FaceArtItem faceArt;
    /**
     * A second face-art item, built in applyPrimitive from effects collected apart from those for
     * faceArt. No mode in getSettingFor returns it, but getAllSettings, the copy constructor,
     * applyTo and merge all include it.
     */
    private FaceArtItem faceArtAlt;
    /**
     * highlightEnabled and templateOnly are plain flags: the copy constructor and applyTo carry
     * them over, and merge always takes them from the second state, even when false.
     */
    private boolean highlightEnabled;
    private boolean templateOnly;
    /** Whether the state is a look the user made (saved as a custom look). */
    private boolean customLook;
    /**
     * Set true by fromPrimitiveResult for states built from a stored look; merge takes the second
     * state's value unconditionally.
     */
    private boolean locked;
    private boolean hidden;
    /** Whether the panel's preview (before the apply) is on, and whether a panel is editing. */
    private boolean previewEnabled;
    private boolean editing;
    /**
     * The constructor replaces this empty initial value with "default_original_looks", and
     * fromPrimitiveResult replaces it with the look GUID; merge treats an empty name as unset.
     */
    private String styleName = "";
    /**
     * merge treats the default toolbar index as unset and falls back to the first state's index in
     * that case.
     */
    private int toolbarIndex = MakeupLooksBottomToolbar.getDefaultIndex();
    private EyebrowItem eyebrow;
    private EyeShadowItem eyeShadow;
    private EyeColorItem eyeColor;
    private MakeupItem eyeLiner;
    private MakeupItem eyelashes;
    private MakeupItem blush;
    private LipColorItem lipColor;
    private FoundationItem foundation;
    private HighlightItem highlight;
    private HighlightItem shading;
    /**
     * The int settings use -1000 for unset and the float settings below use -1.0F; isDefault,
     * hasFloatSetting, merge and overlay all test against these values, so a new setting must
     * follow the same convention to be handled by them.
     */
    private int eyeEnlarger;
    private float eyeBagRemoval;
    private float shineRemoval;
    private float skinSmoothener;
    private float eyeSparkle;
    private float noseEnhance;
    private int faceReshaper;
    private float teethWhitener;
    /**
     * Three states: null means unset, otherwise the chosen value. merge and overlay copy only
     * non-null values, while isDefault counts a flag only when it is TRUE.
     */
    private Boolean redEyeRemoval;
    private Boolean blemishRemoval;
    private WigItem wig;
    private DoubleEyelidItem doubleEyelid;
    private EyewearItem eyewear;
    private HairBandItem hairBand;
    private NecklaceItem necklace;
    private EarringsItem earrings;
    private HatItem hat;
    /**
     * Copied by the copy constructor and applyTo; merge never assigns it, so the merged state
     * keeps the first state's tag through its initial copy.
     */
    private String featureTag;
    /** What the live camera's registry held when this state was taken (LiveMakeupDataBuilder). */
    private float customIntensity = -1.0F;
    /**
     * faceId and the session flags that follow (template flags, styled, share, face detection,
     * modified) are written only through their setters. The copy constructor and merge leave them
     * at a new object's defaults, and applyTo leaves the target's own values in place.
     */
    private String faceId = "";
    private boolean hasTemplate;
    private boolean templateValid;
    private boolean styled;
    /** Whether the look may be shared as it is, without uploading its file (ContestUnit). */
    private boolean shareFeatureEnabled;
    private boolean faceDetected;
    /** Whether the edit changed since it was last committed (BaseDirtyWorkUnit). */
    private boolean modified;
    /** The history of this edit: the look it started from. */
    private final transient MakeupHistory makeupHistory = new MakeupHistory();

    /**
     * Starts every feature unset: items null, int settings -1000, float settings -1.0F and both
     * removal flags null. The explicit assignments restate these values so the unset convention is
     * visible in one place.
     */
    public MakeupState()
    {
        setStyleName("default_original_looks");
        setToolbarIndex(MakeupLooksBottomToolbar.getDefaultIndex());
        setLocked(false);
        setHidden(false);
        this.eyebrow = null;
        this.eyeShadow = null;
        this.eyeColor = null;
        this.eyeLiner = null;
        this.eyelashes = null;
        this.blush = null;
        this.lipColor = null;
        this.foundation = null;
        this.highlight = null;
        this.shading = null;
        this.eyeEnlarger = -1000;
        this.eyeBagRemoval = -1.0F;
        this.shineRemoval = -1.0F;
        this.skinSmoothener = -1.0F;
        this.eyeSparkle = -1.0F;
        this.noseEnhance = -1.0F;
        this.faceReshaper = -1000;
        this.teethWhitener = -1.0F;
        this.redEyeRemoval = null;
        this.blemishRemoval = null;
        this.wig = null;
        setHairDye(null);
        setFaceArt(null);
        setFaceArtAlt(null);
        setHighlightEnabled(false);
        setTemplateOnly(false);
    }

    /**
     * A null source gives a plain new state. Items are rebuilt through their copy constructors, so
     * edits to either state's items stay apart, and scalars are copied by value. Only the fields
     * named here are carried: selectedTemplateId, saveEvent, customIntensity, faceId and the
     * session flags start at defaults.
     */
    public MakeupState(MakeupState source)
    {
        this();
        if (source == null) {
            return;
        }
        setStyleName(source.styleName);
        setToolbarIndex(source.toolbarIndex);
        setLocked(source.locked);
        setHidden(source.hidden);
        // Each item is null-checked before copying because several item copy constructors, such as
        // those for lip color, foundation and accessories, read the source's fields directly.
        this.eyebrow = (source.getEyebrow() == null ? null : new EyebrowItem(source.getEyebrow()));
        this.eyeShadow = (source.getEyeShadow() == null ? null : new EyeShadowItem(source.getEyeShadow()));
        this.eyeColor = (source.getEyeColor() == null ? null : new EyeColorItem(source.getEyeColor()));
        this.eyeLiner = (source.getEyeLiner() == null ? null : new MakeupItem(source.getEyeLiner()));
        this.eyelashes = (source.getEyelashes() == null ? null : new MakeupItem(source.getEyelashes()));
        this.doubleEyelid = (source.getDoubleEyelid() == null ? null : new DoubleEyelidItem(source.getDoubleEyelid()));
        this.blush = (source.getBlush() == null ? null : new MakeupItem(source.getBlush()));
        this.foundation = (source.getFoundation() == null ? null : new FoundationItem(source.getFoundation()));
        this.lipColor = (source.getLipColor() == null ? null : new LipColorItem(source.getLipColor()));
        this.wig = (source.getWig() == null ? null : new WigItem(source.getWig()));
        this.highlight = (source.getHighlight() == null ? null : new HighlightItem(source.getHighlight()));
        this.shading = (source.getShading() == null ? null : new HighlightItem(source.getShading()));

        this.eyeEnlarger = source.getEyeEnlarger();
        this.eyeBagRemoval = source.getEyeBagRemoval();
        this.shineRemoval = source.getShineRemoval();
        this.skinSmoothener = source.getSkinSmoothener();
        this.eyeSparkle = source.getEyeSparkle();
        this.noseEnhance = source.getNoseEnhance();
        this.faceReshaper = source.getFaceReshaper();
        this.teethWhitener = source.getTeethWhitener();
        this.redEyeRemoval = source.getRedEyeRemoval();
        this.blemishRemoval = source.getBlemishRemoval();

        // Accessories are copied through their own copy constructors, which keep the mask
        // reference and copy the accessory model.
        this.eyewear = (source.getEyewear() != null ? new EyewearItem(source.getEyewear()) : null);
        this.hairBand = (source.getHairBand() != null ? new HairBandItem(source.getHairBand()) : null);
        this.necklace = (source.getNecklace() != null ? new NecklaceItem(source.getNecklace()) : null);
        this.earrings = (source.getEarrings() != null ? new EarringsItem(source.getEarrings()) : null);
        this.hat = (source.getHat() != null ? new HatItem(source.getHat()) : null);
        // Hair dye and face-art copies pass through setters; those setters store the new objects
        // as given, which here are fresh copies.
        setHairDye(source.getHairDye() == null ? null : new ContourItem(source.getHairDye()));
        setFaceArt(source.getFaceArt() == null ? null : new FaceArtItem(source.getFaceArt()));
        setFaceArtAlt(source.getFaceArtAlt() != null ? new FaceArtItem(source.getFaceArtAlt()) : null);
        setHighlightEnabled(source.highlightEnabled);
        setTemplateOnly(source.templateOnly);
        this.customLook = source.customLook;
        this.featureTag = source.featureTag;
    }

    /**
     * Makes the target a copy of this state, as the copy constructor copies one (each item
     * rebuilt, so later edits to either state stay apart). The target keeps its own history.
     */
    public void applyTo(MakeupState target)
    {
        // Building a full copy first means the target receives fresh item objects and never shares
        // one with this state. Fields the copy constructor skips (selected template, save event,
        // session flags, custom intensity, face id) are not written, so the target keeps its own
        // values for them.
        MakeupState copy = new MakeupState(this);
        target.setStyleName(copy.styleName);
        target.setToolbarIndex(copy.toolbarIndex);
        target.setLocked(copy.locked);
        target.setHidden(copy.hidden);
        target.eyebrow = copy.eyebrow;
        target.eyeShadow = copy.eyeShadow;
        target.eyeColor = copy.eyeColor;
        target.eyeLiner = copy.eyeLiner;
        target.eyelashes = copy.eyelashes;
        target.doubleEyelid = copy.doubleEyelid;
        target.blush = copy.blush;
        target.foundation = copy.foundation;
        target.lipColor = copy.lipColor;
        target.wig = copy.wig;
        target.highlight = copy.highlight;
        target.shading = copy.shading;
        target.eyeEnlarger = copy.eyeEnlarger;
        target.eyeBagRemoval = copy.eyeBagRemoval;
        target.shineRemoval = copy.shineRemoval;
        target.skinSmoothener = copy.skinSmoothener;
        target.eyeSparkle = copy.eyeSparkle;
        target.noseEnhance = copy.noseEnhance;
        target.faceReshaper = copy.faceReshaper;
        target.teethWhitener = copy.teethWhitener;
        target.redEyeRemoval = copy.redEyeRemoval;
        target.blemishRemoval = copy.blemishRemoval;
        target.eyewear = copy.eyewear;
        target.hairBand = copy.hairBand;
        target.necklace = copy.necklace;
        target.earrings = copy.earrings;
        target.hat = copy.hat;
        target.setHairDye(copy.hairDye);
        target.setFaceArt(copy.faceArt);
        target.setFaceArtAlt(copy.faceArtAlt);
        target.setHighlightEnabled(copy.highlightEnabled);
        target.setTemplateOnly(copy.templateOnly);
        target.customLook = copy.customLook;
        target.featureTag = copy.featureTag;
    }

    /**
     * The second state wins field by field wherever it holds a value: a non-null item (copied), a
     * non-empty style name, a non-default toolbar index, or a scalar other than -1000, -1.0F or
     * null. Example: first eyeBagRemoval 30 and second -1.0F gives 30, while second 10 gives 10.
     * Both states must be non-null, since their fields are read directly.
     */
    public static MakeupState merge(MakeupState first, MakeupState second)
    {
        MakeupState merged = new MakeupState(first);
        merged.setStyleName(TextUtils.isEmpty(second.styleName) ? first.styleName : second.styleName);
        merged.setToolbarIndex(second.toolbarIndex == MakeupLooksBottomToolbar.getDefaultIndex() ? first.toolbarIndex : second.toolbarIndex);
        // locked, hidden, highlightEnabled and templateOnly come from the second state even when
        // false; customLook and featureTag stay as the first's from the initial copy.
        merged.setLocked(second.locked);
        merged.setHidden(second.hidden);
        // Where the second state lacks an item, the merged state points at the first state's own
        // item object rather than a copy, so later in-place edits to that item show in both
        // states.
        merged.eyebrow = (second.getEyebrow() == null ? first.eyebrow : new EyebrowItem(second.getEyebrow()));
        merged.eyeShadow = (second.getEyeShadow() == null ? first.eyeShadow : new EyeShadowItem(second.getEyeShadow()));
        merged.eyeColor = (second.getEyeColor() == null ? first.eyeColor : new EyeColorItem(second.getEyeColor()));
        merged.eyeLiner = (second.getEyeLiner() == null ? first.eyeLiner : new MakeupItem(second.getEyeLiner()));
        merged.eyelashes = (second.getEyelashes() == null ? first.eyelashes : new MakeupItem(second.getEyelashes()));
        merged.doubleEyelid = (second.getDoubleEyelid() == null ? first.doubleEyelid : new DoubleEyelidItem(second.getDoubleEyelid()));
        merged.blush = (second.getBlush() == null ? first.blush : new MakeupItem(second.getBlush()));
        merged.foundation = (second.getFoundation() == null ? first.foundation : new FoundationItem(second.getFoundation()));
        merged.lipColor = (second.getLipColor() == null ? first.lipColor : new LipColorItem(second.getLipColor()));
        merged.wig = (second.getWig() == null ? first.wig : new WigItem(second.getWig()));
        merged.highlight = (second.getHighlight() == null ? first.highlight : new HighlightItem(second.getHighlight()));
        merged.shading = (second.getShading() == null ? first.shading : new HighlightItem(second.getShading()));
        // Each scalar keeps the first state's value only when the second's equals the unset value
        // exactly; any other value, even below it, is taken.
        merged.eyeEnlarger = (second.getEyeEnlarger() == -1000 ? first.getEyeEnlarger() : second.getEyeEnlarger());
        merged.eyeBagRemoval = (second.getEyeBagRemoval() == -1.0F ? first.getEyeBagRemoval() : second.getEyeBagRemoval());
        merged.shineRemoval = (second.getShineRemoval() == -1.0F ? first.getShineRemoval() : second.getShineRemoval());
        merged.skinSmoothener = (second.getSkinSmoothener() == -1.0F ? first.getSkinSmoothener() : second.getSkinSmoothener());
        merged.eyeSparkle = (second.getEyeSparkle() == -1.0F ? first.getEyeSparkle() : second.getEyeSparkle());
        merged.noseEnhance = (second.getNoseEnhance() == -1.0F ? first.getNoseEnhance() : second.getNoseEnhance());
        merged.faceReshaper = (second.getFaceReshaper() == -1000 ? first.getFaceReshaper() : second.getFaceReshaper());
        merged.teethWhitener = (second.getTeethWhitener() == -1.0F ? first.getTeethWhitener() : second.getTeethWhitener());
        merged.redEyeRemoval = (second.getRedEyeRemoval() == null ? first.getRedEyeRemoval() : second.getRedEyeRemoval());
        merged.blemishRemoval = (second.getBlemishRemoval() == null ? first.getBlemishRemoval() : second.getBlemishRemoval());
        merged.eyewear = (second.getEyewear() != null ? new EyewearItem(second.getEyewear()) : first.eyewear);
        merged.hairBand = (second.getHairBand() != null ? new HairBandItem(second.getHairBand()) : first.hairBand);
        merged.necklace = (second.getNecklace() != null ? new NecklaceItem(second.getNecklace()) : first.necklace);
        merged.earrings = (second.getEarrings() != null ? new EarringsItem(second.getEarrings()) : first.earrings);
        merged.hat = (second.getHat() != null ? new HatItem(second.getHat()) : first.hat);
        merged.setHairDye(second.getHairDye() == null ? first.hairDye : new ContourItem(second.getHairDye()));
        merged.setFaceArt(second.getFaceArt() == null ? first.faceArt : new FaceArtItem(second.getFaceArt()));
        merged.setFaceArtAlt(second.getFaceArtAlt() == null ? first.faceArtAlt : new FaceArtItem(second.getFaceArtAlt()));
        merged.setHighlightEnabled(second.highlightEnabled);
        merged.setTemplateOnly(second.templateOnly);

        return merged;
    }

    public EyebrowItem getEyebrow()
    {
        return this.eyebrow;
    }

    /**
     * Stores a copy built by EyebrowItem's copy constructor. A null argument does not clear the
     * field: it yields an item with null ids and strength -1.0F.
     */
    public void setEyebrow(EyebrowItem eyebrow)
    {
        this.eyebrow = new EyebrowItem(eyebrow);
    }

    public EyeShadowItem getEyeShadow()
    {
        return this.eyeShadow;
    }

    /**
     * Stores a copy; a null argument yields an eye shadow with null metadata and no units rather
     * than clearing the field.
     */
    public void setEyeShadow(EyeShadowItem eyeShadow)
    {
        this.eyeShadow = new EyeShadowItem(eyeShadow);
    }

    public EyeColorItem getEyeColor()
    {
        return this.eyeColor;
    }

    /**
     * Stores a copy; null yields an item with null ids and a size strength of -1.0F.
     */
    public void setEyeColor(EyeColorItem eyeColor)
    {
        this.eyeColor = new EyeColorItem(eyeColor);
    }

    public DoubleEyelidItem getDoubleEyelid()
    {
        return this.doubleEyelid;
    }

    /**
     * Unlike the eyebrow and eye-shadow setters, this one stores the caller's object itself, so
     * later edits to it change this state.
     */
    public void setDoubleEyelid(DoubleEyelidItem doubleEyelid)
    {
        this.doubleEyelid = doubleEyelid;
    }

    public MakeupItem getEyeLiner()
    {
        return this.eyeLiner;
    }

    /**
     * Stores a copy; null yields an empty item with null metadata and ids, strength -1.0F and no
     * colors. The eyelash and blush setters below follow the same rule.
     */
    public void setEyeLiner(MakeupItem eyeLiner)
    {
        this.eyeLiner = new MakeupItem(eyeLiner);
    }

    public MakeupItem getEyelashes()
    {
        return this.eyelashes;
    }

    public void setEyelashes(MakeupItem eyelashes)
    {
        this.eyelashes = new MakeupItem(eyelashes);
    }

    public MakeupItem getBlush()
    {
        return this.blush;
    }

    public void setBlush(MakeupItem blush)
    {
        this.blush = new MakeupItem(blush);
    }

    public LipColorItem getLipColor()
    {
        return this.lipColor;
    }

    /**
     * Stores a copy; the argument must not be null, because LipColorItem's copy constructor reads
     * its id and params directly.
     */
    public void setLipColor(LipColorItem lipColor)
    {
        this.lipColor = new LipColorItem(lipColor);
    }

    public FoundationItem getFoundation()
    {
        return this.foundation;
    }

    public void setFoundation(FoundationItem foundation)
    {
        // Stores a copy; the argument must not be null, because FoundationItem's copy constructor
        // reads its intensity mode directly.
        this.foundation = new FoundationItem(foundation);
    }

    public int getEyeEnlarger()
    {
        return this.eyeEnlarger;
    }

    public void setEyeEnlarger(int eyeEnlarger)
    {
        this.eyeEnlarger = eyeEnlarger;
    }

    public float getEyeBagRemoval()
    {
        return this.eyeBagRemoval;
    }

    public void setEyeBagRemoval(float eyeBagRemoval)
    {
        this.eyeBagRemoval = eyeBagRemoval;
    }

    public float getShineRemoval()
    {
        return this.shineRemoval;
    }

    public void setShineRemoval(float shineRemoval)
    {
        this.shineRemoval = shineRemoval;
    }

    public float getSkinSmoothener()
    {
        return this.skinSmoothener;
    }

    public void setSkinSmoothener(float skinSmoothener)
    {
        this.skinSmoothener = skinSmoothener;
    }

    public HighlightItem getHighlight()
    {
        return this.highlight;
    }

    /**
     * Stores the caller's object. applyPrimitive fills this field and setShading according to each
     * contour effect's mask position.
     */
    public void setHighlight(HighlightItem highlight)
    {
        this.highlight = highlight;
    }

    public HighlightItem getShading()
    {
        return this.shading;
    }

    public void setShading(HighlightItem shading)
    {
        this.shading = shading;
    }

    public float getNoseEnhance()
    {
        return this.noseEnhance;
    }

    public void setNoseEnhance(float noseEnhance)
    {
        this.noseEnhance = noseEnhance;
    }

    public int getFaceReshaper()
    {
        return this.faceReshaper;
    }

    public void setFaceReshaper(int faceReshaper)
    {
        this.faceReshaper = faceReshaper;
    }

    public float getTeethWhitener()
    {
        return this.teethWhitener;
    }

    public void setEyeSparkle(float eyeSparkle)
    {
        this.eyeSparkle = eyeSparkle;
    }

    public float getEyeSparkle()
    {
        return this.eyeSparkle;
    }

    public void setTeethWhitener(float teethWhitener)
    {
        this.teethWhitener = teethWhitener;
    }

    public Boolean getRedEyeRemoval()
    {
        return this.redEyeRemoval;
    }

    public void setRedEyeRemoval(Boolean redEyeRemoval)
    {
        this.redEyeRemoval = redEyeRemoval;
    }

    public Boolean getBlemishRemoval()
    {
        return this.blemishRemoval;
    }

    public void setBlemishRemoval(Boolean blemishRemoval)
    {
        this.blemishRemoval = blemishRemoval;
    }

    public WigItem getWig()
    {
        return this.wig;
    }

    /**
     * Stores the caller's object. copyActive passes its own wig through this setter, so the state
     * it returns shares the wig object with this one.
     */
    public void setWig(WigItem wig)
    {
        this.wig = wig;
    }

    public final void setStyleName(String styleName)
    {
        this.styleName = styleName;
    }

    public String getStyleName()
    {
        return this.styleName;
    }

    /** The look template picked for this state (empty: none). */
    private String selectedTemplateId = "";

    public String getSelectedTemplateId()
    {
        return this.selectedTemplateId;
    }

    public void setSelectedTemplateId(String selectedTemplateId)
    {
        this.selectedTemplateId = selectedTemplateId;
    }

    public void setToolbarIndex(int toolbarIndex)
    {
        this.toolbarIndex = toolbarIndex;
    }

    public int getToolbarIndex()
    {
        return this.toolbarIndex;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public void setPreviewEnabled(boolean previewEnabled)
    {
        this.previewEnabled = previewEnabled;
    }

    public void setEditing(boolean editing)
    {
        this.editing = editing;
    }

    public void setCustomIntensity(float customIntensity)
    {
        this.customIntensity = customIntensity;
    }

    public void setFaceId(String faceId)
    {
        this.faceId = faceId;
    }

    public void setHasTemplate(boolean hasTemplate)
    {
        this.hasTemplate = hasTemplate;
    }

    public void setTemplateValid(boolean templateValid)
    {
        this.templateValid = templateValid;
    }

    /** Whether a look (a style) was applied when the state was taken. */
    public void setStyled(boolean styled)
    {
        this.styled = styled;
    }

    public void setCustomLook(boolean customLook)
    {
        this.customLook = customLook;
    }

    public boolean isShareFeatureEnabled()
    {
        return this.shareFeatureEnabled;
    }

    public void setShareFeatureEnabled(boolean shareFeatureEnabled)
    {
        this.shareFeatureEnabled = shareFeatureEnabled;
    }

    /**
     * Reads only the styled flag set through setStyled; no item is inspected.
     */
    public boolean hasLookApplied()
    {
        return this.styled;
    }

    public boolean isModified()
    {
        return this.modified;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public void setFaceDetected(boolean faceDetected)
    {
        this.faceDetected = faceDetected;
    }

    public EyewearItem getEyewear()
    {
        return this.eyewear;
    }

    public void setEyewear(EyewearItem eyewear)
    {
        this.eyewear = eyewear;
    }

    public HairBandItem getHairBand()
    {
        return this.hairBand;
    }

    public void setHairBand(HairBandItem hairBand)
    {
        this.hairBand = hairBand;
    }

    public NecklaceItem getNecklace()
    {
        return this.necklace;
    }

    public void setNecklace(NecklaceItem necklace)
    {
        this.necklace = necklace;
    }

    public EarringsItem getEarrings()
    {
        return this.earrings;
    }

    public void setEarrings(EarringsItem earrings)
    {
        this.earrings = earrings;
    }

    public HatItem getHat()
    {
        return this.hat;
    }

    public void setHat(HatItem hat)
    {
        this.hat = hat;
    }

    public ContourItem getHairDye()
    {
        return this.hairDye;
    }

    public void setHairDye(ContourItem hairDye)
    {
        this.hairDye = hairDye;
    }

    public FaceArtItem getFaceArt()
    {
        return this.faceArt;
    }

    public void setFaceArt(FaceArtItem faceArt)
    {
        this.faceArt = faceArt;
    }

    public FaceArtItem getFaceArtAlt()
    {
        return this.faceArtAlt;
    }

    public void setFaceArtAlt(FaceArtItem faceArtAlt)
    {
        this.faceArtAlt = faceArtAlt;
    }

    /**
     * Returns the same history object for the whole life of this state.
     */
    public MakeupHistory getMakeupHistory()
    {
        return this.makeupHistory;
    }

    /** The look an edit started from. */
    public static final class MakeupHistory
    {
        /**
         * Written only through setBase, which keeps the caller's state object rather than a copy.
         */
        private MakeupState base;

        public void setBase(MakeupState base)
        {
            this.base = base;
        }
    }

    /**
     * Returns true as soon as anything is set: an int or float setting at zero or above, either
     * removal flag TRUE, or any item passing hasIds; false only when all are unset. Example: every
     * field unset but eyeSparkle 0.0F returns true. A float of -0.5F counts as unset here,
     * although hasFloatSetting, which tests above -1.0F, calls it set.
     */
    public boolean isDefault()
    {
        if ((this.eyeEnlarger >= 0) || (this.eyeBagRemoval >= 0.0F) || (this.shineRemoval >= 0.0F) || (this.skinSmoothener >= 0.0F) || (this.noseEnhance >= 0.0F) || (this.faceReshaper >= 0) || (this.teethWhitener >= 0.0F) || (this.eyeSparkle >= 0.0F) || ((this.redEyeRemoval != null) && (this.redEyeRemoval.booleanValue())) || ((this.blemishRemoval != null) && (this.blemishRemoval.booleanValue()))) {
            return true;
        }
        // Items are checked only after the scalars, in getAllSettings order; null entries fail
        // hasIds and are passed over.
        Iterator localIterator = getAllSettings().iterator();
        while (localIterator.hasNext())
        {
            MakeupItem localMakeupItem = (MakeupItem)localIterator.next();
            if (hasIds(localMakeupItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A fixed-size list over all twenty item fields, nulls included, captured when called, so
     * later field changes are not reflected in a list already returned.
     */
    private Iterable<MakeupItem> getAllSettings()
    {
        return Arrays.asList(new MakeupItem[] { this.eyeShadow, this.eyebrow, this.eyeColor, this.doubleEyelid, this.wig, this.eyewear, this.hairBand, this.necklace, this.earrings, this.hat, this.eyeLiner, this.eyelashes, this.blush, this.foundation, this.lipColor, this.highlight, this.shading, this.hairDye, this.faceArt, this.faceArtAlt });
    }

    /**
     * Delegates to the item's isValid, which each class defines: pattern and palette for the base
     * item, palette or extra id for contours, pattern alone for accessories and double eyelids,
     * non-empty ids for face art, first-unit ids for eye shadow.
     */
    public static boolean hasIds(MakeupItem item)
    {
        return (item != null) && (item.isValid());
    }

    /**
     * Uses isDownloaded, which mostly also needs the pattern or palette present through
     * PanelDataCenter; eye shadow checks only that its first unit has colors.
     */
    private static boolean isAvailable(MakeupItem item)
    {
        return (item != null) && (item.isDownloaded());
    }

    /**
     * True only for an accessory item that reports live support. Base items report neither flag,
     * so a look of makeup items alone returns false.
     */
    public boolean hasVisibleLook()
    {
        Iterator localIterator = getAllSettings().iterator();
        while (localIterator.hasNext())
        {
            MakeupItem localMakeupItem = (MakeupItem)localIterator.next();
            if ((localMakeupItem != null) && (localMakeupItem.isAccessory()) && (localMakeupItem.isLiveSupported())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decided by the eyebrow item alone: an eyebrow must be set and its live-mode flag on, which
     * the shape constructor always sets and the params constructor takes from
     * EyebrowParams.isEnabled().
     */
    public boolean hasHairDyeMask()
    {
        return (this.eyebrow != null) && (this.eyebrow.isLiveSupported());
    }

    /**
     * Builds a new state holding only items whose isDownloaded check passes; scalars, flags and
     * the style name stay at a fresh state's defaults, and faceArtAlt is not considered. Eye
     * shadow, eyeliner, eyelashes, eyebrow, eye color, lip color, blush and foundation are copied
     * by their setters, while the remaining items are stored by reference and so stay shared with
     * this state.
     */
    public MakeupState copyActive()
    {
        MakeupState localMakeupState = new MakeupState();
        if (isAvailable(getEyeShadow())) {
            localMakeupState.setEyeShadow(getEyeShadow());
        }
        if (isAvailable(getEyeLiner())) {
            localMakeupState.setEyeLiner(getEyeLiner());
        }
        if (isAvailable(getEyelashes())) {
            localMakeupState.setEyelashes(getEyelashes());
        }
        if (isAvailable(getEyebrow())) {
            localMakeupState.setEyebrow(getEyebrow());
        }
        if (isAvailable(getEyeColor())) {
            localMakeupState.setEyeColor(getEyeColor());
        }
        if (isAvailable(getLipColor())) {
            localMakeupState.setLipColor(getLipColor());
        }
        if (isAvailable(getBlush())) {
            localMakeupState.setBlush(getBlush());
        }
        if (isAvailable(getFoundation())) {
            localMakeupState.setFoundation(getFoundation());
        }
        if (isAvailable(getWig())) {
            localMakeupState.setWig(getWig());
        }
        if (isAvailable(getDoubleEyelid())) {
            localMakeupState.setDoubleEyelid(getDoubleEyelid());
        }
        if (isAvailable(getFaceArt())) {
            localMakeupState.setFaceArt(getFaceArt());
        }
        if (isAvailable(getHighlight())) {
            localMakeupState.setHighlight(getHighlight());
        }
        if (isAvailable(getShading())) {
            localMakeupState.setShading(getShading());
        }
        if (isAvailable(getHairDye())) {
            localMakeupState.setHairDye(getHairDye());
        }
        if (isAvailable(getEyewear())) {
            localMakeupState.setEyewear(getEyewear());
        }
        if (isAvailable(getHairBand())) {
            localMakeupState.setHairBand(getHairBand());
        }
        if (isAvailable(getNecklace())) {
            localMakeupState.setNecklace(getNecklace());
        }
        if (isAvailable(getEarrings())) {
            localMakeupState.setEarrings(getEarrings());
        }
        if (isAvailable(getHat())) {
            localMakeupState.setHat(getHat());
        }
        return localMakeupState;
    }

    /**
     * Sets hair dye whatever its download state, even null, replacing what copyActive chose for
     * it; the object is shared, since setHairDye stores it as given.
     */
    public MakeupState copyWithHairDye()
    {
        MakeupState localMakeupState = copyActive();
        localMakeupState.setHairDye(getHairDye());
        return localMakeupState;
    }

    /**
     * Maps a mode to its one item: FACE_CONTOUR yields only highlight (hasSetting also looks at
     * shading), SKIN_CARE yields null, and any mode outside the switch throws
     * IllegalArgumentException. No mode reaches shading or faceArtAlt through here.
     */
    public MakeupItem getSettingFor(BeautyMode mode)
    {
        switch (mode)
        {
            case FACE_CONTOUR:
                return getHighlight();
            case EYE_SHADOW:
                return getEyeShadow();
            case EYE_LINES:
                return getEyeLiner();
            case EYE_LASHES:
                return getEyelashes();
            case EYE_BROW:
                return getEyebrow();
            case EYE_CONTACT:
                return getEyeColor();
            case SKIN_TONER:
                return getFoundation();
            case BLUSH:
                return getBlush();
            case LIP_STICK:
                return getLipColor();
            case WIG:
                return getWig();
            case HAIR_DYE:
                return getHairDye();
            case EYE_WEAR:
                return getEyewear();
            case HAIR_BAND:
                return getHairBand();
            case NECKLACE:
                return getNecklace();
            case EARRINGS:
                return getEarrings();
            case HAT:
                return getHat();
            case DOUBLE_EYELID:
                return getDoubleEyelid();
            case FACE_ART:
                return getFaceArt();
            case SKIN_CARE:
                return null;
            default:
                throw new IllegalArgumentException("getGeneralSetting" + mode + " doesn't have general setting.");
        }
    }

    /** The save event that is sent once this state's photo is saved (set by the camera's preview). */
    private YMKSaveEvent saveEvent;

    public void setSaveEvent(YMKSaveEvent saveEvent)
    {
        this.saveEvent = saveEvent;
    }

    public YMKSaveEvent getSaveEvent()
    {
        return saveEvent;
    }

    /**
     * Writes every feature into one event and sends it at the end, so the caller hands over an
     * event ready to send. Float settings are truncated to int: 37.8F goes out as 37 and an unset
     * -1.0F as -1, while int settings pass as stored, -1000 included.
     */
    public void fillSaveEvent(YMKSaveEvent event)
    {
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.Foundation, getFoundation(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.Blush, getBlush(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.Eyelashes, getEyelashes(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.EyeLiner, getEyeLiner(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.Eyebrows, getEyebrow(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.EyeColor, getEyeColor(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.Wig, getWig(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.HairDye, getHairDye(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.EyeShadow, getEyeShadow(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.LipColor, getLipColor(), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.DoubleEyelid, getDoubleEyelid(), event);

        // Accessories fill the event themselves; each of those calls leaves the event's feature
        // reset to null afterwards, before the next feature is applied.
        AccessoryItem localAccessoryItem = getEyewear();
        if (localAccessoryItem != null) {
            localAccessoryItem.fillSaveEvent(event);
        }
        localAccessoryItem = getHairBand();
        if (localAccessoryItem != null) {
            localAccessoryItem.fillSaveEvent(event);
        }
        localAccessoryItem = getNecklace();
        if (localAccessoryItem != null) {
            localAccessoryItem.fillSaveEvent(event);
        }
        localAccessoryItem = getEarrings();
        if (localAccessoryItem != null) {
            localAccessoryItem.fillSaveEvent(event);
        }
        localAccessoryItem = getHat();
        if (localAccessoryItem != null) {
            localAccessoryItem.fillSaveEvent(event);
        }
        // Shading and highlight are reported together under one feature, shading first; either
        // entry may be null in the list.
        YMKSaveEvent.applyFeatureList(YMKFeatures.EventFeature.HighlightContour, Arrays.asList(new MakeupItem[] { getShading(), getHighlight() }), event);
        YMKSaveEvent.applyEditFeature(YMKFeatures.EventFeature.FaceArt, getFaceArt(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.SkinSmoothener, (int)getSkinSmoothener(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.FaceReshaper, getFaceReshaper(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.NoseEnhance, (int)getNoseEnhance(), event);
        YMKSaveEvent.applyBooleanFeature(YMKFeatures.EventFeature.BlemishRemoval, getBlemishRemoval(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.ShineRemoval, (int)getShineRemoval(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.EyeBagRemoval, (int)getEyeBagRemoval(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.EyeEnlarger, getEyeEnlarger(), event);
        YMKSaveEvent.applyBooleanFeature(YMKFeatures.EventFeature.RedEyeRemoval, getRedEyeRemoval(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.TeethWhitener, (int)getTeethWhitener(), event);
        YMKSaveEvent.applyValue(YMKFeatures.EventFeature.EyeSparkle, (int)getEyeSparkle(), event);
        event.send();
    }

    /**
     * Covers fewer features than fillSaveEvent, with no wig, double eyelid, accessories, face art
     * or scalar settings, and sends through prepare().
     */
    public void fillCaptureEvent(CaptureEvent event)
    {
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.Foundation, getFoundation(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.Blush, getBlush(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.Eyelashes, getEyelashes(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.EyeLiner, getEyeLiner(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.EyeColor, getEyeColor(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.EyeShadow, getEyeShadow(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.LipColor, getLipColor(), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.HairDye, getHairDye(), event);
        CaptureEvent.applyFeatureList(YMKFeatures.EventFeature.HighlightContour, Arrays.asList(new MakeupItem[] { getShading(), getHighlight() }), event);
        CaptureEvent.applyFeature(YMKFeatures.EventFeature.Eyebrows, getEyebrow(), event);
        event.prepare().send();
    }

    /**
     * Same features as fillCaptureEvent except eyebrows, also sent through prepare().
     */
    public void fillTryoutEvent(YMKTryoutEvent event)
    {
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.Foundation, getFoundation(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.Blush, getBlush(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.Eyelashes, getEyelashes(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.EyeLiner, getEyeLiner(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.EyeColor, getEyeColor(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.EyeShadow, getEyeShadow(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.LipColor, getLipColor(), event);
        YMKTryoutEvent.applyFeature(YMKFeatures.EventFeature.HairDye, getHairDye(), event);
        YMKTryoutEvent.applyFeatureList(YMKFeatures.EventFeature.HighlightContour, Arrays.asList(new MakeupItem[] { getShading(), getHighlight() }), event);
        event.prepare().send();
    }

    /**
     * Reads from copyActive, so only downloaded items contribute: one id per mode from
     * BeautyMode.getSkuFeatures() that has an item, in that order, duplicates kept. A returned
     * mode outside getSettingFor's switch would throw.
     */
    public List<Long> getSkuGuids()
    {
        MakeupState localMakeupState = copyActive();
        List<Long> skuIds = new ArrayList<>();
        for (BeautyMode localBeautyMode : BeautyMode.getSkuFeatures())
        {
            MakeupItem localMakeupItem = localMakeupState.getSettingFor(localBeautyMode);
            if (localMakeupItem != null) {
                skuIds.add(localMakeupItem.getSkuMetadata().getSkuId());
            }
        }
        return skuIds;
    }

    /**
     * Filters FEATURE_MODES through hasSetting and keeps the list's order; the result is empty
     * when no item is set.
     */
    public List<BeautyMode> getGeneralModes()
    {
        List<BeautyMode> modes = new ArrayList<>();
        Iterator<BeautyMode> localIterator = FEATURE_MODES.iterator();
        while (localIterator.hasNext())
        {
            BeautyMode localBeautyMode = localIterator.next();
            if (hasSetting(localBeautyMode)) {
                modes.add(localBeautyMode);
            }
        }
        return modes;
    }

    /**
     * Same filter over FEATURE_MODES_ORDERED.
     */
    public List<BeautyMode> getFeatureModes()
    {
        List<BeautyMode> modes = new ArrayList<>();
        Iterator<BeautyMode> localIterator = FEATURE_MODES_ORDERED.iterator();
        while (localIterator.hasNext())
        {
            BeautyMode localBeautyMode = localIterator.next();
            if (hasSetting(localBeautyMode)) {
                modes.add(localBeautyMode);
            }
        }
        return modes;
    }

    /**
     * Face contour counts as set when either shading or highlight exists, unlike getSettingFor,
     * which returns only highlight; other modes defer to getSettingFor and so throw for any mode
     * it does not map.
     */
    public boolean hasSetting(BeautyMode mode)
    {
        if (mode == BeautyMode.FACE_CONTOUR) {
            return (getHighlight() != null) || (getShading() != null);
        }
        return getSettingFor(mode) != null;
    }

    /**
     * Set means strictly above the unset value: an eyeEnlarger of -999 counts as set and -1000
     * does not. Modes outside the eight listed throw IllegalArgumentException.
     */
    public boolean hasFloatSetting(BeautyMode mode)
    {
        switch (mode)
        {
            case EYE_ENLARGER:
                return this.eyeEnlarger > -1000;
            case EYE_BAG_REMOVAL:
                return this.eyeBagRemoval > -1.0F;
            case SHINE_REMOVAL:
                return this.shineRemoval > -1.0F;
            case SKIN_SMOOTHER:
                return this.skinSmoothener > -1.0F;
            case CONTOUR_NOSE:
                return this.noseEnhance > -1.0F;
            case FACE_RESHAPER:
                return this.faceReshaper > -1000;
            case TEETH_WHITENER:
                return this.teethWhitener > -1.0F;
            case EYE_SPARKLE:
                return this.eyeSparkle > -1.0F;
            default:
                throw new IllegalArgumentException("existFloatSetting" + mode + " doesn't have float setting.");
        }
    }

    /** Whether the feature's setting is there (the item is set). */
    public static boolean hasBooleanSetting(MakeupItem item)
    {
        return item != null;
    }

    /**
     * Only the two removal flags are accepted; true means a value was chosen, whether TRUE or
     * FALSE.
     */
    public boolean hasBooleanSetting(BeautyMode mode)
    {
        switch (mode)
        {
            case BLEMISH_REMOVAL:
                return this.blemishRemoval != null;
            case RED_EYE_REMOVAL:
                return this.redEyeRemoval != null;
            default:
                throw new IllegalArgumentException("existBooleanSetting" + mode + " doesn't have boolean setting.");
        }
    }

    /**
     * Copies each set scalar from source into this state and returns this for chaining; no item
     * other than double eyelid is touched. Skin smoothener and double eyelid are copied only when
     * their flags allow, the double eyelid as a fresh copy. Unset source values leave this state's
     * values as they were.
     */
    public final MakeupState overlay(MakeupState source, boolean copySkinSmoothener, boolean copyDoubleEyelid)
    {
        if (source.getEyeEnlarger() > -1000) {
            setEyeEnlarger(source.getEyeEnlarger());
        }
        if (source.getFaceReshaper() > -1000) {
            setFaceReshaper(source.getFaceReshaper());
        }
        if ((copySkinSmoothener) &&
                (source.getSkinSmoothener() > -1.0F)) {
            setSkinSmoothener(source.getSkinSmoothener());
        }

        if (source.getBlemishRemoval() != null) {
            setBlemishRemoval(source.getBlemishRemoval());
        }
        if (source.getShineRemoval() > -1.0F) {
            setShineRemoval(source.getShineRemoval());
        }

        if (source.getNoseEnhance() > -1.0F) {
            setNoseEnhance(source.getNoseEnhance());
        }
        // Eye sparkle is always written: the source's value when set, otherwise 45.0F, overwriting
        // whatever this state held.
        if (source.getEyeSparkle() > -1.0F)
        {
            setEyeSparkle(source.getEyeSparkle());
        }
        else {
            setEyeSparkle(45.0F);
        }

        if (source.getEyeBagRemoval() > -1.0F) {
            setEyeBagRemoval(source.getEyeBagRemoval());
        }
        if ((copyDoubleEyelid) &&
                (source.getDoubleEyelid() != null)) {
            setDoubleEyelid(new DoubleEyelidItem(source.getDoubleEyelid()));
        }

        if (source.getRedEyeRemoval() != null) {
            setRedEyeRemoval(source.getRedEyeRemoval());
        }
        if (source.getTeethWhitener() > -1.0F) {
            setTeethWhitener(source.getTeethWhitener());
        }
        return this;
    }

    /**
     * Resolves the look's primitive data through PanelDataCenter and builds a locked state from
     * it; wigSource may be null.
     */
    public static MakeupState fromLook(String lookGuid, MakeupState wigSource)
    {
        return fromPrimitiveResult(PanelDataCenter.getLookItem(lookGuid), wigSource);
    }

    /**
     * The new state takes the look GUID as its style name and is locked; everything else comes
     * from applyPrimitive on an otherwise empty state.
     */
    public static MakeupState fromPrimitiveResult(YMKPrimitiveData.PrimitiveResult paramPrimitiveResult, MakeupState wigSource)
    {
        MakeupState localMakeupState = new MakeupState();
        localMakeupState.setStyleName(paramPrimitiveResult.getLookGuid());
        localMakeupState.setLocked(true);
        localMakeupState.applyPrimitive(paramPrimitiveResult, wigSource);
        return localMakeupState;
    }

    /**
     * Linear scan of FEATURE_MODES by identity, which is exact for enum constants.
     */
    public static boolean isGeneralMode(BeautyMode mode)
    {
        Iterator<BeautyMode> localIterator = FEATURE_MODES.iterator();
        while (localIterator.hasNext())
        {
            BeautyMode localBeautyMode = localIterator.next();
            if (localBeautyMode == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the effects in order. Single-item features are built as they appear, so a later effect
     * of the same kind replaces an earlier one; eye shadow, both face arts and hair dye gather all
     * their effects first and are built once after the loop. Fields with no matching effect keep
     * their current values, so calling this on a filled state layers the look over it.
     */
    public final void applyPrimitive(YMKPrimitiveData.PrimitiveResult paramPrimitiveResult, MakeupState wigSource)
    {
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffects(paramPrimitiveResult);
        List<YMKPrimitiveData.Effect> localEyeShadowEffects = new ArrayList<>();
        Collection<YMKPrimitiveData.Effect> localFaceArtEffects = new ArrayList<>();
        Collection<YMKPrimitiveData.Effect> localFaceArtAltEffects = new ArrayList<>();
        List<YMKPrimitiveData.Effect> localHairDyeEffects = new ArrayList<>();

        // Counts the highlight items made from indexed or single-color effects in the contour
        // branch; the next such effect uses the count as its color and mask index.
        int i = 0;
        for (YMKPrimitiveData.Effect effect : effects)
        {
            // effects are dispatched by the ordinal of their type
            switch (effect.getType().ordinal())
            {
                case 9:
                    localFaceArtAltEffects.add(effect);
                    break;
                case 6:
                    // This branch handles effects that name both a mask and a color index, or
                    // carry exactly one color. Example: two such effects in a row build items with
                    // index 0 and then 1, each routed by its mask position.
                    if (((effect.getMaskIndex() != -1.0F) && (effect.getColorIndex() != -1.0F)) || (effect.getColors().size() == 1))
                    {
                        HighlightItem localHighlightItem = createHighlightItem(effect, i);
                        YMKPrimitiveData.Mask.Position localPosition = localHighlightItem.getMaskPosition();
                        // Without a mask position the effect is logged and skipped, and the
                        // counter does not advance.
                        if (localPosition == null) {
                            Log.e("MakeupState", "fromLook. position is null. pattern:" + effect.getPatternId());
                            break;
                        }

                        // A mask at the HIGHLIGHT position fills the shading field and any other
                        // position fills highlight; a later effect with the same position replaces
                        // the earlier item.
                        if (localPosition == YMKPrimitiveData.Mask.Position.HIGHLIGHT) {
                            setShading(localHighlightItem);
                        } else {
                            setHighlight(localHighlightItem);
                        }
                        i++;
                        break;
                    }
                    // Effects with several colors and no full index pair yield both items at once:
                    // shading from color 0 and highlight from color 1.
                    setShading(createHighlightItem(effect, 0));
                    setHighlight(createHighlightItem(effect, 1));
                    break;
                case 12:
                    localEyeShadowEffects.add(effect);
                    break;
                case 10:
                    setEyeLiner(createEyeLinerItem(effect));
                    break;
                case 11:
                    setEyelashes(createEyelashesItem(effect));
                    break;
                case 16:
                    // The look's eyebrow strength, together with the pattern, decides whether the
                    // original-brow mode is used.
                    setEyebrow(createEyebrowItem(effect, paramPrimitiveResult.getEyebrowStrength()));
                    break;
                case 17:
                    setEyeColor(createEyeColorItem(effect));
                    break;
                case 1:
                    setFoundation(createFoundationItem(effect));
                    break;
                case 0:
                    setBlush(createBlushItem(effect));
                    break;
                case 20:
                    setLipColor(createLipColorItem(effect));
                    break;
                case 22:
                    // The previous wig, when given, lets createWigItem keep its wig id, model and
                    // flags.
                    setWig(createWigItem(effect, wigSource != null ? wigSource.getWig() : null));
                    break;
                case 23:
                    localHairDyeEffects.add(effect);
                    break;
                case 24:
                    setEyewear(createEyewearItem(effect));
                    break;
                case 25:
                    setHairBand(createHairBandItem(effect));
                    break;
                case 26:
                    setNecklace(createNecklaceItem(effect));
                    break;
                case 27:
                    setEarrings(createEarringsItem(effect));
                    break;
                case 28:
                    setHat(createHatItem(effect));
                    break;
                case 18:
                    setDoubleEyelid(createDoubleEyelidItem(effect));
                    break;
                case 8:
                    localFaceArtEffects.add(effect);
                    break;
                case 3:
                    // Skin smoothener and nose enhance come straight from the effect level, and no
                    // item is built.
                    setSkinSmoothener((float)effect.getLevel());
                    break;
                case 5:
                    setNoseEnhance(effect.getLevel());
                    break;
                default:
                    break;
            }
        }
        // Grouped features are built only when at least one effect arrived, so an existing value
        // survives otherwise.
        if (!localEyeShadowEffects.isEmpty()) {
            setEyeShadow(createEyeShadowItem(localEyeShadowEffects));
        }
        if (!localFaceArtEffects.isEmpty()) {
            setFaceArt(createFaceArtItem(localFaceArtEffects));
        }
        if (!localFaceArtAltEffects.isEmpty()) {
            setFaceArtAlt(createFaceArtItem(localFaceArtAltEffects));
        }
        if (!localHairDyeEffects.isEmpty()) {
            setHairDye(createContourItem(localHairDyeEffects));
        }
    }

    /**
     * Builds a key/value map for the given modes that have an item: the key is the mode's CLFlurry
     * name in lower case plus the optional suffix, and the value is the palette id, the pattern id
     * or the comma-joined face-art ids, depending on the mode. Modes that getSettingFor rejects
     * throw; SKIN_CARE is skipped.
     */
    public Map<String, String> buildClfMap(Iterable<BeautyMode> modes, CharSequence suffix)
    {
        Map<String, String> localHashMap = new HashMap<>();
        Iterator<BeautyMode> iterator = modes.iterator();
        while (iterator.hasNext())
        {
            BeautyMode localBeautyMode = iterator.next();
            MakeupItem localMakeupItem = getSettingFor(localBeautyMode);
            if (localMakeupItem != null)
            {
                String itemId = "";
                switch (localBeautyMode)
                {
                    case FACE_CONTOUR:
                    case EYE_SHADOW:
                    case EYE_LINES:
                    case EYE_LASHES:
                    case EYE_BROW:
                    case SKIN_TONER:
                    case BLUSH:
                    case LIP_STICK:
                    case HAIR_DYE:
                        itemId = localMakeupItem.getPaletteId();
                        break;
                    case EYE_CONTACT:
                    case WIG:
                    case EYE_WEAR:
                    case HAIR_BAND:
                    case NECKLACE:
                    case EARRINGS:
                    case HAT:
                    case DOUBLE_EYELID:
                        itemId = localMakeupItem.getPatternId();
                        break;
                    case FACE_ART:
                        FaceArtItem localFaceArtItem = (FaceArtItem)localMakeupItem;
                        // Lists every face-art id in insertion order, duplicates included.
                        // Example: ids a and b give "a,b".
                        itemId = Joiner.on(",").join(localFaceArtItem.getIds());
                        break;
                    default:
                        break;
                }
                // Two modes whose names lower-case to the same key would leave only the later
                // one's value in the map.
                String key = localBeautyMode.getCLFlurryName().toLowerCase();
                if (!TextUtils.isEmpty(suffix)) {
                    key = key + suffix;
                }
                localHashMap.put(key, itemId);
            }
        }
        return localHashMap;
    }

    /**
     * The SKU comes from the first effect's palette and covers the whole item, so the list must be
     * non-empty. A single effect without a color index yields one unit per color of that effect.
     * Otherwise each effect becomes one unit carrying a full palette copy with the effect's own
     * color placed into one slot.
     */
    private static EyeShadowItem createEyeShadowItem(List<YMKPrimitiveData.Effect> effects)
    {
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effects.get(0).getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        List<EyeShadowItem.ColorUnit> localUnits = new ArrayList<>();
        if ((effects.size() == 1) && (effects.get(0).getColorIndex() == -1.0F))
        {
            List<YMKPrimitiveData.ColorData> localColors = getColorsOrDefault(effects.get(0));
            TemplateConsts.PrimitiveDefaults.fillMissing(localColors, 0);
            return new EyeShadowItem(localSkuMetadata, effects.get(0).getPatternId(), effects.get(0).getPaletteId(), localColors);
        }
        // A per-call cache keyed by palette id, so effects that share a palette read it from
        // PanelDataCenter once; it is discarded when the method returns.
        LoadingCache localLoadingCache = CacheBuilder.newBuilder().build(new CacheLoader()
        {
            @Override
            public Object load(Object key) throws Exception
            {
                return loadColors((String)key);
            }

            public List<YMKPrimitiveData.ColorData> loadColors(String paletteId)
            {
                return new ArrayList<>(PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(PanelDataCenter.getPalette(paletteId)));
            }
        });
        for (int i = 0; i < effects.size(); i++)
        {
            YMKPrimitiveData.Effect effect = effects.get(i);
            List<YMKPrimitiveData.ColorData> effectColors = getColorsOrDefault(effect);
            List<YMKPrimitiveData.ColorData> paletteColors = new ArrayList<>();
            // Palette colors are copied one by one, so the slot replacement below never alters the
            // list held in the cache.
            for (YMKPrimitiveData.ColorData localColorData : (List<YMKPrimitiveData.ColorData>)localLoadingCache.getUnchecked(effects.get(i).getPaletteId()))
            {
                paletteColors.add(new YMKPrimitiveData.ColorData(localColorData));
            }
            // A palette with no colors falls back to the effect's own colors as the base list.
            if (paletteColors.isEmpty()) {
                paletteColors.addAll(effectColors);
            }
            // The effect's i-th color goes into its named palette slot when that slot exists,
            // otherwise into slot i. Example: the second of two effects, with color index 2, a
            // palette of 4 colors and 2 effect colors, has slot 2 of its copy replaced by its
            // color at position 1. When neither slot exists, the palette copy stays as loaded.
            if ((effect.getColorIndex() != -1.0F) && (effect.getColorIndex() < paletteColors.size()) && (i < effectColors.size())) {
                paletteColors.set(effect.getColorIndex(), getColorAt(effect, i));
            } else if ((i < paletteColors.size()) && (i < effectColors.size())) {
                paletteColors.set(i, getColorAt(effect, i));
            }
            TemplateConsts.PrimitiveDefaults.fillMissing(effectColors, 0);
            // Palette and mask indexes fall back to the effect's position when it names none.
            EyeShadowItem.ColorUnit localColorUnit = new EyeShadowItem.ColorUnit(effect.getPatternId(), effect.getPaletteId(), effect.getColorIndex() != -1.0F ? effect.getColorIndex() : i, effect.getMaskIndex() != -1.0F ? effect.getMaskIndex() : i, paletteColors);

            localUnits.add(localColorUnit);
        }
        return new EyeShadowItem(localSkuMetadata, localUnits);
    }

    /**
     * Uses only the first color, whose intensity becomes the strength. Without an SKU GUID for the
     * palette, metadata is looked up by feature type and palette id within the SKU white list;
     * otherwise by GUID.
     */
    private static FoundationItem createFoundationItem(YMKPrimitiveData.Effect effect)
    {
        YMKPrimitiveData.ColorData localColorData = getColorAt(effect, 0);
        SkuManager localSkuManager = SkuManager.getInstance();
        String featureType = BeautyMode.SKIN_TONER.getFeatureType().toString();
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata;
        if (TextUtils.isEmpty(skuGuid)) {
            localSkuMetadata = localSkuManager.findMetadataByName(featureType, effect.getPaletteId(), SkuUnit2.getSkuWhiteList());
        } else {
            localSkuMetadata = localSkuManager.getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        }
        return new FoundationItem(localSkuMetadata, effect.getPaletteId(), Collections.singletonList(localColorData), localColorData.getIntensity(), effect.getFoundationIntensityMode());
    }

    /**
     * Strength is the first color's intensity; getColorsOrDefault supplies a default first color
     * when the effect reports none. The eyelash and blush builders below follow the same steps.
     */
    private static MakeupItem createEyeLinerItem(YMKPrimitiveData.Effect effect)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        return new MakeupItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), effect.getStyleId(), colors, colors.get(0).getIntensity());
    }

    private static MakeupItem createEyelashesItem(YMKPrimitiveData.Effect effect)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        return new MakeupItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), effect.getStyleId(), colors, colors.get(0).getIntensity());
    }

    private static MakeupItem createBlushItem(YMKPrimitiveData.Effect effect)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        return new MakeupItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), effect.getStyleId(), colors, colors.get(0).getIntensity());
    }

    /**
     * The lip id, color, opacity, gloss and shimmer come from the stored makeup params for this
     * pattern and palette, not from the effect, in the slots buildMakeupParams writes them to:
     * gloss, shimmer color, shimmer intensity, shimmer density and shimmer granularity (the
     * lipstick panel reads a palette's params into LipColorParams the same way).
     */
    private static LipColorItem createLipColorItem(YMKPrimitiveData.Effect effect)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        // The record for this pattern and palette must exist in the readable database, since its
        // getters are called on the result without a null check.
        PatternRecord.MakeupParams localMakeupParams = PanelRecordStore.getParams(YmkDatabase.getReadableDb(), effect.getPatternId(), effect.getPaletteId());
        return new LipColorItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), effect.getStyleId(), colors, colors.get(0).getIntensity(), localMakeupParams.getGloss(), new LipColorParams(localMakeupParams.parseShimmerColor(), localMakeupParams.getShimmerIntensity(), localMakeupParams.getShimmerDensity(), localMakeupParams.getShimmerGranularity()));
    }

    /**
     * Live-capable patterns get the shape form, using each effect shape value unless it holds the
     * unset value and taking the rest from the pattern's first mask; other patterns get the mode
     * form. Strength is the original-brow intensity when isOriginalEyebrow says so, otherwise the
     * first color packed by BeautyRegistry.colorArgb.
     */
    private static EyebrowItem createEyebrowItem(YMKPrimitiveData.Effect effect, float eyebrowStrength)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        YMKPrimitiveData.PatternData localPatternData = PanelDataCenter.getPattern(effect.getPatternId());
        boolean supportsLive = (localPatternData != null) && (localPatternData.getSupportFlags().supportsLive());
        EyebrowItem localEyebrowItem;
        if (supportsLive)
        {
            // The first mask of the pattern supplies default shape values, so its mask list must
            // be non-empty.
            YMKPrimitiveData.Mask localMask = PanelDataCenter.getMasks(localPatternData.getPatternId()).get(0);
            // Arch falls back in two steps: the effect's arch, then its shape style, then the
            // mask's arch. Example: arch -1.0F with shape style 3 gives 3, and with both unset the
            // mask's arch is used. Spacing, offsets, mirroring and visibility always come from the
            // mask.
            localEyebrowItem = new EyebrowItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), colors, PanelDataCenter.isOriginalEyebrow(eyebrowStrength, effect.getPatternId()) ? (float)YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : BeautyRegistry.colorArgb(colors.get(0)), effect.getEyebrowLength() != -1000 ? (int) effect.getEyebrowLength() : localMask.getEyebrowLength(), effect.getEyebrowThickness() != -1000 ? (int) effect.getEyebrowThickness() : localMask.getEyebrowThickness(), effect.getEyebrowTilt() != -1000 ? (int) effect.getEyebrowTilt() : localMask.getEyebrowTilt(), effect.getEyebrowDensity() != -1000 ? (int) effect.getEyebrowDensity() : localMask.getEyebrowDensity(), effect.getEyebrowArch() != -1.0F ? (int) effect.getEyebrowArch() : effect.getShape().getStyle() != -1.0F ? effect.getShape().getStyle() : localMask.getEyebrowArch(), localMask.getEyebrowSpacing(), localMask.getEyebrowOffsetX(), localMask.getEyebrowOffsetY(), localMask.isEyebrowMirrored(), localMask.isEyebrowVisible());

            return localEyebrowItem;
        }
        // Non-live brows store a mode: the original-brow mode id, or otherwise the effect's shape
        // style.
        localEyebrowItem = new EyebrowItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), colors, PanelDataCenter.isOriginalEyebrow(eyebrowStrength, effect.getPatternId()) ? (float)YMKPrimitiveData.EyebrowMode.ORIGINAL.getIntensity() : BeautyRegistry.colorArgb(colors.get(0)), PanelDataCenter.isOriginalEyebrow(eyebrowStrength, effect.getPatternId()) ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getModeId() : effect.getShape().getStyle());

        return localEyebrowItem;
    }

    /**
     * The SKU is looked up by pattern, not palette. Strength is the first color's intensity, or
     * 40.0F without colors; size strength comes from the effect.
     */
    private static EyeColorItem createEyeColorItem(YMKPrimitiveData.Effect effect)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        return new EyeColorItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), colors, colors != null && !colors.isEmpty() ? colors.get(0).getIntensity() : 40.0F, effect.getSizeStrength());
    }

    /**
     * Strength is inverted from the first color: intensity 30 gives 70, and no colors gives 50.0F.
     * A previous wig with the same pattern keeps its wig id, otherwise a new id is made under
     * Stylist.CACHE_FOLDER with a random UUID. Its model is copied whenever its pattern id is
     * non-empty, even for another pattern, and its default-selected and enabled flags carry over.
     */
    private static WigItem createWigItem(YMKPrimitiveData.Effect effect, WigItem paramWigItem)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        return new WigItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), colors, colors != null && !colors.isEmpty() ? 100 - colors.get(0).getIntensity() : 50.0F, (paramWigItem != null) && (paramWigItem.getPatternId().equals(effect.getPatternId())) ? paramWigItem.getWigId() : Stylist.CACHE_FOLDER + "/" + UUID.randomUUID(), (paramWigItem != null) && (!TextUtils.isEmpty(paramWigItem.getPatternId())) ? AccessoryModel.copyOf(paramWigItem.getItem()) : null, (paramWigItem != null) && (paramWigItem.isDefaultSelected()), (paramWigItem != null) && (paramWigItem.isEnabledFlag()));
    }

    /**
     * Strength is the first color's intensity, and the item always uses the default SKU.
     */
    private static DoubleEyelidItem createDoubleEyelidItem(YMKPrimitiveData.Effect effect)
    {
        YMKPrimitiveData.ColorData localColorData = getColorAt(effect, 0);
        return new DoubleEyelidItem(effect.getPatternId(), localColorData.getIntensity(), localColorData);
    }

    /**
     * SKU by pattern, no model yet, and visibility asked of the Stylist for this pattern; the
     * effect's accessory index then picks the mask.
     */
    private static EyewearItem createEyewearItem(YMKPrimitiveData.Effect effect)
    {
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        EyewearItem localEyewearItem = new EyewearItem(localSkuMetadata, effect.getPatternId(), null, Stylist.getInstance().isAccessoryVisible(effect.getPatternId()));

        applyAccessoryIndex(localEyewearItem, effect.getAccessoryIndex());
        return localEyewearItem;
    }

    /**
     * Built like eyewear but always starts not visible; the necklace and hat builders below do the
     * same.
     */
    private static HairBandItem createHairBandItem(YMKPrimitiveData.Effect effect)
    {
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        HairBandItem localHairBandItem = new HairBandItem(localSkuMetadata, effect.getPatternId(), null, false);

        applyAccessoryIndex(localHairBandItem, effect.getAccessoryIndex());
        return localHairBandItem;
    }

    private static NecklaceItem createNecklaceItem(YMKPrimitiveData.Effect effect)
    {
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        NecklaceItem localNecklaceItem = new NecklaceItem(localSkuMetadata, effect.getPatternId(), null, false);

        applyAccessoryIndex(localNecklaceItem, effect.getAccessoryIndex());
        return localNecklaceItem;
    }

    /**
     * Starts with both ears on, then follows the effect position: BOTH keeps both, LEFT or RIGHT
     * keeps one, and any other position clears both.
     */
    private static EarringsItem createEarringsItem(YMKPrimitiveData.Effect effect)
    {
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        EarringsItem localEarringsItem = new EarringsItem(localSkuMetadata, effect.getPatternId(), null, null, false, false, true, true);

        applyAccessoryIndex(localEarringsItem, effect.getAccessoryIndex());
        YMKPrimitiveData.Effect.Position localPosition = effect.getPosition();
        localEarringsItem.setLeftEar((localPosition == YMKPrimitiveData.Effect.Position.BOTH) || (localPosition == YMKPrimitiveData.Effect.Position.LEFT));
        localEarringsItem.setRightEar((localPosition == YMKPrimitiveData.Effect.Position.BOTH) || (localPosition == YMKPrimitiveData.Effect.Position.RIGHT));
        return localEarringsItem;
    }

    private static HatItem createHatItem(YMKPrimitiveData.Effect effect)
    {
        String skuGuid = SkuTemplateUtils.getSkuGuidByPattern(effect.getPatternId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        HatItem localHatItem = new HatItem(localSkuMetadata, effect.getPatternId(), null, false);

        applyAccessoryIndex(localHatItem, effect.getAccessoryIndex());
        return localHatItem;
    }

    /**
     * Builds the hair dye item from all its effects, using the first for pattern, style, shape and
     * template params. Per-color intensities and indexes are recorded from the first effect's
     * colors before any merge. With one effect its palette colors are merged in; with several, all
     * palettes are concatenated and merged against the first effect's colors.
     */
    private static ContourItem createContourItem(List<YMKPrimitiveData.Effect> effects)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effects.get(0));
        EffectTemplates.TemplateParams localTemplateParams = effects.get(0).getTemplateParams();
        String skuSetGuid = localTemplateParams.getSkuSetGuid();
        List<String> localPaletteIds = new ArrayList<>();
        List<Integer> intensities = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        for (YMKPrimitiveData.ColorData localColorData : colors)
        {
            intensities.add(Integer.valueOf(localColorData.getIntensity()));
            indexes.add(Integer.valueOf(localColorData.getIndex()));
        }
        if (effects.size() == 1)
        {
            String localPaletteId = effects.get(0).getPaletteId();
            List<YMKPrimitiveData.ColorData> localPaletteColors = new ArrayList<>();
            YMKPrimitiveData.ColorDescriptor localColorDescriptor = PanelDataCenter.getPalette(localPaletteId);
            if (YMKPrimitiveData.ColorDescriptor.NONE != localColorDescriptor) {
                localPaletteColors = PanelDataCenter.getColors(localColorDescriptor);
            }
            // Merging needs equal, non-empty lists. Example: a single effect color c against
            // palette [p] keeps c's values but takes p's hair dye mode, while a 3-color palette
            // against 2 effect colors leaves the colors as they are.
            if ((!CollectionUtils.isEmpty(colors)) && (!CollectionUtils.isEmpty(localPaletteColors)) && (colors.size() == localPaletteColors.size()))
            {
                if (colors.size() == 1)
                {
                    YMKPrimitiveData.ColorData localColorData = ColorMerger.withHairDyeMode(colors.get(0), localPaletteColors.get(0).getHairDyeMode());
                    colors.clear();
                    colors.add(localColorData);
                } else {
                    colors = ColorMerger.mergeColors(localPaletteColors, colors);
                }
            }
            localPaletteIds.add(localPaletteId);
        } else {
            // Palettes are concatenated in effect order. Example: two effects with 2-color
            // palettes give 4 palette colors, so the merge changes anything only if the first
            // effect has exactly 4 colors.
            List<YMKPrimitiveData.ColorData> localAllColors = new ArrayList<>();
            for (int i = 0; i < effects.size(); i++)
            {
                String localPaletteId = effects.get(i).getPaletteId();
                List<YMKPrimitiveData.ColorData> localPaletteColors = new ArrayList<>();
                YMKPrimitiveData.ColorDescriptor localColorDescriptor = PanelDataCenter.getPalette(localPaletteId);
                if (YMKPrimitiveData.ColorDescriptor.NONE != localColorDescriptor) {
                    localPaletteColors = PanelDataCenter.getColors(localColorDescriptor);
                }
                if (!CollectionUtils.isEmpty(localPaletteColors)) {
                    localAllColors.addAll(localPaletteColors);
                }
                localPaletteIds.add(localPaletteId);
            }
            colors = ColorMerger.mergeColors(localAllColors, colors);
        }
        SkuMetadata localSkuMetadata;
        String localPaletteId;
        // An SKU set GUID in the template params takes precedence; blockingGet waits on the
        // calling thread until the lookup finishes.
        if (!TextUtils.isEmpty(skuSetGuid))
        {
            Optional<SkuSet> localOptional = (Optional)PanelDataCenter.SkuSetResolver.findSkuSet(skuSetGuid).blockingGet();
            if (localOptional.isPresent())
            {
                localSkuMetadata = SkuSetUnit.buildMetadata(localOptional.get());
                localPaletteId = effects.get(0).getPaletteId();
            }
            else
            {
                // For an SKU set that is not found, the default SKU is used and the palette id is
                // resolved from the effects rather than taken from the first.
                localSkuMetadata = SkuManager2.DEFAULT_SKU;
                localPaletteId = PanelDataCenter.SkuSetResolver.findPaletteId(effects).blockingGet();
            }
        }
        else
        {
            String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effects.get(0).getPaletteId());
            localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
            localPaletteId = effects.get(0).getPaletteId();
        }
        // Strength is the first merged color's intensity; the extra id records the SKU set GUID,
        // which ContourItem's isValid and isDownloaded consult.
        MakeupItem localMakeupItem = new MakeupItem(localSkuMetadata, effects.get(0).getPatternId(), localPaletteId, effects.get(0).getStyleId(), colors, colors.get(0).getIntensity());
        localMakeupItem.setExtraId(skuSetGuid);
        // Built with the legacy constructor, passing the shape style as its legacy value;
        // intensity and softness then come from the template params.
        ContourItem localContourItem = new ContourItem(localMakeupItem, (float) effects.get(0).getShape().getStyle());
        localContourItem.setIntensity(localTemplateParams.getIntensity());
        localContourItem.setSoftness(localTemplateParams.getSoftness());
        // Names hold every effect's palette id, which isDownloaded checks one by one when an SKU
        // set is present.
        if (!CollectionUtils.isEmpty(localPaletteIds)) {
            localContourItem.setNames(localPaletteIds);
        }
        if (!CollectionUtils.isEmpty(intensities)) {
            localContourItem.setValues(intensities);
        }
        if (!CollectionUtils.isEmpty(indexes)) {
            localContourItem.setIndexes(indexes);
        }
        return localContourItem;
    }

    /**
     * One entry per effect, in order: its pattern id with its first color, or with null when the
     * effect has no colors.
     */
    private static FaceArtItem createFaceArtItem(Iterable<YMKPrimitiveData.Effect> effects)
    {
        FaceArtItem localFaceArtItem = new FaceArtItem();
        Iterator<YMKPrimitiveData.Effect> iterator = effects.iterator();
        while (iterator.hasNext())
        {
            YMKPrimitiveData.Effect effect = iterator.next();
            List<YMKPrimitiveData.ColorData> colors = effect.getColors();
            YMKPrimitiveData.ColorData localColorData = !colors.isEmpty() ? colors.get(0) : null;
            localFaceArtItem.addEntry(effect.getPatternId(), localColorData);
        }
        return localFaceArtItem;
    }

    /**
     * index picks which of the effect's colors this item uses and doubles as the default mask
     * and color index. When the effect names a color index inside the palette, the item gets the
     * whole palette with that slot replaced by the chosen color (color 0 if index is past the
     * end). With no color index it gets the effect's own colors. Strength is the chosen color's
     * intensity; intensity is the effect's.
     */
    private static HighlightItem createHighlightItem(YMKPrimitiveData.Effect effect, int index)
    {
        List<YMKPrimitiveData.ColorData> colors = getColorsOrDefault(effect);
        List<YMKPrimitiveData.ColorData> paletteColors = new ArrayList<>(PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(PanelDataCenter.getPalette(effect.getPaletteId())));

        String skuGuid = SkuTemplateUtils.getSkuGuidByPalette(effect.getPaletteId());
        SkuMetadata localSkuMetadata = SkuManager.getInstance().getMetadata(skuGuid, SkuUnit2.getSkusFor(skuGuid));
        if ((effect.getColorIndex() != -1.0F) && (effect.getColorIndex() < paletteColors.size())) {
            paletteColors.set(effect.getColorIndex(), colors.get(index < colors.size() ? index : 0));
        }
        return new HighlightItem(localSkuMetadata, effect.getPatternId(), effect.getPaletteId(), effect.getColorIndex() != -1.0F ? paletteColors : colors, getColorAt(effect, index).getIntensity(), effect.getIntensity(), effect.getMaskIndex() != -1.0F ? effect.getMaskIndex() : index, effect.getColorIndex() != -1.0F ? effect.getColorIndex() : index);
    }

    /**
     * An index outside the pattern's mask list, or negative, leaves the mask as it was, which is
     * null for a newly built item.
     */
    private static void applyAccessoryIndex(AccessoryItem paramAccessoryItem, int index)
    {
        List<YMKPrimitiveData.Mask> localColoredMaskList = PanelDataCenter.getMasks(paramAccessoryItem.getPatternId());
        if ((index >= 0) && (index < localColoredMaskList.size())) {
            paramAccessoryItem.setMask(localColoredMaskList.get(index));
        }
    }

    /**
     * A null effect, or a color count of zero or below, gives a new one-element list holding
     * ColorData(0), logged with the current stack at verbose level; otherwise the method returns
     * whatever effect.getColors() returns.
     */
    private static List<YMKPrimitiveData.ColorData> getColorsOrDefault(YMKPrimitiveData.Effect effect)
    {
        if ((effect == null) || (effect.getColorCount() <= 0))
        {
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            colors.add(new YMKPrimitiveData.ColorData(0));

            Log.v("getEffectMakeupColor", "Create a default color.\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            return colors;
        }
        return effect.getColors();
    }

    /**
     * Returns the color at index when the effect, its list and the index are all usable; any other
     * case yields a new ColorData(0) and a verbose log, so callers never get null.
     */
    private static YMKPrimitiveData.ColorData getColorAt(YMKPrimitiveData.Effect effect, int index)
    {
        List<YMKPrimitiveData.ColorData> colors;
        YMKPrimitiveData.ColorData localColorData;
        if ((effect != null) && ((colors = effect.getColors()) != null) && (index >= 0) && (index < colors.size())) {
            localColorData = colors.get(index);
        } else {
            localColorData = null;
        }
        if (localColorData == null)
        {
            localColorData = new YMKPrimitiveData.ColorData(0);

            Log.v("getEffectMakeupColor", "Create a default color.\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
        }
        return localColorData;
    }

    public boolean isHighlightEnabled()
    {
        return this.highlightEnabled;
    }

    public void setHighlightEnabled(boolean highlightEnabled)
    {
        this.highlightEnabled = highlightEnabled;
    }

    public boolean isTemplateOnly()
    {
        return this.templateOnly;
    }

    public void setTemplateOnly(boolean templateOnly)
    {
        this.templateOnly = templateOnly;
    }

    public void setFeatureTag(String featureTag)
    {
        this.featureTag = featureTag;
    }

    public String getFeatureTag()
    {
        return this.featureTag;
    }

    /**
     * Attaches each palette color's hair dye mode to the matching effect color; only
     * createContourItem uses it.
     */
    private static class ColorMerger
    {
        static List<YMKPrimitiveData.ColorData> mergeColors(List<YMKPrimitiveData.ColorData> paletteColors, List<YMKPrimitiveData.ColorData> effectColors)
        {
            // The guard returns the effect list object itself, not a copy; past it, a new list is
            // always returned.
            if ((CollectionUtils.isEmpty(paletteColors)) || (CollectionUtils.isEmpty(effectColors)) || (paletteColors.size() != effectColors.size())) {
                return effectColors;
            }
            List paletteCodes = Lists.transform(paletteColors, YMKPrimitiveData.ColorData::getColorCode);
            List effectCodes = Lists.transform(effectColors, YMKPrimitiveData.ColorData::getColorCode);
            // A match needs every effect code among the palette codes (case-sensitive) and equal
            // first codes ignoring case. Example: palette [A,B] with effect [B,A] fails on the
            // first code, so a plain copy of the effect colors comes back.
            boolean codesMatch = paletteCodes.containsAll(effectCodes);
            codesMatch = (codesMatch) && (((String)paletteCodes.get(0)).equalsIgnoreCase((String)effectCodes.get(0)));
            List<YMKPrimitiveData.ColorData> merged = new ArrayList<>();
            if (codesMatch) {
                for (int i = 0; i < effectColors.size(); i++)
                {
                    // Pairs by position, not by code. Example: palette [A,B,C] with effect [A,C,B]
                    // matches, and effect color C takes the mode of palette color B.
                    merged.add(withHairDyeMode(effectColors.get(i), paletteColors.get(i).getHairDyeMode()));
                }
            } else {
                merged.addAll(effectColors);
            }
            return merged;
        }

        /**
         * Rebuilds the color with every field copied and the mode name replaced: "salon" for
         * HAIR_DYE_SALON_MODE, empty for any other mode or null.
         */
        static YMKPrimitiveData.ColorData withHairDyeMode(YMKPrimitiveData.ColorData color, UIHairDyeMode paramUIHairDyeMode)
        {
            String modeName = hairDyeModeName(paramUIHairDyeMode);
            return new YMKPrimitiveData.ColorData(color.getColor(), color.getIntensity(), color.getRadius(), color.getShimmerColor(), color.getShimmerIntensity(), color.getGloss(), color.getTransparency(), color.getShimmerDensity(), color.getIndex(), modeName);
        }

        static String hairDyeModeName(UIHairDyeMode paramUIHairDyeMode)
        {
            return UIHairDyeMode.HAIR_DYE_SALON_MODE == paramUIHairDyeMode ? "salon" : "";
        }
    }

    /**
     * Adds an int id and lip params to a base item; the copy constructor shares the params object,
     * whose fields are final.
     */
    public static final class LipColorItem
            extends MakeupItem
    {
        private int id;
        private LipColorParams params;

        public LipColorItem(SkuMetadata skuMetadata, String patternId, String paletteId, String styleId, Iterable<YMKPrimitiveData.ColorData> colors, float strength, int id, LipColorParams params)
        {
            super(skuMetadata, patternId, paletteId, styleId, colors, strength);

            this.id = id;
            this.params = params;
        }

        public LipColorItem(LipColorItem source)
        {
            super(source);
            this.id = source.id;
            this.params = source.params;
        }

        public int getId()
        {
            return this.id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public LipColorParams getParams()
        {
            return this.params;
        }

        public void setParams(LipColorParams params)
        {
            this.params = params;
        }

        /**
         * Params must be set. The packed color is split into red, green and blue through
         * ColorData, then written out by buildMakeupParams.
         */
        public PatternRecord.MakeupParams toMakeupParams()
        {
            LipColorParams localLipColorParams = getParams();
            YMKPrimitiveData.ColorData localColorData = new YMKPrimitiveData.ColorData(localLipColorParams.getColor());
            return buildMakeupParams(getId(), localLipColorParams.getOpacity(), localLipColorParams.getShimmer(), localLipColorParams.getGloss(), localColorData.getRed(), localColorData.getGreen(), localColorData.getBlue());
        }

        /**
         * Builds a record with the id, a hex color, opacity, gloss and shimmer as strings and
         * every later slot empty. Example: red 255, green 0, blue 5 gives "FF0005"; a component
         * above 255 would widen the hex string.
         */
        public static PatternRecord.MakeupParams buildMakeupParams(int id, int opacity, int shimmer, int gloss, int red, int green, int blue)
        {
            return new PatternRecord.MakeupParams(
                    String.valueOf(id),
                    String.format("%02X%02X%02X", new Object[] { Integer.valueOf(red), Integer.valueOf(green), Integer.valueOf(blue) }),
                    String.valueOf(opacity),
                    String.valueOf(gloss),
                    String.valueOf(shimmer),
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "", "");
        }
    }

    /**
     * An immutable value of four ints; toProfile hands them to the native LipColorProfile in the
     * same order.
     */
    public static final class LipColorParams
    {
        private final int color;
        private final int opacity;
        private final int gloss;
        private final int shimmer;

        public LipColorParams(int color, int opacity, int gloss, int shimmer)
        {
            this.color = color;
            this.opacity = opacity;
            this.gloss = gloss;
            this.shimmer = shimmer;
        }

        public int getColor()
        {
            return this.color;
        }

        public int getOpacity()
        {
            return this.opacity;
        }

        public int getGloss()
        {
            return this.gloss;
        }

        public int getShimmer()
        {
            return this.shimmer;
        }

        public LipColorProfile toProfile()
        {
            return new LipColorProfile(this.color, this.opacity, this.gloss, this.shimmer);
        }
    }

    /**
     * A contour item with an intensity and the mask and color indexes chosen from the pattern; the
     * mask pattern id is what getMaskPosition resolves.
     */
    public static final class HighlightItem
            extends MakeupState.MakeupItem
    {
        private int maskIndex = -1;
        private int colorIndex = -1;
        private int intensity;
        private String maskPatternId;

        /**
         * Defaults: intensity 50, both indexes -1 and no mask pattern, so getMaskPosition returns
         * null.
         */
        public HighlightItem()
        {
            this.intensity = 50;
        }

        public HighlightItem(SkuMetadata skuMetadata, String patternId, String paletteId, List<YMKPrimitiveData.ColorData> colors, float strength, int intensity, int maskIndex, int colorIndex)
        {
            super(skuMetadata, patternId, paletteId, "", colors, strength);

            this.intensity = intensity;
            this.maskIndex = maskIndex;
            this.colorIndex = colorIndex;
            this.maskPatternId = patternId;
        }

        /**
         * The mask pattern comes from the source's pattern id.
         */
        HighlightItem(HighlightItem source)
        {
            super(source);
            this.intensity = source.intensity;
            this.maskPatternId = source.getPatternId();
            this.maskIndex = source.getMaskIndex();
            this.colorIndex = source.getColorIndex();
        }

        public int getIntensity()
        {
            return this.intensity;
        }

        public int getMaskIndex()
        {
            return this.maskIndex;
        }

        public int getColorIndex()
        {
            return this.colorIndex;
        }

        /**
         * Base equality plus equal intensity; mask and color indexes are not compared.
         */
        public boolean isSameHighlight(HighlightItem other)
        {
            return (super.isSame(other)) && (getIntensity() == other.getIntensity());
        }

        /**
         * Null when there is no mask pattern, its mask list is empty, or maskIndex lies outside
         * it. Example: maskIndex 2 against two masks gives null, which applyPrimitive logs and
         * skips.
         */
        public YMKPrimitiveData.Mask.Position getMaskPosition()
        {
            if (TextUtils.isEmpty(this.maskPatternId))
            {
                return null;
            }
            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(this.maskPatternId);
            YMKPrimitiveData.Mask.Position localPosition = null;
            if (!CollectionUtils.isEmpty(masks))
            {
                if ((this.maskIndex > -1) && (this.maskIndex < masks.size())) {
                    localPosition = masks.get(this.maskIndex).getPosition();
                }
            }
            return localPosition;
        }
    }

    /**
     * An ordered list of pattern ids with one color per id; adding an id twice lists it twice but
     * keeps only the later color.
     */
    public static class FaceArtItem
            extends MakeupState.MakeupItem
    {
        private List<String> ids = new ArrayList<>();
        private Map<String, YMKPrimitiveData.ColorData> colorById = new HashMap<>();

        public FaceArtItem() {}

        /**
         * The copy gets a new id list and map, but the ColorData objects in the map are shared
         * with the source.
         */
        public FaceArtItem(FaceArtItem source)
        {
            this();
            if (source != null)
            {
                this.ids.addAll(source.ids);
                this.colorById.putAll(source.colorById);
            }
        }

        public void clearAll()
        {
            this.ids.clear();
            this.colorById.clear();
        }

        /**
         * Replaces all entries; each id is added through addId, with no color given.
         */
        public void setIds(List<String> ids)
        {
            clearAll();
            for (String guid : ids) {
                addId(guid);
            }
        }

        public void addId(String guid)
        {
            addEntry(guid, null);
        }

        public void addEntry(String id, YMKPrimitiveData.ColorData color)
        {
            this.ids.add(id);
            this.colorById.put(id, new YMKPrimitiveData.ColorData(color));
        }

        /**
         * Returns a copy, so changes to it do not affect the item.
         */
        public List<String> getIds()
        {
            return new ArrayList<>(this.ids);
        }

        public YMKPrimitiveData.ColorData getColorById(String id)
        {
            return this.colorById.get(id);
        }

        /**
         * Requires isValid and every id's pattern to be available.
         */
        @Override
        public boolean isDownloaded()
        {
            if (!isValid()) {
                return false;
            }
            for (String str : this.ids)
            {
                if (!PanelDataCenter.isPatternAvailable(str)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isValid()
        {
            if (this.ids.isEmpty()) {
                return false;
            }
            for (String str : this.ids)
            {
                if (TextUtils.isEmpty(str)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True if any id's pattern supports live.
         */
        @Override
        public boolean isLiveSupported()
        {
            if (!isValid()) {
                return false;
            }
            for (String str : this.ids)
            {
                YMKPrimitiveData.PatternData localPatternData = PanelDataCenter.getPattern(str);
                if ((localPatternData != null) && (localPatternData.getSupportFlags().supportsLive())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True only when every pattern is known and none supports live; one live pattern makes the
         * whole item not photo-supported.
         */
        @Override
        public boolean isPhotoSupported()
        {
            if (!isValid()) {
                return false;
            }
            for (String str : this.ids)
            {
                YMKPrimitiveData.PatternData localPatternData = PanelDataCenter.getPattern(str);
                if ((localPatternData == null) || (localPatternData.getSupportFlags().supportsLive())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A hair dye item: base colors and ids plus names (palette ids or payload names), per-entry
     * values and indexes, and hair dye lists that callers edit in place.
     */
    public static class ContourItem
            extends MakeupState.MakeupItem
    {
        private float intensity;
        private float softness;
        private boolean enabledFlag;
        @Deprecated
        private float legacyValue = -1.0F;
        private final List<String> names = new ArrayList<>();
        private final List<Integer> indexes = new ArrayList<>();
        private final List<Integer> values = new ArrayList<>();
        /** Hair dye: per-color intensities and shine intensities, parallel to the colors; edited in place. */
        private final List<Integer> colorIntensities = new ArrayList<>();
        private final List<Integer> shineIntensities = new ArrayList<>();
        /** Hair dye: the colors as picked (with shine), or null when none were set. */
        private List<YMKPrimitiveData.MakeupColor> makeupColors;
        private float coverageRatio;
        private boolean colorReversed;

        /**
         * Stores only the base item and a legacy value; the lists stay empty until set.
         */
        @Deprecated
        public ContourItem(MakeupState.MakeupItem item, float legacyValue)
        {
            super(item);
            this.legacyValue = legacyValue;
        }

        /**
         * A null payload leaves the lists empty and the flags at defaults; otherwise names, values
         * and indexes are taken entry by entry in payload order, and the payload strength becomes
         * the intensity.
         */
        public ContourItem(MakeupState.MakeupItem item, ColorPayload paramColorPayload)
        {
            super(item);
            if (paramColorPayload != null)
            {
                List<ColorPayload.ColorEntry> entries = paramColorPayload.getColors();
                List<String> names = new ArrayList<>();
                List<Integer> localValues = new ArrayList<>();
                List<Integer> indexes = new ArrayList<>();
                for (ColorPayload.ColorEntry localColorEntry : entries)
                {
                    names.add(localColorEntry.getName());
                    localValues.add(Integer.valueOf(localColorEntry.getValue()));
                    indexes.add(Integer.valueOf(localColorEntry.getIndex()));
                }
                setNames(names);
                setIndexes(indexes);
                setValues(localValues);
                setSoftness(paramColorPayload.getSoftness());
                setIntensity(paramColorPayload.getStrength());
                setEnabledFlag(paramColorPayload.isEnabled());
            }
        }

        /**
         * A null source leaves the new item empty. Names, indexes, values and the hair dye
         * intensity lists are copied, while makeupColors is shared with the source.
         */
        public ContourItem(ContourItem source)
        {
            super(source);
            if (source == null) {
                return;
            }
            this.legacyValue = source.getLegacyValue();
            setNames(source.getNames());
            setIndexes(source.getIndexes());
            setValues(source.getValues());
            setIntensity(source.getIntensity());
            setSoftness(source.getSoftness());
            setEnabledFlag(source.isEnabledFlag());
            this.colorIntensities.addAll(source.colorIntensities);
            this.shineIntensities.addAll(source.shineIntensities);
            this.makeupColors = source.makeupColors;
            this.coverageRatio = source.coverageRatio;
            this.colorReversed = source.colorReversed;
        }

        public float getLegacyValue()
        {
            return this.legacyValue;
        }

        /**
         * A read-only view, while getIndexes and getValues return the live lists.
         */
        public List<String> getNames()
        {
            return Collections.unmodifiableList(this.names);
        }

        /**
         * Copies the entries in; the argument must not be null.
         */
        public final void setNames(List<String> names)
        {
            this.names.clear();
            this.names.addAll(names);
        }

        public float getIntensity()
        {
            return this.intensity;
        }

        public final void setIntensity(float intensity)
        {
            this.intensity = intensity;
        }

        public float getSoftness()
        {
            return this.softness;
        }

        public final void setSoftness(float softness)
        {
            this.softness = softness;
        }

        public final void setEnabledFlag(boolean enabledFlag)
        {
            this.enabledFlag = enabledFlag;
        }

        public final boolean isEnabledFlag()
        {
            return this.enabledFlag;
        }

        public List<Integer> getIndexes()
        {
            return this.indexes;
        }

        public final void setIndexes(List<Integer> indexes)
        {
            this.indexes.clear();
            this.indexes.addAll(indexes);
        }

        public List<Integer> getValues()
        {
            return this.values;
        }

        public final void setValues(List<Integer> values)
        {
            this.values.clear();
            this.values.addAll(values);
        }

        /** The live list: changes to it change the item. */
        public List<Integer> getColorIntensities()
        {
            return this.colorIntensities;
        }

        public void setColorIntensities(ImmutableList<Integer> colorIntensities)
        {
            this.colorIntensities.clear();
            this.colorIntensities.addAll(colorIntensities);
        }

        /** The live list: changes to it change the item. */
        public List<Integer> getShineIntensities()
        {
            return this.shineIntensities;
        }

        public void setShineIntensities(ImmutableList<Integer> shineIntensities)
        {
            this.shineIntensities.clear();
            this.shineIntensities.addAll(shineIntensities);
        }

        public List<YMKPrimitiveData.MakeupColor> getMakeupColors()
        {
            return this.makeupColors;
        }

        /** Also the item's colors. */
        public void setMakeupColors(List<YMKPrimitiveData.MakeupColor> makeupColors)
        {
            // Keeps the caller's list and rebuilds the base colors from it; the argument must not
            // be null.
            this.makeupColors = makeupColors;
            List<YMKPrimitiveData.ColorData> colorList = new ArrayList<>();
            for (YMKPrimitiveData.MakeupColor color : makeupColors)
            {
                colorList.add(new YMKPrimitiveData.ColorData(color));
            }
            setColors(colorList);
        }

        public float getCoverageRatio()
        {
            return this.coverageRatio;
        }

        public void setCoverageRatio(float coverageRatio)
        {
            this.coverageRatio = coverageRatio;
        }

        /** The colors are listed in reverse order. */
        public boolean isColorReversed()
        {
            return this.colorReversed;
        }

        public void setColorReversed(boolean colorReversed)
        {
            this.colorReversed = colorReversed;
        }

        /**
         * With an SKU set (extra id) and names, every named palette must be available; otherwise
         * only the base palette is checked. Example: an extra id with names [p1,p2] where p2 is
         * missing gives false.
         */
        @Override
        public boolean isDownloaded()
        {
            boolean empty = TextUtils.isEmpty(getExtraId());
            if ((!empty) && (!CollectionUtils.isEmpty(this.names)))
            {
                boolean allAvailable = true;
                for (String name : this.names)
                {
                    if (!PanelDataCenter.isPaletteAvailable(name))
                    {
                        allAvailable = false;
                        break;
                    }
                }
                return (isValid()) && (allAvailable);
            }
            return (isValid()) && (PanelDataCenter.isPaletteAvailable(getPaletteId()));
        }

        /**
         * Either a palette id or an extra id is enough.
         */
        @Override
        public boolean isValid()
        {
            return (!TextUtils.isEmpty(getPaletteId())) || (!TextUtils.isEmpty(getExtraId()));
        }
    }

    /**
     * Foundation always uses the default pattern; its validity and download state depend on the
     * palette alone, and its intensity mode defaults to NORMAL.
     */
    public static class FoundationItem
            extends MakeupState.MakeupItem
    {
        private YMKPrimitiveData.FoundationIntensityMode intensityMode = YMKPrimitiveData.FoundationIntensityMode.NORMAL;

        public FoundationItem(SkuMetadata skuMetadata)
        {
            super(skuMetadata);
        }

        /** A foundation of the SKU of the GUID (SkuManager.NO_SKU: of no SKU). */
        public FoundationItem(String skuGuid)
        {
            super(new SkuMetadata(skuGuid));
        }

        public String getSkuGuid()
        {
            return getSkuMetadata().getSkuGuid();
        }

        /**
         * The pattern is forced to the default pattern id and the style id is null.
         */
        public FoundationItem(SkuMetadata skuMetadata, String paletteId, Iterable<YMKPrimitiveData.ColorData> colors, float strength, YMKPrimitiveData.FoundationIntensityMode paramFoundationIntensityMode)
        {
            super(skuMetadata, YMKPrimitiveData.PatternData.DEFAULT.getPatternId(), paletteId, null, colors, strength);
            this.intensityMode = paramFoundationIntensityMode;
        }

        public FoundationItem(FoundationItem source)
        {
            super(source);
            this.intensityMode = source.intensityMode;
        }

        @Override
        public boolean isDownloaded()
        {
            return (isValid()) && (PanelDataCenter.isPaletteAvailable(getPaletteId()));
        }

        @Override
        public boolean isValid()
        {
            return !TextUtils.isEmpty(getPaletteId());
        }

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode()
        {
            return this.intensityMode;
        }

        public void setIntensityMode(YMKPrimitiveData.FoundationIntensityMode intensityMode)
        {
            this.intensityMode = intensityMode;
        }
    }

    /**
     * An item whose live and photo support come from its pattern's support flags; an empty pattern
     * id supports neither.
     */
    public static class StyleItem
            extends MakeupState.MakeupItem
    {
        StyleItem(SkuMetadata skuMetadata, String patternId, YMKPrimitiveData.ColorData color, float strength)
        {
            super(skuMetadata, patternId, color, strength);
        }

        StyleItem(SkuMetadata skuMetadata, String patternId, String paletteId, String styleId, Iterable<YMKPrimitiveData.ColorData> colors, float strength)
        {
            super(skuMetadata, patternId, paletteId, styleId, colors, strength);
        }

        @Override
        public boolean isLiveSupported()
        {
            if (TextUtils.isEmpty(getPatternId())) {
                return false;
            }
            YMKPrimitiveData.PatternData localPatternData = PanelDataCenter.getPattern(getPatternId());
            return (localPatternData != null) && (localPatternData.getSupportFlags().supportsLive());
        }

        @Override
        public boolean isPhotoSupported()
        {
            if (TextUtils.isEmpty(getPatternId())) {
                return false;
            }
            YMKPrimitiveData.PatternData localPatternData = PanelDataCenter.getPattern(getPatternId());
            return (localPatternData != null) && (localPatternData.getSupportFlags().supportsPhoto());
        }
    }

    /**
     * The base item: SKU metadata fixed at construction, pattern, palette, style and extra ids, a
     * strength (-1.0F when unset) and its own list of colors, each copied on the way in.
     */
    public static class MakeupItem
    {
        private final List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
        private float strength = -1.0F;
        private final SkuMetadata metadata;
        private String patternId;
        private String paletteId;
        private String styleId;
        private String extraId;
        /** The SKU set the item was picked from (hair dye sets), or null. */
        private String skuSetGuid;

        public MakeupItem()
        {
            this.metadata = SkuManager2.DEFAULT_SKU;
        }

        public MakeupItem(SkuMetadata skuMetadata)
        {
            this.metadata = skuMetadata;
        }

        /**
         * A null source gives null metadata and ids, strength -1.0F and no colors; colors are
         * copied one by one, so the two lists are independent.
         */
        public MakeupItem(MakeupItem source)
        {
            this.metadata = (source == null ? null : source.getSkuMetadata());
            this.patternId = (source == null ? null : source.getPatternId());
            this.paletteId = (source == null ? null : source.getPaletteId());
            this.styleId = (source == null ? null : source.getStyleId());
            this.strength = (source != null ? source.getStrength() : -1.0F);
            this.extraId = (source != null ? source.getExtraId() : null);
            this.skuSetGuid = (source != null ? source.getSkuSetGuid() : null);
            if (source != null) {
                for (YMKPrimitiveData.ColorData localColorData : source.colors)
                {
                    this.colors.add(new YMKPrimitiveData.ColorData(localColorData));
                }
            }
        }

        public MakeupItem(SkuMetadata skuMetadata, String patternId, YMKPrimitiveData.ColorData color, float strength)
        {
            this(skuMetadata);
            this.patternId = patternId;
            this.strength = strength;
            if (color != null) {
                this.colors.add(new YMKPrimitiveData.ColorData(color));
            }
        }

        public MakeupItem(SkuMetadata skuMetadata, String patternId, String paletteId, String styleId, Iterable<YMKPrimitiveData.ColorData> iterable, float strength)
        {
            this(skuMetadata);
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.styleId = styleId;
            this.strength = strength;
            for (YMKPrimitiveData.ColorData color : iterable)
            {
                this.colors.add(new YMKPrimitiveData.ColorData(color));
            }
        }

        public MakeupItem(SkuMetadata skuMetadata, String patternId, String paletteId, String extraId, String styleId, Iterable<YMKPrimitiveData.ColorData> iterable, float strength)
        {
            this(skuMetadata);
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.styleId = styleId;
            this.strength = strength;
            this.extraId = extraId;
            for (YMKPrimitiveData.ColorData color : iterable)
            {
                this.colors.add(new YMKPrimitiveData.ColorData(color));
            }
        }

        /** An item of the SKU the SkuInfo stands for (ORIGINAL: no SKU). */
        public MakeupItem(SkuInfo skuInfo, String patternId, String paletteId, String styleId, Iterable<YMKPrimitiveData.ColorData> iterable, float strength)
        {
            this(skuInfo.getMetadata(), patternId, paletteId, styleId, iterable, strength);
        }

        /** The item's SKU: ORIGINAL for none, SKU for the app's own, else the SKU as the cache keys it. */
        public SkuInfo getSkuInfo()
        {
            // The checks compare by reference, so an equal but distinct metadata object falls
            // through to withCurrentKey.
            if (metadata == null || metadata == SkuInfo.ORIGINAL.getMetadata()) {
                return SkuInfo.ORIGINAL;
            }
            if (metadata == SkuInfo.SKU.getMetadata()) {
                return SkuInfo.SKU;
            }
            return SkuManager2.withCurrentKey(metadata, "");
        }

        /** The SKU's GUID; "" without SKU. */
        public String getSkuGuid()
        {
            return metadata != null ? metadata.getSkuGuid() : "";
        }

        /** The SKU item the look names: its palette. */
        public String getItemGuid()
        {
            return paletteId;
        }

        /**
         * Stores the int as the strength.
         */
        public void setIntensity(int intensity)
        {
            setStrength(intensity);
        }

        public SkuMetadata getSkuMetadata()
        {
            return this.metadata;
        }

        /** The pattern the item is drawn with. */
        public YMKPrimitiveData.Pattern getPattern()
        {
            return PanelDataCenter.getPattern(this.patternId);
        }

        public void setPatternId(String patternId)
        {
            this.patternId = patternId;
        }

        public String getPatternId()
        {
            return this.patternId;
        }

        public void setPaletteId(String paletteId)
        {
            this.paletteId = paletteId;
        }

        public String getPaletteId()
        {
            return this.paletteId;
        }

        public void setStyleId(String styleId)
        {
            this.styleId = styleId;
        }

        public String getStyleId()
        {
            return this.styleId;
        }

        /**
         * Replaces all colors with a copy of the given one.
         */
        public void setColor(YMKPrimitiveData.ColorData color)
        {
            this.colors.clear();
            this.colors.add(new YMKPrimitiveData.ColorData(color));
        }

        public YMKPrimitiveData.ColorData getColor()
        {
            return !this.colors.isEmpty() ? this.colors.get(0) : null;
        }

        public void setColors(List<YMKPrimitiveData.ColorData> colorList)
        {
            this.colors.clear();
            for (YMKPrimitiveData.ColorData localColorData : colorList)
            {
                this.colors.add(new YMKPrimitiveData.ColorData(localColorData));
            }
        }

        /**
         * Returns the live list; callers that add or remove entries change the item.
         */
        public List<YMKPrimitiveData.ColorData> getColors()
        {
            return this.colors;
        }

        public void setStrength(float strength)
        {
            this.strength = strength;
        }

        public float getStrength()
        {
            return this.strength;
        }

        public String getExtraId()
        {
            return this.extraId;
        }

        public void setExtraId(String extraId)
        {
            this.extraId = extraId;
        }

        public String getSkuSetGuid()
        {
            return this.skuSetGuid;
        }

        public void setSkuSetGuid(String skuSetGuid)
        {
            this.skuSetGuid = skuSetGuid;
        }

        /**
         * Needs valid ids and both the pattern and the palette available.
         */
        public boolean isDownloaded()
        {
            return (isValid()) && (PanelDataCenter.isPatternAvailable(this.patternId)) && (PanelDataCenter.isPaletteAvailable(this.paletteId));
        }

        public boolean isValid()
        {
            return (!TextUtils.isEmpty(this.patternId)) && (!TextUtils.isEmpty(this.paletteId));
        }

        @Override
        public String toString()
        {
            String str = "Sku guid=" + (this.metadata == null ? "NULL metadata" : String.valueOf(this.metadata.getSkuGuid()));
            str = str + ", getStyleID=" + getStyleId();
            str = str + ", getPatternID=" + getPatternId();
            str = str + ", getPaletteID=" + getPaletteId();
            str = str + ", getStrength=" + String.valueOf(getStrength());
            str = str + ", getColors=" + getColors();
            return str;
        }

        /**
         * Ids and style compare ignoring case through String.valueOf, so two nulls count as equal;
         * strength must be exactly equal and colors must match pair by pair through isSameColor.
         */
        public boolean isSame(MakeupItem other)
        {
            return (isSameIds(other)) && (String.valueOf(getStyleId()).equalsIgnoreCase(String.valueOf(other.getStyleId()))) && (getStrength() == other.getStrength()) && (sameColors(other.getColors()));
        }

        /**
         * A null list or a size mismatch is false; otherwise every pair must match.
         */
        private boolean sameColors(List<YMKPrimitiveData.ColorData> otherColors)
        {
            if ((otherColors != null) && (getColors().size() == otherColors.size()))
            {
                boolean same = true;
                for (int i = 0; i < getColors().size(); i++) {
                    same &= getColors().get(i).isSameColor(otherColors.get(i));
                }
                return same;
            }
            return false;
        }

        /**
         * A null other is false; pattern and palette compare ignoring case.
         */
        public boolean isSameIds(MakeupItem other)
        {
            return (other != null) && (String.valueOf(getPatternId()).equalsIgnoreCase(String.valueOf(other.getPatternId()))) && (String.valueOf(getPaletteId()).equalsIgnoreCase(String.valueOf(other.getPaletteId())));
        }

        /**
         * True when the stored colors differ in count, value or gloss from the palette's current
         * colors. Example: a palette now holding 3 colors against an item with 2 gives true
         * without comparing any color.
         */
        public boolean paletteChanged()
        {
            YMKPrimitiveData.ColorDescriptor localColorDescriptor = PanelDataCenter.getPalette(getPaletteId());
            if (getColors().size() != localColorDescriptor.getColorCount()) {
                return true;
            }
            for (int i = 0; i < localColorDescriptor.getColorCount(); i++)
            {
                YMKPrimitiveData.ColorData paletteColor = PanelDataCenter.<YMKPrimitiveData.ColorData>getColors(localColorDescriptor).get(i);
                YMKPrimitiveData.ColorData color = getColors().get(i);
                if ((!paletteColor.equals(color)) || (paletteColor.getGloss() != color.getGloss())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Base defaults: photo yes, live no, not an accessory; StyleItem, AccessoryItem and others
         * override them.
         */
        public boolean isPhotoSupported()
        {
            return true;
        }

        public boolean isAccessory()
        {
            return false;
        }

        public boolean isLiveSupported()
        {
            return false;
        }
    }

    /**
     * A hat with a model copied at construction and a visibility flag; setItem stores a model as
     * given.
     */
    public static class HatItem
            extends MakeupState.AccessoryItem
    {
        private AccessoryModel item;
        private boolean visible;

        public HatItem(SkuMetadata skuMetadata, String patternId, AccessoryModel model, boolean visible)
        {
            super(YMKFeatures.EventFeature.Hat, skuMetadata, patternId, null);
            this.item = AccessoryModel.copyOf(model);
            this.visible = visible;
        }

        /**
         * Copies metadata, pattern and the mask reference from the source, plus a copy of its
         * model; the source must not be null.
         */
        public HatItem(HatItem source)
        {
            super(YMKFeatures.EventFeature.Hat, source.getSkuMetadata(), source.getPatternId(), source.getMask());
            this.item = AccessoryModel.copyOf(source.getItem());
            this.visible = source.isVisible();
        }

        public void setItem(AccessoryModel model)
        {
            this.item = model;
        }

        public AccessoryModel getItem()
        {
            return this.item;
        }

        public boolean isVisible()
        {
            return this.visible;
        }
    }

    /**
     * Earrings with left and right models, a mirror flag and flags for which ears wear them.
     */
    public static class EarringsItem
            extends MakeupState.AccessoryItem
    {
        private boolean leftEar = true;
        private boolean rightEar = true;
        private AccessoryModel leftItem;
        private AccessoryModel rightItem;
        private boolean mirrored;
        private boolean visible;

        public EarringsItem(SkuMetadata skuMetadata, String patternId, AccessoryModel leftModel, AccessoryModel rightModel, boolean mirrored, boolean visible, boolean leftEar, boolean rightEar)
        {
            super(YMKFeatures.EventFeature.Earrings, skuMetadata, patternId, null);
            this.leftItem = AccessoryModel.copyOf(leftModel);
            this.rightItem = AccessoryModel.copyOf(rightModel);
            this.mirrored = mirrored;
            this.visible = visible;
            this.leftEar = leftEar;
            this.rightEar = rightEar;
        }

        public EarringsItem(EarringsItem source)
        {
            super(YMKFeatures.EventFeature.Earrings, source.getSkuMetadata(), source.getPatternId(), source.getMask());
            this.leftItem = AccessoryModel.copyOf(source.getLeftItem());
            this.rightItem = AccessoryModel.copyOf(source.getRightItem());
            this.mirrored = source.isMirrored();
            this.visible = source.isVisible();
            this.leftEar = source.isLeftEar();
            this.rightEar = source.isRightEar();
        }

        /**
         * Both flags give BOTH, left alone gives LEFT, and every other case, neither included,
         * gives RIGHT.
         */
        @Override
        public YMKPrimitiveData.Effect.Position getPosition()
        {
            if ((this.leftEar) && (this.rightEar)) {
                return YMKPrimitiveData.Effect.Position.BOTH;
            }
            return this.leftEar ? YMKPrimitiveData.Effect.Position.LEFT : YMKPrimitiveData.Effect.Position.RIGHT;
        }

        public void setLeftItem(AccessoryModel model)
        {
            this.leftItem = model;
        }

        public void setRightItem(AccessoryModel model)
        {
            this.rightItem = model;
        }

        public AccessoryModel getLeftItem()
        {
            return this.leftItem;
        }

        public AccessoryModel getRightItem()
        {
            return this.rightItem;
        }

        public boolean isMirrored()
        {
            return this.mirrored;
        }

        public boolean isVisible()
        {
            return this.visible;
        }

        public void setLeftEar(boolean leftEar)
        {
            this.leftEar = leftEar;
        }

        public boolean isLeftEar()
        {
            return this.leftEar;
        }

        public void setRightEar(boolean rightEar)
        {
            this.rightEar = rightEar;
        }

        public boolean isRightEar()
        {
            return this.rightEar;
        }
    }

    /**
     * Same structure as HatItem, for necklaces.
     */
    public static class NecklaceItem
            extends MakeupState.AccessoryItem
    {
        private AccessoryModel item;
        private boolean visible;

        public NecklaceItem(SkuMetadata skuMetadata, String patternId, AccessoryModel model, boolean visible)
        {
            super(YMKFeatures.EventFeature.Necklace, skuMetadata, patternId, null);
            this.item = AccessoryModel.copyOf(model);
            this.visible = visible;
        }

        public NecklaceItem(NecklaceItem source)
        {
            super(YMKFeatures.EventFeature.Necklace, source.getSkuMetadata(), source.getPatternId(), source.getMask());
            this.item = AccessoryModel.copyOf(source.getItem());
            this.visible = source.isVisible();
        }

        public void setItem(AccessoryModel model)
        {
            this.item = model;
        }

        public AccessoryModel getItem()
        {
            return this.item;
        }

        public boolean isVisible()
        {
            return this.visible;
        }
    }

    /**
     * Same structure as HatItem, for hair bands.
     */
    public static class HairBandItem
            extends MakeupState.AccessoryItem
    {
        private AccessoryModel item;
        private boolean visible;

        public HairBandItem(SkuMetadata skuMetadata, String patternId, AccessoryModel model, boolean visible)
        {
            super(YMKFeatures.EventFeature.HairBand, skuMetadata, patternId, null);
            this.item = AccessoryModel.copyOf(model);
            this.visible = visible;
        }

        public HairBandItem(HairBandItem source)
        {
            super(YMKFeatures.EventFeature.HairBand, source.getSkuMetadata(), source.getPatternId(), source.getMask());
            this.item = AccessoryModel.copyOf(source.getItem());
            this.visible = source.isVisible();
        }

        public void setItem(AccessoryModel model)
        {
            this.item = model;
        }

        public AccessoryModel getItem()
        {
            return this.item;
        }

        public boolean isVisible()
        {
            return this.visible;
        }
    }

    /**
     * Accessory base: no colors and strength 0, a fixed event feature and an optional mask that
     * leads to the accessory's templates.
     */
    public static class AccessoryItem
            extends MakeupState.StyleItem
            implements BaseEvent.TryoutEventSupplier
    {
        private YMKFeatures.EventFeature feature;
        private YMKPrimitiveData.Mask mask;

        /**
         * Passing a null color leaves the color list empty; the mask is kept only when given.
         */
        AccessoryItem(YMKFeatures.EventFeature paramEventFeature, SkuMetadata skuMetadata, String patternId, YMKPrimitiveData.Mask paramMask)
        {
            super(skuMetadata, patternId, null, 0.0F);
            this.feature = paramEventFeature;
            if (paramMask != null) {
                this.mask = paramMask;
            }
        }

        public final void setMask(YMKPrimitiveData.Mask mask)
        {
            this.mask = mask;
        }

        public final YMKPrimitiveData.Mask getMask()
        {
            return this.mask;
        }

        public YMKPrimitiveData.Effect.Position getPosition()
        {
            return YMKPrimitiveData.Effect.Position.UNDEFINED;
        }

        /**
         * Builds a feature-room tryout event with pattern, SKU and template names; the SKU
         * metadata must be non-null.
         */
        @Override
        public final YMKTryoutEvent getTryoutEvent()
        {
            YMKTryoutEvent localYMKTryoutEvent = new YMKTryoutEvent(this.feature, YMKTryoutEvent.Page.FEATURE_ROOM);
            localYMKTryoutEvent.setPatternGuid(getPatternId());
            localYMKTryoutEvent.setSkuGuid(getSkuMetadata().getSkuGuid());
            localYMKTryoutEvent.setTemplateNames(getTemplateNames());

            return localYMKTryoutEvent;
        }

        /**
         * Writes feature, pattern, SKU and template names, then resets the feature to null before
         * returning; the other values stay on the event.
         */
        public final void fillSaveEvent(YMKSaveEvent event)
        {
            event.setFeature(this.feature);
            event.setPatternGuid(getPatternId());
            event.setSkuGuid(getSkuMetadata().getSkuGuid());
            event.setTemplateNames(getTemplateNames());
            event.setFeature((YMKFeatures.EventFeature)null);
        }

        /**
         * Null without a mask, a mask GUID or a template list; otherwise the template names read
         * from the readable database, joined by YMKApplyBaseEvent.joinWithComma.
         */
        private String getTemplateNames()
        {
            YMKPrimitiveData.Mask localMask = getMask();
            String maskGuid = localMask != null ? getMask().getGuid() : null;
            List<TemplateItem> templates = maskGuid != null ? TemplateDao.getTemplates(YmkDatabase.getReadableDb(), maskGuid) : null;
            String templateNames = null;
            if (templates != null)
            {
                String[] names = new String[templates.size()];
                for (int i = 0; i < templates.size(); i++) {
                    names[i] = templates.get(i).getName();
                }
                templateNames = YMKApplyBaseEvent.joinWithComma(names);
            }
            return templateNames;
        }

        /**
         * The pattern must be available both as a pattern and as an accessory.
         */
        @Override
        public boolean isDownloaded()
        {
            return (isValid()) && (PanelDataCenter.isPatternAvailable(getPatternId())) && (PanelDataCenter.isAccessoryAvailable(getPatternId()));
        }

        @Override
        public boolean isValid()
        {
            return !TextUtils.isEmpty(getPatternId());
        }

        @Override
        public boolean isAccessory()
        {
            return true;
        }
    }

    /**
     * Same structure as HatItem, for eyewear.
     */
    public static class EyewearItem
            extends MakeupState.AccessoryItem
    {
        private AccessoryModel item;
        private boolean visible;

        public EyewearItem(SkuMetadata skuMetadata, String patternId, AccessoryModel model, boolean visible)
        {
            super(YMKFeatures.EventFeature.EyeWear, skuMetadata, patternId, null);
            this.item = AccessoryModel.copyOf(model);
            this.visible = visible;
        }

        public EyewearItem(EyewearItem source)
        {
            super(YMKFeatures.EventFeature.EyeWear, source.getSkuMetadata(), source.getPatternId(), source.getMask());
            this.item = AccessoryModel.copyOf(source.getItem());
            this.visible = source.isVisible();
        }

        public void setItem(AccessoryModel model)
        {
            this.item = model;
        }

        public AccessoryModel getItem()
        {
            return this.item;
        }

        public boolean isVisible()
        {
            return this.visible;
        }
    }

    /**
     * A wig with its own id, a copied model and flags; size strength starts at 40 and pending
     * removal at false.
     */
    public static class WigItem
            extends MakeupState.MakeupItem
    {
        private String wigId;
        private AccessoryModel item;
        private boolean pendingRemoval;
        private boolean defaultSelected;
        private int sizeStrength;
        private boolean enabledFlag;

        public WigItem(SkuMetadata skuMetadata, String patternId, String paletteId, List<YMKPrimitiveData.ColorData> list, float strength, String wigId, AccessoryModel model, boolean defaultSelected, boolean enabledFlag)
        {
            super(skuMetadata, patternId, paletteId, null, list, strength);

            this.wigId = wigId;
            this.item = AccessoryModel.copyOf(model);
            this.pendingRemoval = false;
            this.defaultSelected = defaultSelected;
            this.sizeStrength = 40;
            this.enabledFlag = enabledFlag;
        }

        /**
         * A null source yields null ids and model, false flags and a size strength of 40.
         */
        public WigItem(WigItem source)
        {
            super(source);
            this.wigId = (source == null ? null : source.getWigId());
            this.item = (source != null ? AccessoryModel.copyOf(source.getItem()) : null);
            this.pendingRemoval = ((source != null) && (source.isPendingRemoval()));
            this.defaultSelected = ((source != null) && (source.isDefaultSelected()));
            this.sizeStrength = (source != null ? source.getSizeStrength() : 40);
            this.enabledFlag = ((source != null) && (source.isEnabledFlag()));
        }

        public void setWigId(String wigId)
        {
            this.wigId = wigId;
        }

        public String getWigId()
        {
            return this.wigId;
        }

        public AccessoryModel getItem()
        {
            return this.item;
        }

        public boolean isPendingRemoval()
        {
            return this.pendingRemoval;
        }

        public boolean isDefaultSelected()
        {
            return this.defaultSelected;
        }

        public int getSizeStrength()
        {
            return this.sizeStrength;
        }

        public void setEnabledFlag(boolean enabledFlag)
        {
            this.enabledFlag = enabledFlag;
        }

        public boolean isEnabledFlag()
        {
            return this.enabledFlag;
        }
    }

    /**
     * Uses the default SKU and a single color; validity and download state depend on the pattern
     * alone.
     */
    public static class DoubleEyelidItem
            extends MakeupState.MakeupItem
    {
        public DoubleEyelidItem(String patternId, float strength, YMKPrimitiveData.ColorData color)
        {
            super(SkuManager2.DEFAULT_SKU, patternId, color, strength);
        }

        public DoubleEyelidItem(DoubleEyelidItem source)
        {
            super(source);
        }

        @Override
        public boolean isDownloaded()
        {
            return (isValid()) && (PanelDataCenter.isPatternAvailable(getPatternId()));
        }

        @Override
        public boolean isValid()
        {
            return !TextUtils.isEmpty(getPatternId());
        }
    }

    /**
     * Eye color with a size strength, -1.0F when unset.
     */
    public static class EyeColorItem
            extends MakeupState.MakeupItem
    {
        private float sizeStrength = -1.0F;

        public EyeColorItem(SkuMetadata skuMetadata, String patternId, String paletteId, List<YMKPrimitiveData.ColorData> colors, float strength, float sizeStrength)
        {
            super(skuMetadata, patternId, paletteId, null, colors, strength);

            this.sizeStrength = sizeStrength;
        }

        public EyeColorItem(EyeColorItem source)
        {
            super(source);
            this.sizeStrength = (source != null ? source.getSizeStrength() : -1.0F);
        }

        public void setSizeStrength(float sizeStrength)
        {
            this.sizeStrength = sizeStrength;
        }

        public float getSizeStrength()
        {
            return this.sizeStrength;
        }

        @Override
        public String toString()
        {
            return super.toString() + ", getSizeStrength=" + String.valueOf(getSizeStrength());
        }
    }

    /**
     * A brow with either a mode or a full set of shape values; unset values are -1 for mode, arch
     * and spacing and -1000 for tilt, density, thickness, length and offsets. liveMode records
     * which form was used, and both isLiveSupported and hasShapeSettings report it.
     */
    public static class EyebrowItem
            extends MakeupState.StyleItem
    {
        private int mode = -1;
        private int arch = -1;
        private int tilt = -1000;
        private int density = -1000;
        private int thickness = -1000;
        private int length = -1000;
        private int spacing = -1;
        private int offsetX = -1000;
        private int offsetY = -1000;
        private boolean liveMode;
        private boolean mirrored;
        private boolean visible;
        private int hiddenIntensity;

        /**
         * Mode form: the shape values stay unset and live mode is off.
         */
        public EyebrowItem(SkuMetadata skuMetadata, String patternId, String paletteId, Iterable<YMKPrimitiveData.ColorData> colors, float strength, int mode)
        {
            super(skuMetadata, patternId, paletteId, null, colors, strength);

            this.mode = mode;
            this.liveMode = false;
        }

        /**
         * Shape form: live mode is on and the mode stays -1.
         */
        public EyebrowItem(SkuMetadata skuMetadata, String patternId, String paletteId, Iterable<YMKPrimitiveData.ColorData> colors, float strength, int length, int thickness, int tilt, int density, int arch, int spacing, int offsetX, int offsetY, boolean mirrored, boolean visible)
        {
            super(skuMetadata, patternId, paletteId, null, colors, strength);

            this.tilt = tilt;
            this.density = density;
            this.thickness = thickness;
            this.length = length;
            this.arch = arch;
            this.spacing = spacing;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.mirrored = mirrored;
            this.visible = visible;
            this.liveMode = true;
        }

        /**
         * Params form: live mode follows params.isEnabled().
         */
        public EyebrowItem(SkuMetadata skuMetadata, String patternId, String paletteId, Iterable<YMKPrimitiveData.ColorData> colors, float strength, BeautyFeatureSettings.EyebrowSettings.EyebrowParams params)
        {
            super(skuMetadata, patternId, paletteId, null, colors, strength);

            this.tilt = params.getTilt();
            this.density = params.getDensity();
            this.thickness = params.getThickness();
            this.length = params.getLength();
            this.arch = params.getArch();
            this.spacing = params.getSpacing();
            this.offsetX = params.getOffsetX();
            this.offsetY = params.getOffsetY();
            this.mirrored = params.isMirrored();
            this.visible = params.isVisible();
            this.liveMode = params.isEnabled();
        }

        /**
         * A null source gives an empty brow; colors pass through the base constructor, which
         * copies them.
         */
        public EyebrowItem(EyebrowItem source)
        {
            super(source == null ? null : source.getSkuMetadata(), source == null ? null : source.getPatternId(), source == null ? null : source.getPaletteId(), source == null ? null : source.getStyleId(), source == null ? new ArrayList<YMKPrimitiveData.ColorData>() : source.getColors(), source == null ? -1.0F : source.getStrength());

            if (source != null)
            {
                this.mode = source.getMode();
                this.tilt = source.getTilt();
                this.density = source.getDensity();
                this.thickness = source.getThickness();
                this.length = source.getLength();
                this.arch = source.getArch();
                this.spacing = source.getSpacing();
                this.offsetX = source.getOffsetX();
                this.offsetY = source.getOffsetY();
                this.mirrored = source.isMirrored();
                this.visible = source.isVisible();
                this.liveMode = source.liveMode;
            }
        }

        /**
         * Base equality plus every shape value, mode, mirroring and visibility; live mode and
         * hidden intensity are not compared.
         */
        public boolean isSameEyebrow(EyebrowItem other)
        {
            return (super.isSame(other)) && (getMode() == other.getMode()) && (getLength() == other.getLength()) && (getArch() == other.getArch()) && (getTilt() == other.getTilt()) && (getDensity() == other.getDensity()) && (getThickness() == other.getThickness()) && (getSpacing() == other.getSpacing()) && (getOffsetX() == other.getOffsetX()) && (getOffsetY() == other.getOffsetY()) && (isMirrored() == other.isMirrored()) && (isVisible() == other.isVisible());
        }

        public void setMode(int mode)
        {
            this.mode = mode;
        }

        public int getMode()
        {
            return this.mode;
        }

        public int getTilt()
        {
            return this.tilt;
        }

        public int getDensity()
        {
            return this.density;
        }

        public int getThickness()
        {
            return this.thickness;
        }

        public void setThickness(int i)
        {
            this.thickness = i;
        }

        public int getLength()
        {
            return this.length;
        }

        public void setLength(int l)
        {
            this.length = l;
        }

        public int getArch()
        {
            return this.arch;
        }

        public void setArch(int i)
        {
            this.arch = i;
        }

        public void setOffsetX(int x)
        {
            this.offsetX = x;
        }

        public void setOffsetY(int y)
        {
            this.offsetY = y;
        }

        public int getSpacing()
        {
            return this.spacing;
        }

        public boolean isMirrored()
        {
            return this.mirrored;
        }

        public boolean isVisible()
        {
            return this.visible;
        }

        @Override
        public boolean isLiveSupported()
        {
            return this.liveMode;
        }

        public int getOffsetX()
        {
            return this.offsetX;
        }

        public int getOffsetY()
        {
            return this.offsetY;
        }

        /** Whether the shape values (length, thickness, tilt, density, arch, spacing, offsets) were set. */
        public boolean hasShapeSettings()
        {
            return this.liveMode;
        }

        public int getHiddenIntensity()
        {
            return this.hiddenIntensity;
        }

        public void setHiddenIntensity(int hiddenIntensity)
        {
            this.hiddenIntensity = hiddenIntensity;
        }
    }

    /**
     * Eye shadow held as color units, each with its own pattern, palette, palette color index,
     * mask index and full color list. The overrides below work from the units instead of the base
     * color list, and the item's pattern and palette ids are those of the first unit.
     */
    public static class EyeShadowItem
            extends MakeupState.MakeupItem
    {
        private final List<EyeShadowItem.ColorUnit> units = new ArrayList<>();

        public EyeShadowItem() {}

        /**
         * One unit per color, each holding the whole list, with unit i pointing at color i.
         * Example: three colors give three units indexed 0, 1 and 2.
         */
        public EyeShadowItem(SkuMetadata skuMetadata, String patternId, String paletteId, List<YMKPrimitiveData.ColorData> list)
        {
            super(skuMetadata);
            for (int i = 0; i < list.size(); i++)
            {
                this.units.add(new EyeShadowItem.ColorUnit(patternId, paletteId, i, i, list));
            }
        }

        public EyeShadowItem(SkuMetadata skuMetadata, List<EyeShadowItem.ColorUnit> arrayList)
        {
            super(skuMetadata);
            for (EyeShadowItem.ColorUnit localColorUnit : arrayList)
            {
                this.units.add(new EyeShadowItem.ColorUnit(localColorUnit.patternId, localColorUnit.paletteId, localColorUnit.paletteColorIndex, localColorUnit.patternMaskIndex, localColorUnit.colors));
            }
        }

        /**
         * A null source gives null metadata and no units.
         */
        public EyeShadowItem(EyeShadowItem source)
        {
            this(source == null ? null : source.getSkuMetadata(), source == null ? Collections.<EyeShadowItem.ColorUnit>emptyList() : source.getUnits());
        }

        public void setUnits(List<EyeShadowItem.ColorUnit> units)
        {
            this.units.clear();
            for (EyeShadowItem.ColorUnit localColorUnit : units)
            {
                this.units.add(new EyeShadowItem.ColorUnit(localColorUnit.patternId, localColorUnit.paletteId, localColorUnit.paletteColorIndex, localColorUnit.patternMaskIndex, localColorUnit.colors));
            }
        }

        public List<EyeShadowItem.ColorUnit> getUnits()
        {
            return Collections.unmodifiableList(this.units);
        }

        /** A custom eye shadow mixes units taken from more than one palette. */
        public boolean isCustom()
        {
            // An empty item is not custom; palette ids compare with TextUtils.equals, so null
            // equals null.
            for (EyeShadowItem.ColorUnit localColorUnit : this.units)
            {
                if (!TextUtils.equals(localColorUnit.paletteId, this.units.get(0).paletteId))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rewrites every unit with the new pattern. An empty item gets a placeholder unit with an
         * empty palette, index 0 and no colors, which isValid then rejects.
         */
        @Override
        public void setPatternId(String patternId)
        {
            List<EyeShadowItem.ColorUnit> newUnits = new ArrayList<>();
            if (!this.units.isEmpty())
            {
                for (EyeShadowItem.ColorUnit localColorUnit : this.units)
                {
                    newUnits.add(new EyeShadowItem.ColorUnit(patternId, localColorUnit.paletteId, localColorUnit.paletteColorIndex, localColorUnit.patternMaskIndex, localColorUnit.colors));
                }
            }
            else
            {
                newUnits.add(new EyeShadowItem.ColorUnit(patternId, "", 0, 0, Collections.<YMKPrimitiveData.ColorData>emptyList()));
            }
            this.units.clear();
            this.units.addAll(newUnits);
        }

        @Override
        public String getPatternId()
        {
            return !this.units.isEmpty() ? this.units.get(0).patternId : null;
        }

        /**
         * Mirrors setPatternId for the palette; the placeholder unit here has an empty pattern.
         */
        @Override
        public void setPaletteId(String paletteId)
        {
            List<EyeShadowItem.ColorUnit> newUnits = new ArrayList<>();
            if (!this.units.isEmpty())
            {
                for (EyeShadowItem.ColorUnit localColorUnit : this.units)
                {
                    newUnits.add(new EyeShadowItem.ColorUnit(localColorUnit.patternId, paletteId, localColorUnit.paletteColorIndex, localColorUnit.patternMaskIndex, localColorUnit.colors));
                }
            }
            else
            {
                newUnits.add(new EyeShadowItem.ColorUnit("", paletteId, 0, 0, Collections.<YMKPrimitiveData.ColorData>emptyList()));
            }
            this.units.clear();
            this.units.addAll(newUnits);
        }

        @Override
        public String getPaletteId()
        {
            return !this.units.isEmpty() ? this.units.get(0).paletteId : null;
        }

        /**
         * Throws UnsupportedOperationException, as getColor below does; colors go through
         * setColors or the units instead.
         */
        @Override
        @Deprecated
        public void setColor(YMKPrimitiveData.ColorData color)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        public YMKPrimitiveData.ColorData getColor()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Rebuilds the units from the first unit's pattern and palette (null for an empty item),
         * one per color, each holding the whole list.
         */
        @Override
        public void setColors(List<YMKPrimitiveData.ColorData> colorList)
        {
            List<EyeShadowItem.ColorUnit> newUnits = new ArrayList<>();
            for (int i = 0; i < colorList.size(); i++)
            {
                newUnits.add(new EyeShadowItem.ColorUnit(getPatternId(), getPaletteId(), i, i, colorList));
            }
            this.units.clear();
            this.units.addAll(newUnits);
        }

        /**
         * Each unit contributes its color at its palette index; units whose index is past their
         * list are skipped, so the result can be shorter than the unit list.
         */
        @Override
        public List<YMKPrimitiveData.ColorData> getColors()
        {
            List<YMKPrimitiveData.ColorData> colors = new ArrayList<>();
            for (EyeShadowItem.ColorUnit localColorUnit : this.units)
            {
                if (localColorUnit.paletteColorIndex < localColorUnit.colors.size()) {
                    colors.add(localColorUnit.colors.get(localColorUnit.paletteColorIndex));
                }
            }
            return colors;
        }

        /**
         * Checks only that a first unit exists and has colors; PanelDataCenter is not consulted.
         */
        @Override
        public boolean isDownloaded()
        {
            return (!CollectionUtils.isEmpty(this.units)) && (!CollectionUtils.isEmpty(this.units.get(0).colors));
        }

        @Override
        public boolean isValid()
        {
            return (!this.units.isEmpty()) && (!TextUtils.isEmpty(this.units.get(0).patternId)) && (!TextUtils.isEmpty(this.units.get(0).paletteId));
        }

        @Override
        public String toString()
        {
            String str = "Sku guid=" + (getSkuMetadata() == null ? "NULL metadata" : getSkuMetadata().getSkuGuid());
            str = str + ", getColorUnits=" + getUnits();
            return str;
        }

        /**
         * Against another eye shadow: base equality (which uses the unit-derived colors) plus
         * unit-by-unit sameness. Against any other item type: base equality only.
         */
        @Override
        public boolean isSame(MakeupState.MakeupItem other)
        {
            boolean same = super.isSame(other);
            if (!(other instanceof EyeShadowItem)) {
                return same;
            }
            EyeShadowItem localEyeShadowItem = (EyeShadowItem)other;
            return (same) && (sameUnits(localEyeShadowItem.getUnits()));
        }

        /**
         * Against another eye shadow, compares patterns and then palettes unit by unit, ignoring
         * case, for as many units as the other item has.
         */
        @Override
        public boolean isSameIds(MakeupState.MakeupItem other)
        {
            if (!(other instanceof EyeShadowItem)) {
                return super.isSameIds(other);
            }
            EyeShadowItem localEyeShadowItem = (EyeShadowItem)other;
            for (int i = 0; i < localEyeShadowItem.getUnits().size(); i++) {
                if (!getUnits().get(i).patternId.equalsIgnoreCase(localEyeShadowItem.getUnits().get(i).patternId)) {
                    return false;
                }
            }
            for (int j = 0; j < localEyeShadowItem.getUnits().size(); j++) {
                if (!getUnits().get(j).paletteId.equalsIgnoreCase(localEyeShadowItem.getUnits().get(j).paletteId)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A unit counts as unchanged when its palette index lies inside the current palette and
         * the stored color there equals the palette color, gloss included; the first unit failing
         * this returns true. The per-call cache is cleared before either return.
         */
        @Override
        public boolean paletteChanged()
        {
            LoadingCache localLoadingCache = CacheBuilder.newBuilder().build(new CacheLoader()
            {
                @Override
                public Object load(Object key) throws Exception
                {
                    return loadColors((String)key);
                }

                public List<YMKPrimitiveData.ColorData> loadColors(String paletteId)
                {
                    return PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
                }
            });
            for (EyeShadowItem.ColorUnit localColorUnit : this.units)
            {
                List localList = (List)localLoadingCache.getUnchecked(localColorUnit.getPaletteId());
                if ((localColorUnit.getPaletteColorIndex() < localList.size()) && (((YMKPrimitiveData.ColorData)localList.get(localColorUnit.getPaletteColorIndex())).equals(localColorUnit.getColors().get(localColorUnit.getPaletteColorIndex()))) && (((YMKPrimitiveData.ColorData)localList.get(localColorUnit.getPaletteColorIndex())).getGloss() == localColorUnit.getColors().get(localColorUnit.getPaletteColorIndex()).getGloss()))
                { continue; }
                localLoadingCache.invalidateAll();
                return true;
            }
            localLoadingCache.invalidateAll();
            return false;
        }

        /**
         * A null list or a different unit count is false; otherwise every pair must match.
         */
        private boolean sameUnits(List<EyeShadowItem.ColorUnit> list)
        {
            if ((list != null) && (getUnits().size() == list.size()))
            {
                boolean same = true;
                for (int i = 0; i < getUnits().size(); i++) {
                    same &= getUnits().get(i).isSame(list.get(i));
                }
                return same;
            }
            return false;
        }

        /**
         * An immutable unit; the color list is copied on construction and exposed read-only.
         */
        public static class ColorUnit
        {
            private final String patternId;
            private final String paletteId;
            private final int paletteColorIndex;
            private final int patternMaskIndex;
            private final List<YMKPrimitiveData.ColorData> colors;

            public ColorUnit(String patternId, String paletteId, int paletteColorIndex, int patternMaskIndex, List<YMKPrimitiveData.ColorData> list)
            {
                this.patternId = patternId;
                this.paletteId = paletteId;
                this.paletteColorIndex = paletteColorIndex;
                this.patternMaskIndex = patternMaskIndex;
                this.colors = new ArrayList<>();
                for (YMKPrimitiveData.ColorData localColorData : list)
                {
                    this.colors.add(new YMKPrimitiveData.ColorData(localColorData));
                }
            }

            public String getPatternId()
            {
                return this.patternId;
            }

            public String getPaletteId()
            {
                return this.paletteId;
            }

            public int getPaletteColorIndex()
            {
                return this.paletteColorIndex;
            }

            public int getPatternMaskIndex()
            {
                return this.patternMaskIndex;
            }

            public List<YMKPrimitiveData.ColorData> getColors()
            {
                return Collections.unmodifiableList(this.colors);
            }

            /**
             * Ids compare ignoring case, indexes exactly, and colors through sameColors.
             */
            public boolean isSame(ColorUnit other)
            {
                return (other != null) && (this.patternId.equalsIgnoreCase(other.patternId)) && (this.paletteId.equalsIgnoreCase(other.paletteId)) && (this.paletteColorIndex == other.paletteColorIndex) && (this.patternMaskIndex == other.patternMaskIndex) && (sameColors(other.colors));
            }

            /**
             * Same size and, at each index, an equal color with equal gloss, intensity and
             * transparency.
             */
            boolean sameColors(List<YMKPrimitiveData.ColorData> list)
            {
                if (this.colors.size() != list.size()) {
                    return false;
                }
                for (int i = 0; i < this.colors.size(); i++) {
                    if ((!this.colors.get(i).equals(list.get(i))) || (this.colors.get(i).getGloss() != list.get(i).getGloss()) || (this.colors.get(i).getIntensity() != list.get(i).getIntensity()) || (this.colors.get(i).getTransparency() != list.get(i).getTransparency())) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public String toString()
            {
                String str = "patternId=" + this.patternId;
                str = str + ", paletteId=" + this.paletteId;
                str = str + ", paletteColorIndex=" + this.paletteColorIndex;
                str = str + ", patternMaskIndex=" + this.patternMaskIndex;
                str = str + ", colors=" + this.colors;
                return str;
            }
        }
    }
}
