// Stand-in for the native makeup engine's proxy (the engine is native and not rebuilt here):
// what the live engine found in a frame.
package com.torletro.youcammakeup.jniproxy;

public class DetectionResult {

    private int faceCount;
    private FaceRectList faces = new FaceRectList();

    public DetectionResult() {
    }

    public DetectionResult(DetectionResult other) {
        faceCount = other.faceCount;
        faces = other.faces == null ? null : new FaceRectList(other.faces);
    }

    public int getFaceCount() {
        return faceCount;
    }

    public void setFaceCount(int value) {
        faceCount = value;
    }

    public FaceRectList getFaces() {
        return faces;
    }

    public void setFaces(FaceRectList value) {
        faces = value;
    }
}
