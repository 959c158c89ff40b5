/*
 * Holds the data types used around a face analysis. AnalysisRequest carries a source bitmap, one
 * face rectangle and landmark points, with result and overlay bitmaps and a Region set on it
 * later. Region stores bounds together with an acne grade and spot counts. Callback reports
 * completion, cancellation and the moment the image is ready, and ScoreListener receives a face
 * check result with a score.
 */
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceAnalysisInput {

    public static class AnalysisRequest {
        private final Bitmap sourceBitmap;
        private Bitmap resultBitmap;
        private Bitmap overlayBitmap;
        /**
         * Holds exactly one entry after construction, built from the first rectangle passed in.
         */
        private final List<FaceRect> faces = new ArrayList<>();
        /**
         * Defaults to Region.EMPTY instead of null.
         */
        private Region region = Region.EMPTY;
        /**
         * Stored as the caller's list, not a copy.
         */
        private final List<PointF> points;
        private NativeFaceResult nativeResult;


        public AnalysisRequest(Bitmap sourceBitmap, List<Rect> faceRects, List<PointF> points) {
            this.sourceBitmap = sourceBitmap;
            addFace(faceRects);
            this.points = points;
            nativeResult = new NativeFaceResult();
        }

        private void addFace(List<Rect> faceRects) {
            // Only the first rectangle is used; an empty list yields a zero-size rectangle at the
            // origin.
            Rect rect = CollectionUtils.isEmpty(faceRects) ? new Rect() : faceRects.get(0);
            FaceRect fr = new FaceRect();
            fr.setLeft(rect.left);
            fr.setTop(rect.top);
            fr.setRight(rect.right);
            fr.setBottom(rect.bottom);
            faces.add(fr);
        }

        public List<FaceRect> getFaces() {
            return faces;
        }

        public Bitmap getOverlayBitmap() {
            return overlayBitmap;
        }

        public void setOverlayBitmap(Bitmap overlayBitmap) {
            this.overlayBitmap = overlayBitmap;
        }

        public Region getRegion() {
            return region;
        }

        public void setRegion(Region region) {
            this.region = region;
        }

        public Bitmap getResultBitmap() {
            return resultBitmap;
        }

        public void setResultBitmap(Bitmap resultBitmap) {
            this.resultBitmap = resultBitmap;
        }

        public List<PointF> getPoints() {
            return points;
        }

        public Bitmap getSourceBitmap() {
            return sourceBitmap;
        }

    }

    public interface Callback {
        void onCompleted(AnalysisRequest request);
        void onCancelled();
        /** The picture is taken (before it is handed on in onCompleted). */
        void onImageReady();
    }

    public static class Region {
        private int left;
        private int top;
        private int right;
        private int bottom;

        /**
         * One shared instance serves as the default region of every request, so acne counts set on
         * it are seen through all of those requests.
         */
        public static Region EMPTY = new Region(0, 0, 0, 0);

        /**
         * Edges are stored as given; nothing checks that left <= right or top <= bottom.
         */
        public Region(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int left() {
            return left;
        }

        public int top() {
            return top;
        }

        public int right() {
            return right;
        }

        public int bottom() {
            return bottom;
        }

        /** What acne detection found in the region: its grade and the spots of each kind. */
        private int grade;
        private int pimpleCount;
        private int blackheadCount;
        private int pigmentedMarkCount;

        /**
         * Sets all four values at once; until it is called they are all zero.
         */
        public void setAcneCounts(int grade, int pimpleCount, int blackheadCount, int pigmentedMarkCount) {
            this.grade = grade;
            this.pimpleCount = pimpleCount;
            this.blackheadCount = blackheadCount;
            this.pigmentedMarkCount = pigmentedMarkCount;
        }

        public int getGrade() {
            return grade;
        }

        public int getPimpleCount() {
            return pimpleCount;
        }

        public int getBlackheadCount() {
            return blackheadCount;
        }

        public int getPigmentedMarkCount() {
            return pigmentedMarkCount;
        }
    }

    /**
     * Delivers a SkinCare face check result together with a float score.
     */
    public interface ScoreListener {
         void onScore(SkinCare.SkinCareCheckResult result, float score);
    }
}
