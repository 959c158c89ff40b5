package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Size;

import com.google.common.base.Optional;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.ChinLandmarks;
import com.torletro.youcammakeup.jniproxy.EyeParams;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FaceRectList;
import com.torletro.youcammakeup.jniproxy.FaceShape;
import com.torletro.youcammakeup.jniproxy.FeaturePoints;
import com.torletro.youcammakeup.jniproxy.ImageParams;
import com.torletro.youcammakeup.jniproxy.IndexList;
import com.torletro.youcammakeup.jniproxy.NativeFaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.NativePoint;
import com.torletro.youcammakeup.jniproxy.ShapeParams;
import com.torletro.youcammakeup.jniproxy.StyleSetting;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.UiVenus;
import com.torletro.youcammakeup.jniproxy.VenusImageData;
import com.torletro.youcammakeup.jniproxy.VenusImage;
import com.torletro.youcammakeup.jniproxy.AccessoryModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.LiveVenus;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.VenusModelLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.AccessoryEditData;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's side of the face engine for still photos: it loads and frees the engine, finds the
 * faces of an image off the main thread, and copies the engine's face data so that no two holders
 * share one object. Engine work runs under {@link #lock}.
 */
public final class VenusHelper {

    /** Told on the main thread when a face detection ends. */
    public interface FaceDetectCallback {
        void onComplete(List<MakeupFaceData> faces);

        void onFailure();
    }

    /** Finds the faces of an image on the calling thread. */
    public static final class FaceDetector {
        private FaceDetector() {
        }

        /** The faces the engine knows in the image, the rectangles kept inside it. */
        public List<MakeupFaceData> detect(BitmapInput input, UIImageOrientation orientation) {
            synchronized (INSTANCE.lock) {
                return VenusHelper.detect(input.getWidth(), input.getHeight(), orientation);
            }
        }
    }

    /** Handed the faces of an image. */
    public interface FaceListCallback {
        void onFaces(List<MakeupFaceData> faces);
    }

    private static final String TAG = "VenusHelper";
    /** The most faces one detection reports. */
    private static final int MAX_FACES = 10;

    private static final VenusHelper INSTANCE = new VenusHelper();
    private static final UiVenus UI_VENUS = new UiVenus();
    private static final FaceDetector FACE_DETECTOR = new FaceDetector();

    /** Held while the engine works on an image. */
    public final Object lock = new Object();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** How many prepare() calls no release() has undone yet. */
    private int prepared;
    /** Starts queued by prepare(false) that have not run yet, and how many of them a release() undid. */
    private int queued;
    private int cancelled;

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    /** The shared face engine. */
    public static LiveVenus getVenus() {
        return VenusModelLoader.getVenus();
    }

    /** The engine's face tools (faces placed by hand, iris, wig luminance). */
    public static UiVenus getUiVenus() {
        return UI_VENUS;
    }

    public static FaceDetector getFaceDetector() {
        return FACE_DETECTOR;
    }

    // ---------------------------------------------------------------- the engine's life

    /**
     * Starts the engine for still photos; each call is undone by one {@link #release()}. With
     * wait false the start runs off the calling thread.
     */
    public void prepare(boolean wait) {
        final Runnable start = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    getVenus().initLiveVenus2();
                    prepared++;
                }
            }
        };
        if (wait) {
            start.run();
        } else {
            synchronized (lock) {
                queued++;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        queued--;
                        if (cancelled > 0) {
                            cancelled--;
                        } else {
                            start.run();
                        }
                    }
                }
            });
        }
    }

    public void release() {
        synchronized (lock) {
            if (prepared > 0) {
                getVenus().releaseLiveVenus2();
                prepared--;
            } else if (queued > cancelled) {
                cancelled++;
            }
        }
    }

    /** Whether the engine's models are loaded. */
    public boolean isModelLoaded() {
        return getVenus().isInitialized();
    }

    public boolean isReady() {
        synchronized (lock) {
            return prepared > 0 && isModelLoaded();
        }
    }

    /**
     * Readies the hair dye of the palettes (or SKU sets) for the engine, on the engine's thread;
     * emits whether the engine is started. The stand-in engine keeps no hair dye data per palette.
     */
    public Single<Boolean> prepareHairDyePalettes(Collection<String> guids) {
        return Single.fromCallable(this::isReady).subscribeOn(Schedulers.from(executor));
    }

    /**
     * Readies the hair dye colours for the engine, on the engine's thread; emits whether the engine
     * is started. The stand-in engine keeps no hair dye data per colour.
     */
    public Single<Boolean> prepareHairDyeColors(Iterable<YMKPrimitiveData.ColorData> colors) {
        return Single.fromCallable(this::isReady).subscribeOn(Schedulers.from(executor));
    }

    // ---------------------------------------------------------------- faces

    /**
     * Finds the faces of the image off the main thread and tells the callback on the main thread.
     * The caller keeps its reference to the input.
     */
    public void detectFaces(final BitmapInput input, final UIImageOrientation orientation, final FaceDetectCallback callback) {
        input.retain();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<MakeupFaceData> faces = null;
                try {
                    faces = getFaceDetector().detect(input, orientation);
                } catch (Throwable t) {
                    Log.e(TAG, "detectFaces", t);
                } finally {
                    input.release();
                }
                final List<MakeupFaceData> result = faces;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onComplete(result);
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
        });
    }

    /** Finds the faces of the image on the engine's thread; the calling thread waits for them. */
    public List<MakeupFaceData> detectFaces(final BitmapInput input, final UIImageOrientation orientation) throws Exception {
        return executor.submit(() -> getFaceDetector().detect(input, orientation)).get();
    }

    /**
     * Whether the engine can detect faces: waits up to timeoutMillis for the engine's thread to run
     * what is queued before (a start with wait false), then answers whether the engine is started.
     */
    public boolean detectFaces(long timeoutMillis) {
        try {
            return executor.submit(this::isReady).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, "detectFaces", e);
            return false;
        }
    }

    /** The faces the engine knows in an image of the size, the rectangles kept inside it. */
    private static List<MakeupFaceData> detect(long width, long height, UIImageOrientation orientation) {
        final FaceRectList rects = new FaceRectList();
        final int count = getUiVenus().getFaceInfos(MAX_FACES, rects);
        final List<MakeupFaceData> faces = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final FaceRect rect = new FaceRect();
            final FaceRect found = rects.get(i);
            rect.setLeft(clamp(found.getLeft(), width));
            rect.setTop(clamp(found.getTop(), height));
            rect.setRight(clamp(found.getRight(), width));
            rect.setBottom(clamp(found.getBottom(), height));
            final NativeFaceResult result = new NativeFaceResult();
            result.setFace(rect);
            final MakeupFaceData face = new MakeupFaceData(i);
            face.setFaceRect(rect);
            face.setMakeupData(result);
            faces.add(face);
        }
        return faces;
    }

    private static int clamp(int value, long limit) {
        return (int) Math.max(0, Math.min(value, limit));
    }

    /** The index of the largest face, or -1 when there is none. */
    public static int findMainFaceIndex(List<MakeupFaceData> faces) {
        int main = -1;
        long mainArea = -1;
        for (int i = 0; i < faces.size(); i++) {
            final MakeupFaceData face = faces.get(i);
            if (face == null) {
                continue;
            }
            final Optional<Rect> rect = face.toRect();
            final long area = rect.isPresent() ? (long) rect.get().width() * rect.get().height() : 0;
            if (area > mainArea) {
                main = i;
                mainArea = area;
            }
        }
        return main;
    }

    // ---------------------------------------------------------------- copies

    public static VenusImageData copyImageData(VenusImageData data) {
        return data != null ? new VenusImageData(data) : null;
    }

    /** A list of copies of the faces; a null list gives an empty one, a null face stays null. */
    public static List<MakeupFaceData> copyFaceDataList(List<MakeupFaceData> faces) {
        if (faces == null) {
            return Collections.emptyList();
        }
        final List<MakeupFaceData> copies = new ArrayList<>(faces.size());
        for (MakeupFaceData face : faces) {
            copies.add(face != null ? new MakeupFaceData(face) : null);
        }
        return copies;
    }

    /**
     * Copies of the faces with their rectangles and chin points turned by the orientation (clockwise
     * degrees) into the image as shown, of the given width and height.
     */
    public static List<MakeupFaceData> mapFaces(int width, int height, List<MakeupFaceData> faces, int orientation) {
        final List<MakeupFaceData> mapped = copyFaceDataList(faces);
        for (MakeupFaceData face : mapped) {
            if (face == null) {
                continue;
            }
            final NativeFaceRect r = face.getFaceRect();
            final NativeFaceRect turned = new NativeFaceRect();
            final NativePoint c = face.getMakeupData().getChin().getCenter();
            final NativePoint turnedChin = new NativePoint();
            switch ((orientation % 360 + 360) % 360) {
                case 90:
                    turned.setLeft(width - r.getBottom());
                    turned.setTop(r.getLeft());
                    turned.setRight(width - r.getTop());
                    turned.setBottom(r.getRight());
                    turnedChin.setX(width - c.getY());
                    turnedChin.setY(c.getX());
                    break;
                case 180:
                    turned.setLeft(width - r.getRight());
                    turned.setTop(height - r.getBottom());
                    turned.setRight(width - r.getLeft());
                    turned.setBottom(height - r.getTop());
                    turnedChin.setX(width - c.getX());
                    turnedChin.setY(height - c.getY());
                    break;
                case 270:
                    turned.setLeft(r.getTop());
                    turned.setTop(height - r.getRight());
                    turned.setRight(r.getBottom());
                    turned.setBottom(height - r.getLeft());
                    turnedChin.setX(c.getY());
                    turnedChin.setY(height - c.getX());
                    break;
                default:
                    continue;
            }
            face.setFaceRect(turned);
            // the copy shares the chin with the source face, so the turned point goes in a new one
            final ChinLandmarks chin = new ChinLandmarks();
            chin.setChin(turnedChin);
            face.getMakeupData().setChin(chin);
        }
        return mapped;
    }

    /**
     * Runs the pass of the task on the engine's thread (for the hair camera, over its hair mask) and
     * emits the task when it is done. The stand-in engine draws nothing.
     */
    public Single<BeautifierTaskInfo> applyTask(final BeautifierTaskInfo info, boolean hairCamMode) {
        return Single.fromCallable(() -> info).subscribeOn(Schedulers.from(executor));
    }

    /** The engine's indexes of its faces at the rectangle. */
    public IndexList getIndexList(FaceRect faceRect) {
        final FaceRectList rects = new FaceRectList();
        final int count = getUiVenus().getFaceInfos(MAX_FACES, rects);
        final IndexList indexes = new IndexList();
        for (int i = 0; i < count; i++) {
            final FaceRect rect = rects.get(i);
            if (rect.getLeft() == faceRect.getLeft() && rect.getTop() == faceRect.getTop()
                    && rect.getRight() == faceRect.getRight() && rect.getBottom() == faceRect.getBottom()) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /** Removes the face at the rectangle from the engine; the engine's result code. */
    public int deleteFace(NativeFaceRect faceRect) {
        return getUiVenus().deleteFace(faceRect);
    }

    public static FaceShape copyShape(FaceShape shape) {
        return shape != null ? new FaceShape(shape) : null;
    }

    public static FeaturePoints copyPoints(FeaturePoints points) {
        return points != null ? new FeaturePoints(points) : null;
    }

    // ---------------------------------------------------------------- the photo editor's passes

    /** The parameters of the last pass, kept so that the next pass renders the same way. */
    private EyeParams cachedEyeParams;
    private ShapeParams cachedShapeParams;
    private ImageParams cachedImageParams;
    /** The size of the whole image the engine holds for whole-image effects, or null. */
    private Size wholeImage;
    private final Map<String, Accessory> accessories = new HashMap<>();

    /** The face data session (whole photo or fine tune) the engine works on. */
    private volatile FaceDataUnit.SessionType sessionType = FaceDataUnit.SessionType.GLOBAL;

    public static void setSessionType(FaceDataUnit.SessionType sessionType) {
        INSTANCE.sessionType = sessionType;
    }

    /** Whether the hair region of the image was found (detectHair) since the last resetHairState. */
    private boolean hairDetected;

    /** A new face is edited: the eye and shape parameters of the last face's pass go. */
    public void resetFaceState() {
        synchronized (lock) {
            cachedEyeParams = null;
            cachedShapeParams = null;
        }
    }

    /** A new image is edited: its hair region is to be found again. */
    public void resetHairState() {
        synchronized (lock) {
            hairDetected = false;
        }
    }

    /**
     * Finds the hair region of the prepared image for the hair features, on the engine's thread;
     * emits whether it is ready (false once the screen asking for it has gone).
     */
    public Single<Boolean> detectHair(final HangupFilters.HangupFilter filter, boolean wait) {
        return Single.fromCallable(() -> {
            synchronized (lock) {
                hairDetected = true;
            }
            return filter.pass();
        }).subscribeOn(Schedulers.from(executor));
    }

    /** The wig template the engine has loaded for its preview; the stand-in engine loads none. */
    public Object getTemplate() {
        return null;
    }

    /** Forgets the parameters of the last pass. */
    public static void clearCache() {
        synchronized (INSTANCE.lock) {
            INSTANCE.cachedEyeParams = null;
            INSTANCE.cachedShapeParams = null;
            INSTANCE.cachedImageParams = null;
        }
    }

    public void cacheEyeParams(EyeParams params) {
        synchronized (lock) {
            cachedEyeParams = params;
        }
    }

    public void cacheShapeParams(ShapeParams params) {
        synchronized (lock) {
            cachedShapeParams = params;
        }
    }

    public void cacheImageParams(ImageParams params) {
        synchronized (lock) {
            cachedImageParams = params;
        }
    }

    /** A wig is rendered anew from the next pass on: its cached parameters go. */
    public void refreshWigCache() {
        synchronized (lock) {
            cachedShapeParams = null;
        }
    }

    /** Whole-image effects work on an image of this size until {@link #releaseImage()}. */
    public void setImageSize(int width, int height) {
        synchronized (lock) {
            wholeImage = new Size(width, height);
        }
    }

    /** Hands the engine the whole image for whole-image effects. */
    public void prepareImage(BitmapInput image, boolean wait) {
        final Size size = new Size((int) image.getWidth(), (int) image.getHeight());
        final Runnable hand = new Runnable() {
            @Override
            public void run() {
                setImageSize(size.getWidth(), size.getHeight());
            }
        };
        if (wait) {
            hand.run();
        } else {
            executor.execute(hand);
        }
    }

    /** Frees the whole image, on the engine's thread. */
    public Completable releaseImage() {
        return Completable.fromAction(new Action() {
            @Override
            public void run() {
                synchronized (lock) {
                    wholeImage = null;
                }
            }
        }).subscribeOn(Schedulers.from(executor));
    }

    /** An accessory the engine draws: where it is placed and its image, read from its model. */
    private static final class Accessory {
        final AccessoryEditData.AccessoryPlacement placement;
        final Bitmap bitmap;

        Accessory(AccessoryEditData.AccessoryPlacement placement) {
            this(placement, decode(placement));
        }

        Accessory(AccessoryEditData.AccessoryPlacement placement, Bitmap bitmap) {
            this.placement = placement;
            this.bitmap = bitmap;
        }

        private static Bitmap decode(AccessoryEditData.AccessoryPlacement placement) {
            String path = placement.transform != null ? placement.transform.getModelPath() : null;
            return path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        }
    }

    private void applyAccessory(String kind, AccessoryEditData.AccessoryPlacement placement) {
        synchronized (lock) {
            Accessory current = accessories.get(kind);
            // The image is read again only when the model changes.
            if (current != null && current.placement.transform != null && placement.transform != null
                    && Objects.equals(current.placement.transform.getModelPath(), placement.transform.getModelPath())) {
                accessories.put(kind, new Accessory(placement, current.bitmap));
            } else {
                accessories.put(kind, new Accessory(placement));
            }
        }
    }

    private void clearAccessory(String kind) {
        synchronized (lock) {
            accessories.remove(kind);
        }
    }

    private Bitmap accessoryBitmap(String kind) {
        synchronized (lock) {
            Accessory accessory = accessories.get(kind);
            return accessory != null ? accessory.bitmap : null;
        }
    }

    public void applySticker(AccessoryEditData.AccessoryPlacement placement, NativeFaceRect face, NativeFaceResult faceData) {
        applyAccessory("sticker", placement);
    }

    public void applyFrame(AccessoryEditData.AccessoryPlacement placement, NativeFaceRect face, NativeFaceResult faceData) {
        applyAccessory("frame", placement);
    }

    public void applyWatermark(AccessoryEditData.AccessoryPlacement placement, NativeFaceRect face, NativeFaceResult faceData) {
        applyAccessory("watermark", placement);
    }

    public void applyHeartAndTattoo(AccessoryEditData.AccessoryPlacement heart, AccessoryEditData.AccessoryPlacement tattoo,
                                    NativeFaceRect face, NativeFaceResult faceData) {
        applyAccessory("heart", heart);
        applyAccessory("tattoo", tattoo);
    }

    public void applyMustache(AccessoryEditData.AccessoryPlacement placement, NativeFaceRect face, NativeFaceResult faceData) {
        applyAccessory("mustache", placement);
    }

    public void clearSticker() {
        clearAccessory("sticker");
    }

    public void clearFrame() {
        clearAccessory("frame");
    }

    public void clearWatermark() {
        clearAccessory("watermark");
    }

    public void clearHeart() {
        clearAccessory("heart");
    }

    public void clearTattoo() {
        clearAccessory("tattoo");
    }

    public void clearMustache() {
        clearAccessory("mustache");
    }

    public Bitmap getStickerBitmap() {
        return accessoryBitmap("sticker");
    }

    public Bitmap getFrameBitmap() {
        return accessoryBitmap("frame");
    }

    public Bitmap getWatermarkBitmap() {
        return accessoryBitmap("watermark");
    }

    public Bitmap getHeartBitmap() {
        return accessoryBitmap("heart");
    }

    public Bitmap getTattooBitmap() {
        return accessoryBitmap("tattoo");
    }

    public Bitmap getMustacheBitmap() {
        return accessoryBitmap("mustache");
    }
    // ---------------------------------------------------------------- looks (engine stand-in)

    /** The accessory models the engine draws, by accessory; given by setAccessorySetting. */
    private final Map<AccessoryDrawingCtrl.AccessoryType, AccessoryModel> accessorySettings =
            new EnumMap<>(AccessoryDrawingCtrl.AccessoryType.class);

    /** The engine's image of a state's face: the stand-in engine has no pixels, an empty image. */
    public static VenusImage toVenusImage(MakeupState state) {
        return new VenusImage();
    }

    /** A copy of the state carrying the engine's image (the stand-in's image carries nothing). */
    public static MakeupState withVenusImage(MakeupState state, VenusImage image) {
        return new MakeupState(state);
    }

    /** The engine's setting of the state's look: the look at its full intensity (100). */
    public static StyleSetting toStyleSetting(MakeupState state) {
        final StyleSetting setting = new StyleSetting();
        setting.setLookGuid(state.getStyleName());
        setting.setIntensity(100);
        return setting;
    }

    /** A copy of the setting with its intensity scaled by the seek-bar position (0 to 100). */
    public StyleSetting scaleIntensity(StyleSetting setting, int position) {
        final StyleSetting scaled = new StyleSetting(setting);
        scaled.setIntensity(setting.getIntensity() * position / 100);
        return scaled;
    }

    /** A copy of the state carrying the setting's look and intensity. */
    public static MakeupState applyStyleSetting(MakeupState state, StyleSetting setting) {
        final MakeupState result = new MakeupState(state);
        result.setStyleName(setting.getLookGuid());
        result.setCustomIntensity(setting.getIntensity());
        return result;
    }

    /** The skin pass at this level: the stand-in engine hands the image back unchanged. */
    public VenusImage process(VenusImage image, int level) {
        return image;
    }

    public void setAccessorySetting(AccessoryDrawingCtrl.AccessoryType type, AccessoryModel model) {
        synchronized (lock) {
            accessorySettings.put(type, AccessoryModel.copyOf(model));
        }
    }

    private AccessoryModel getAccessorySetting(AccessoryDrawingCtrl.AccessoryType type) {
        synchronized (lock) {
            return AccessoryModel.copyOf(accessorySettings.get(type));
        }
    }

    public AccessoryModel getEyewearSetting() {
        return getAccessorySetting(AccessoryDrawingCtrl.AccessoryType.EYEWEAR);
    }

    public AccessoryModel getHairBandSetting() {
        return getAccessorySetting(AccessoryDrawingCtrl.AccessoryType.HAIR_BAND);
    }

    public AccessoryModel getNecklaceSetting() {
        return getAccessorySetting(AccessoryDrawingCtrl.AccessoryType.NECKLACE);
    }

    public AccessoryModel getHatSetting() {
        return getAccessorySetting(AccessoryDrawingCtrl.AccessoryType.HAT);
    }

    /** LEFT_EARRING or RIGHT_EARRING. */
    public AccessoryModel getEarringSetting(AccessoryDrawingCtrl.AccessoryType type) {
        return getAccessorySetting(type);
    }

    /** Whether the engine holds a setting (a placed accessory) of the type. */
    public boolean hasAccessory(AccessoryDrawingCtrl.AccessoryType type) {
        synchronized (lock) {
            return accessorySettings.get(type) != null;
        }
    }

    /** Applies the current state on the engine's thread; false once the screen has gone. */
    public Single<Boolean> applyWithFilter(final HangupFilters.HangupFilter filter, boolean feedback) {
        return Single.fromCallable(filter::pass).subscribeOn(Schedulers.from(executor));
    }

    /** Runs the task on the engine's thread and hands it back. */
    public Single<BeautifierTaskInfo> runTask(final BeautifierTaskInfo task, boolean feedback) {
        return Single.fromCallable(() -> task).subscribeOn(Schedulers.from(executor));
    }

    /** The skin analysis of the face at rectFace in an ARGB image, into the report (the engine's). */
    public boolean analyzeSkin(int[] pixels, int width, int height, int stride, android.graphics.Rect rectFace,
                               boolean liveMode, com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport report,
                               com.torletro.youcammakeup.jniproxy.NativeFaceResult faceResult) {
        return getVenus().analyzeSkin(pixels, width, height, stride, rectFace, liveMode, report, faceResult);
    }

    /** Draws the last skin analysis over an ARGB image in place, for the given parameters (the engine's). */
    public boolean renderSkinAnalysis(int[] pixels, int width, int height, int stride,
                                      com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters parameters) {
        return getVenus().renderSkinAnalysis(pixels, width, height, stride, parameters);
    }
}
