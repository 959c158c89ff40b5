/*
 * Holds the per-face state the makeup engine works on: a fixed tracked-face index, the face rect,
 * the per-region face result, an optional pair of shapes and an EffectSettings bundle. Every
 * setter and the copy constructor store new objects built from their arguments rather than the
 * arguments themselves. Getters hand back the stored objects directly, so a caller that changes a
 * returned object changes this instance. The copy constructor runs through setState and
 * setSettings, so a copy goes through the same rect check and the both-or-neither shape rule.
 * EffectSettings is the nested holder of intensities, color and blend parameters, an index list
 * and engine geometry.
 */
package com.pf.ymk.engine;

import android.graphics.Rect;

import com.torletro.youcammakeup.jniproxy.EyeShape;
import com.torletro.youcammakeup.jniproxy.FaceShape;
import com.torletro.youcammakeup.jniproxy.NativeBlendParams;
import com.torletro.youcammakeup.jniproxy.NativeColorParams;
import com.torletro.youcammakeup.jniproxy.NativeFaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.NativeIndexList;
import com.torletro.youcammakeup.jniproxy.NativeMatrix;
import com.torletro.youcammakeup.jniproxy.NativeShape;
import com.google.common.base.Optional;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.Log;

public final class MakeupFaceData
{
    public final int faceIndex; // The tracked face index of this MakeupFaceData

    private EffectSettings settings;
    public NativeFaceRect faceRect; // The source face rect position
    public NativeFaceResult makeupData;

    /**
     * Either both shapes are set or both are null; they start null after the index constructor and
     * only setShapes changes them.
     */
    private NativeShape shapeOne;
    private NativeShape shapeTwo;

    public MakeupFaceData(int faceIndex)
    {
        this.faceIndex = faceIndex;
        // Starts with default settings: both values 0, new color and blend params, an empty index
        // list and enabled false.
        this.settings = new EffectSettings();

        this.faceRect = new NativeFaceRect();
        this.makeupData =  new NativeFaceResult();
    }

    /**
     * Builds its own rect, result and shape objects, but the settings copy still shares matrices
     * and shapes with the source's settings; data must not be null.
     */
    public MakeupFaceData(final MakeupFaceData data){
        faceIndex = data.faceIndex;
        // Because the rect goes through setFaceRect, copying an instance whose rect is degenerate
        // logs the warning again.
        setState(data.faceRect, data.makeupData, data.shapeOne, data.shapeTwo);
        setSettings(data.settings);
    }

    /**
     * Applies rect, result and shapes in that order; rect may be null and becomes a default rect,
     * but md must not be null because copyMakeupData reads from it directly.
     */
    public void setState(final NativeFaceRect rect, final NativeFaceResult md, final NativeShape shapeOne, final NativeShape shapeTwo) {
        setFaceRect(rect);
        setMakeupData(md);
        setShapes(shapeOne, shapeTwo);
    }

    // Shapes are kept only when both are given
    public void setShapes(final NativeShape shapeOne, final NativeShape shapeTwo) {
        // For example, passing (shape, null) clears any pair set earlier instead of keeping the
        // old shapes.
        if (shapeOne != null && shapeTwo != null) {
            this.shapeOne = new NativeShape(shapeOne);
            this.shapeTwo = new NativeShape(shapeTwo);
        } else {
            this.shapeOne = null;
            this.shapeTwo = null;
        }
    }

    /**
     * Returns the stored shape or null, and is null exactly when getShapeTwo is null.
     */
    public NativeShape getShapeOne() {
        return this.shapeOne;
    }

    public NativeShape getShapeTwo() {
        return this.shapeTwo;
    }

    /**
     * Returns the stored rect itself, not a copy.
     */
    public NativeFaceRect getFaceRect()
    {
        return faceRect;
    }

    public NativeFaceResult getMakeupData()
    {
        return makeupData;
    }

    public void setFaceRect(final NativeFaceRect r)
    {
        // A null rect, or one with no positive width or height, is logged as a wtf with a
        // NotAnError marker but still stored; for example left 10, right 10 logs and is kept
        // anyway.
        if (null == r || r.getLeft() >= r.getRight() || r.getTop() >= r.getBottom()) {
            Log.wtf("FaceData", "[setFaceRect]", new NotAnError("Invalid input face rect " + r));
        }

        // A null rect falls back to a default-constructed NativeFaceRect, so the setter never
        // leaves faceRect null.
        faceRect = r != null ? new NativeFaceRect(r) : new NativeFaceRect();
    }

    public void setMakeupData(final NativeFaceResult md)
    {
        // Replaces the result with a new object filled region by region; md must not be null.
        makeupData = copyMakeupData(md);
    }

    public void setSettings(final EffectSettings settings) {
        // Stores a copy made by the EffectSettings copy constructor, so settings must not be null.
        this.settings = new EffectSettings(settings);
    }

    public EffectSettings getSettings(){
        return this.settings;
    }

    /**
     * Builds an Android Rect from left, top, right, bottom; faceRect is public and can be set to
     * null directly, which is the only way to get absent.
     */
    public Optional<Rect> toRect(){
        if(null != faceRect){
            return Optional.of(new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom()));
        }
        return Optional.absent();
    }

    public static NativeFaceResult copyMakeupData(final NativeFaceResult input)
    {
        // Builds a new result and moves each of the twelve regions across with its getter and
        // setter pair.
        NativeFaceResult ret = new NativeFaceResult();

        ret.setFace(input.getFace());
        ret.setNose(input.getNose());
        ret.setMouth(input.getMouth());
        ret.setLeftEye(input.getLeftEye());
        ret.setRightEye(input.getRightEye());
        ret.setLeftEyebrow(input.getLeftEyebrow());
        ret.setRightEyebrow(input.getRightEyebrow());
        ret.setLeftEar(input.getLeftEar());
        ret.setRightEar(input.getRightEar());
        ret.setRightCheek(input.getRightCheek());
        ret.setLeftCheek(input.getLeftCheek());
        ret.setChin(input.getChin());

        return ret;
    }

    /**
     * Per-face effect parameters: two integer values, color and blend parameters, an index list,
     * an enabled flag, and geometry made of two matrices, a face size and face and eye shapes. The
     * geometry fields have only getters in this class.
     */
    public static final class EffectSettings{
        private int primaryValue = 0;
        private int secondaryValue = 0;
        private NativeColorParams colorParams = new NativeColorParams();
        private NativeBlendParams blendParams = new NativeBlendParams();
        private NativeIndexList indexList = new NativeIndexList();

        @SuppressWarnings("SameReturnValue")
        private boolean enabled;
        /** The face's motion and warp transforms; null until the engine gives them. */
        private NativeMatrix motionMatrix;
        private NativeMatrix warpMatrix;
        private int faceWidth;
        private int faceHeight;
        /** The face's outline and eye shapes; null until the engine gives them. */
        private FaceShape faceShape;
        private EyeShape leftEyeShape;
        private EyeShape rightEyeShape;

        public EffectSettings(){
        }

        /**
         * Color and blend params are rebuilt with their copy constructors and the index list
         * element by element, but matrices and shapes are assigned directly, so the copy shares
         * those objects with settings.
         */
        public EffectSettings(final EffectSettings settings){
            primaryValue = settings.primaryValue;
            secondaryValue = settings.secondaryValue;
            colorParams = new NativeColorParams(settings.colorParams);
            blendParams = new NativeBlendParams(settings.blendParams);
            setIndexList(settings.getIndexList());
            enabled = settings.enabled;
            motionMatrix = settings.motionMatrix;
            warpMatrix = settings.warpMatrix;
            faceWidth = settings.faceWidth;
            faceHeight = settings.faceHeight;
            faceShape = settings.faceShape;
            leftEyeShape = settings.leftEyeShape;
            rightEyeShape = settings.rightEyeShape;
        }

        public void setPrimaryValue(final int i){
            primaryValue = i;
        }

        public int getPrimaryValue() {
            return primaryValue;
        }

        public void setSecondaryValue(final int i){
            secondaryValue = i;
        }

        public int getSecondaryValue() {
            return secondaryValue;
        }

        @SuppressWarnings("unused")
        public void setColorParams(final NativeColorParams colorParams) {
            this.colorParams = new NativeColorParams(colorParams);
        }

        @SuppressWarnings("unused")
        public void setBlendParams(final NativeBlendParams blendParams) {
            this.blendParams = new NativeBlendParams(blendParams);
        }

        public void setEnabled(final boolean enabled){
            this.enabled = enabled;
        }

        /**
         * Replaces the list with a new one holding the same elements in the same order rather than
         * appending; indexList must not be null.
         */
        public void setIndexList(NativeIndexList indexList) {
            this.indexList = new NativeIndexList();
            for (int i = 0; i < indexList.size(); ++i) {
                this.indexList.add(indexList.get(i));
            }
        }

        /**
         * The getters return the live objects, so changes made through them alter this settings
         * object.
         */
        public NativeColorParams getColorParams(){
            return colorParams;
        }

        public NativeBlendParams getBlendParams(){
            return blendParams;
        }

        @SuppressWarnings("unused")
        public boolean isEnabled(){
            return enabled;
        }

        public NativeIndexList getIndexList(){
            return indexList;
        }

        public NativeMatrix getMotionMatrix() {
            return motionMatrix;
        }

        public NativeMatrix getWarpMatrix() {
            return warpMatrix;
        }

        public int getFaceWidth() {
            return faceWidth;
        }

        public int getFaceHeight() {
            return faceHeight;
        }

        public FaceShape getFaceShape() {
            return faceShape;
        }

        public EyeShape getLeftEyeShape() {
            return leftEyeShape;
        }

        public EyeShape getRightEyeShape() {
            return rightEyeShape;
        }
    }
}
