// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// the face tools of the engine. No face is detected in pixels; a face placed by hand (two eyes
// and the mouth) is kept, and its rectangle and landmarks are worked out from those points.
package com.torletro.youcammakeup.jniproxy;

public class UiVenus {

    /** The value the engine's calls return when they succeed. */
    public static final int OK = 0;
    public static final int NO_FACE = -1;

    private FaceRect manualFace;
    private float eyeDistance;

    /**
     * Places a face from the two eye centres and the mouth centre, and fills the result's eyes
     * and mouth.
     */
    public int manualGetFaceAlignmentData(Object image, VenusPoint leftEye, VenusPoint rightEye, VenusPoint mouth, NativeFaceResult result) {
        float dx = rightEye.getX() - leftEye.getX();
        float dy = rightEye.getY() - leftEye.getY();
        eyeDistance = (float) Math.sqrt(dx * dx + dy * dy);
        if (eyeDistance <= 0) {
            manualFace = null;
            return NO_FACE;
        }
        FaceRect rect = new FaceRect();
        rect.setLeft(Math.round(Math.min(leftEye.getX(), rightEye.getX()) - eyeDistance));
        rect.setRight(Math.round(Math.max(leftEye.getX(), rightEye.getX()) + eyeDistance));
        rect.setTop(Math.round(Math.min(leftEye.getY(), rightEye.getY()) - eyeDistance));
        rect.setBottom(Math.round(mouth.getY() + eyeDistance * 0.75F));
        manualFace = rect;

        result.setFace(rect);
        result.getLeftEye().setCenter(point(leftEye.getX(), leftEye.getY()));
        result.getRightEye().setCenter(point(rightEye.getX(), rightEye.getY()));
        float half = eyeDistance / 4;
        result.getMouth().setLeftCorner(point(mouth.getX() - half, mouth.getY()));
        result.getMouth().setRightCorner(point(mouth.getX() + half, mouth.getY()));
        return OK;
    }

    private static NativePoint point(float x, float y) {
        NativePoint p = new NativePoint();
        p.setX(x);
        p.setY(y);
        return p;
    }

    /** Adds the known faces (at most count) to the list and returns how many were added. */
    public int getFaceInfos(int count, FaceRectList faces) {
        if (manualFace == null || count <= 0) {
            return 0;
        }
        faces.add(manualFace);
        return 1;
    }

    /** An iris is taken as a tenth of the eye distance. */
    public int getIrisRadius(FaceRect face, IrisRadius radius) {
        if (manualFace == null) {
            return NO_FACE;
        }
        radius.setRadius(eyeDistance / 10);
        return OK;
    }

    /** A mid luminance, as no pixels are measured. */
    public int getAutoWigLuminanceParameter(FaceRect face, WigLuminance luminance) {
        luminance.setLuminance(0.5F);
        return OK;
    }

    /** Forgets the face placed at the rectangle. */
    public int deleteFace(NativeFaceRect face) {
        if (manualFace == null || manualFace.getLeft() != face.getLeft() || manualFace.getTop() != face.getTop()
                || manualFace.getRight() != face.getRight() || manualFace.getBottom() != face.getBottom()) {
            return NO_FACE;
        }
        manualFace = null;
        return OK;
    }

    public boolean detectOpenMouth(FaceRect face) {
        return false;
    }
}
