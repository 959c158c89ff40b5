/*
 * Lets the user place three draggable markers over a photo, for the left eye, the right eye and
 * the centre of the mouth, and turns their positions into face data. FaceMarkerDrawable is
 * installed as both the overlay and the touch handler of the PanZoomView. It draws the marker
 * bitmaps and moves the one under the finger, showing a loupe and panning the view while a drag
 * lasts. On apply, buildFaceData reads the three marker positions and asks the native engine for
 * alignment data from the current image buffer. It then gathers the face rect, iris radius, wig
 * luminance, open-mouth flag and index list into a MakeupFaceData that is handed to the callback.
 * setBitmap must be called before the dialog is created, and setCallback before any button is
 * clicked.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FaceRectList;
import com.torletro.youcammakeup.jniproxy.IndexList;
import com.torletro.youcammakeup.jniproxy.IrisRadius;
import com.torletro.youcammakeup.jniproxy.NativeFaceResult;
import com.torletro.youcammakeup.jniproxy.UiVenus;
import com.torletro.youcammakeup.jniproxy.VenusPoint;
import com.torletro.youcammakeup.jniproxy.WigLuminance;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.Log;
import com.pf.common.utility.PaintUtils;
import com.pf.ymk.engine.MakeupFaceData;

import java.lang.ref.WeakReference;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

import ui.birdview.BirdView;
import ui.dialogs.BaseDialog;
import w.panzoomview.BaseImageView;
import w.panzoomview.Coordinates;
import w.panzoomview.PanZoomView;
import w.panzoomview.ViewSetting;

public class ManualAdjustDialog extends BaseDialog {
    private Bitmap sourceBitmap;
    /**
     * Created in onCreate; buildFaceData reads the markers held by this drawable.
     */
    private FaceMarkerDrawable markerDrawable;
    private PanZoomView panZoomView;
    private AdjustCallback callback;
    /**
     * Passed to getFaceInfos plus one, so a faceIndex of 0 asks for 1.
     */
    private int faceIndex;

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("ManualAdjustDialog", "click cancel button, isModelLoaded: " + VenusHelper.getInstance().isModelLoaded());
            // The callback is told before the dialog is dismissed, so a null callback throws
            // before dismiss runs.
            callback.onCancel();
            dismiss();
        }
    };

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("ManualAdjustDialog", "click apply button, isModelLoaded: " + VenusHelper.getInstance().isModelLoaded());
            // The static flag is set before the face data is built. onApply gets the
            // MakeupFaceData even when buildFaceData returns early, with only what was set up to
            // that point.
            EditViewActivity.manualAdjustApplied = true;
            callback.onApply(buildFaceData());
            dismiss();
        }
    };

    private final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ManualAdjustInfoDialog manualAdjustInfoDialog = new ManualAdjustInfoDialog(getActivity());
            manualAdjustInfoDialog.show();
        }
    };

    public ManualAdjustDialog(Activity activity) {
        super(activity, R.layout.manual_adjust_dialog);
    }

    public void setCallback(AdjustCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement ClickThrottler.ThrottleHolder, or this cast throws
        // ClassCastException. All three buttons share this one throttler.
        final ClickThrottler throttler = ((ClickThrottler.ThrottleHolder) getActivity()).getThrottle();
        final View cancelButton = findViewById(R.id.faceSwitcherActionBarCancelButton);
        final View applyButton = findViewById(R.id.faceSwitcherActionBarApplyButton);
        final View helpButton = findViewById(R.id.faceSwitcherActionBarHelpButton);
        helpButton.setVisibility(View.VISIBLE);

        applyButton.setOnClickListener(throttler.throttleClick(applyClickListener));
        cancelButton.setOnClickListener(throttler.throttleClick(cancelClickListener));
        helpButton.setOnClickListener(throttler.throttleClick(helpClickListener));

        panZoomView = findViewById(R.id.manualAdjustView);
        // sourceBitmap must already be set through setBitmap; the next line reads its width and
        // height.
        panZoomView.setDrawingImage(sourceBitmap);

        // Starting marker positions are computed from the bitmap's pixel size.
        markerDrawable = new FaceMarkerDrawable(panZoomView, sourceBitmap.getWidth(), sourceBitmap.getHeight());

        // The same object serves as overlay and touch handler, so drawing and dragging share the
        // one set of markers.
        ViewSetting viewSetting = new ViewSetting.Builder()
                .setOverlay((BaseImageView.OverlayDrawable) markerDrawable)
                .setTouchHandler((PanZoomView.TouchHandler) markerDrawable)
                .build();
        panZoomView.applySetting(viewSetting);

        final BirdView birdView = findViewById(R.id.manualAdjustBirdView);
        panZoomView.setBirdView(birdView);
        Log.d("ManualAdjustDialog", "onCreate isModelLoaded: " + VenusHelper.getInstance().isModelLoaded());
    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    /**
     * Always returns a MakeupFaceData(0). A missing image buffer, a nonzero alignment result, an
     * empty face rect list or an invalid face rect each returns it early. setMakeupData runs only
     * after alignment succeeds, and settings are attached only when every check passes.
     */
    private MakeupFaceData buildFaceData() {
        Log.d("ManualAdjustDialog", "setupAndReturnFaceData start, isModelLoaded: " + VenusHelper.getInstance().isModelLoaded());
        final MakeupFaceData faceData = new MakeupFaceData(0);
        long imageId = StatusManager.getInstance().getImageId();
        ViewEngine viewEngine = ViewEngine.getInstance();
        // Fetches the buffer of the image that StatusManager reports as current, at scale 1.0.
        BitmapInput bufferInput = viewEngine.getImageBuffer(imageId, 1.0, null);
        if (bufferInput == null || bufferInput.getImageBuffer() == null) {
            Log.e("ManualAdjustDialog", "setupAndReturnFaceData buffer is null!");
            return faceData;
        }

        // Index order is 0 left eye, 1 right eye, 2 mouth, matching the order the markers are
        // built in the drawable's constructor.
        PointF[] markerPoints = new PointF[3];
        for (int i = 0; i < 3; i++) {
            // The marker's x and y are read here. moveClamped stores them after clamping, so
            // they stay within the same range as the centre of bounds and hitArea.
            markerPoints[i] = new PointF(markerDrawable.markers[i].x, markerDrawable.markers[i].y);
        }


        final UiVenus uiVenus = VenusHelper.getUiVenus();
        // Left Eye, Right Eye, Mouth
        final PointF[] pointers = markerPoints;
        final PointF leftPt = pointers[0];
        final PointF rightPt = pointers[1];
        final PointF mouthPt = pointers[2];

        final NativeFaceResult nativeFaceResult = new NativeFaceResult();
        final VenusPoint LeftEye = new VenusPoint();
        LeftEye.setX(leftPt.x);
        LeftEye.setY(leftPt.y);
        final VenusPoint RightEye = new VenusPoint();
        RightEye.setX(rightPt.x);
        RightEye.setY(rightPt.y);
        final VenusPoint Mouth = new VenusPoint();
        Mouth.setX(mouthPt.x);
        Mouth.setY(mouthPt.y);

        Log.d("ManualAdjustDialog", "setupAndReturnFaceData leftEye = (" + LeftEye.getX() + ", " + LeftEye.getY()
                + "), rightEye = (" + RightEye.getX() + ", " + RightEye.getY()
                + "), mouth = (" + Mouth.getX() + ", " + Mouth.getY()
                + "), isModelLoaded: " + VenusHelper.getInstance().isModelLoaded()
        );
        Log.d("ManualAdjustDialog", "setupAndReturnFaceData buffer width: " + bufferInput.getWidth() + ", height: " + bufferInput.getHeight());

        // Only a result of 0 counts as success here; any other value ends the build with just the
        // empty face data.
        int result = uiVenus.manualGetFaceAlignmentData(bufferInput.getImageBuffer(), LeftEye, RightEye, Mouth, nativeFaceResult); // left eye, right eye, mouth
        Log.d("ManualAdjustDialog", "[setupFaceListManually] uiVenus.ManualGetFaceAlignmentData result=" + result);
        if (result != 0) {
            Log.d("ManualAdjustDialog", "[setupFaceListManually] ManualGetFaceAlignmentData failed");
            return faceData;
        }

        faceData.setMakeupData(nativeFaceResult);

        final FaceRectList faceRectArray = new FaceRectList();
        int iRet = uiVenus.getFaceInfos(faceIndex + 1, faceRectArray); // face index
        Log.d("ManualAdjustDialog", "[setupFaceListManually] uiVenus.GetFaceInfos iRet=" + iRet);
        if (faceRectArray.isEmpty()) {
            Log.d("ManualAdjustDialog", "[setupFaceListManually] faceRectList.size() == 0");
            return faceData;
        }

        // Takes the last rect in the list; the long size is cast to int for get.
        final FaceRect faceRect = new FaceRect(faceRectArray.get((int) (faceRectArray.size() - 1)));
        if (!FaceDataUnit.isValidFaceData(faceRect)) {
            Log.d("ManualAdjustDialog", "[setupFaceListManually] faceRect width/height invalid");
            return faceData;
        }

        // get color parameter (iris radius)
        final IrisRadius irisRadius = new IrisRadius();
        // The results of this call and of getAutoWigLuminanceParameter are only logged and do not
        // stop the build.
        result = uiVenus.getIrisRadius(faceRect, irisRadius);
        Log.d("ManualAdjustDialog", "[setupFaceListManually] face : uiVenus.GetIrisRadius result=" + result + " iris radius = " + irisRadius.getRadius());

        // get wig luminance
        final WigLuminance autoWigLuminance = new WigLuminance();
        result = uiVenus.getAutoWigLuminanceParameter(faceRect, autoWigLuminance);
        Log.d("ManualAdjustDialog", "[setupFaceListManually] face : uiVenus.GetAutoWigLuminanceParameter result=" + result + " wig luminance = " + autoWigLuminance.getLuminance());

        // get mouth open or not
        final boolean bIsOpenMouth = uiVenus.detectOpenMouth(faceRect);
        Log.d("ManualAdjustDialog", "[setupFaceListManually] face : uiVenus.DetectOpenMouth boolean = " + bIsOpenMouth);

        final IndexList indexList = VenusHelper.getInstance().getIndexList(faceRect);

        // The last two state arguments are passed as null.
        faceData.setState(faceRect, nativeFaceResult, null, null);

        // The iris radius, wig luminance, open-mouth flag and index list found above are bundled
        // into one settings object for the face.
        final MakeupFaceData.EffectSettings settings = new MakeupFaceData.EffectSettings();
        settings.setColorParams(irisRadius);
        settings.setBlendParams(autoWigLuminance);
        settings.setEnabled(bIsOpenMouth);
        settings.setIndexList(indexList);
        faceData.setSettings(settings);
        return faceData;
    }

    /**
     * Holds the view weakly, and each view call below is skipped once the view is gone. The marker
     * array, selection, drag flag and last touch point are shared between drawOverlay and onTouch.
     */
    private static class FaceMarkerDrawable extends BaseImageView.OverlayDrawable implements PanZoomView.TouchHandler {
        private final WeakReference<PanZoomView> viewRef;

        Paint paint = PaintUtils.newPaint();
        FaceMarker[] markers = new FaceMarker[3];
        FaceMarker selectedMarker;
        boolean dragging;
        float touchX, touchY;
        /**
         * Stays 0 until the first drawOverlay, which fixes it to the view scale at that moment.
         */
        float referenceScale;

        FaceMarkerDrawable(PanZoomView view, int width, int height) {
            super();
            viewRef = new WeakReference<>(view);

            // Left eye
            markers[0] = new FaceMarker();
            markers[0].bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.icon_eye);
            // Integer division places the markers. For a 900x600 bitmap, the left eye goes to
            // (300,200), the right eye to (600,200) and the mouth to (450,400).
            markers[0].moveClamped(width / 3, height / 3, width, height);
            // Right eye
            markers[1] = new FaceMarker();
            markers[1].bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.icon_eye);
            markers[1].moveClamped(width * 2 / 3, height / 3, width, height);
            // center point of mouth
            markers[2] = new FaceMarker();
            markers[2].bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.icon_mouth_n);
            markers[2].moveClamped(width / 2, height * 2 / 3, width, height);
        }

        @Override
        public void drawOverlay(Canvas canvas, BaseImageView.ViewState state) {
            // Keeps marker bitmaps from drawing outside the view's width and height.
            canvas.clipRect(0, 0, state.width, state.height);

            if (referenceScale == 0f) {
                referenceScale = state.scale;
            }

            // Marker size is relative to the first zoom level. If the first draw saw scale 0.5 and
            // the view is now at 1.0, each marker is drawn at half its bounds around the same
            // centre.
            final float scale = referenceScale / state.scale;
            for (final FaceMarker marker : markers) {
                canvas.drawBitmap(marker.bitmap, null, scaleMarkerRect(marker, scale), paint);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event, BaseImageView.ViewState state) {
            touchX = event.getX();
            touchY = event.getY();

            // The touch is normalised by view size before conversion. A null translation blocks
            // down and move handling, but not up or cancel.
            final Coordinates.Translation translation = toImageCoordinates(touchX / state.width, touchY / state.height, false);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && translation != null) {
                // Markers are tested in array order and the first hit wins, so where hit areas
                // overlap the left eye beats the right eye, which beats the mouth.
                for (final FaceMarker marker : markers) {
                    if (marker.hitArea.contains(touchX, touchY)) {
                        selectedMarker = marker;
                        // The marker jumps to the touch point as soon as the finger goes down, not
                        // only on the first move.
                        marker.moveClamped(touchX, touchY, state.width, state.height);
                        dragging = true;
                        showLoupe(touchX, touchY);
                        panTo(translation.x, translation.y);
                        invalidateSelf();
                        return true;
                    }
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging && translation != null) {
                selectedMarker.moveClamped(touchX, touchY, state.width, state.height);
                showLoupe(touchX, touchY);
                panTo(translation.x, translation.y);
                invalidateSelf();
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // The null check covers an up or cancel with no marker grabbed; every up or cancel
                // is consumed and ends the view's drag either way.
                if (selectedMarker != null)
                    selectedMarker.moveClamped(touchX, touchY, state.width, state.height);
                selectedMarker = null;
                dragging = false;
                endDrag();
                invalidateSelf();
                return true;
            }

            // Downs outside every hit area, and moves while not dragging, are left unconsumed.
            return false;
        }

        /**
         * Callers only reach this after selectedMarker is set; the loupe shows that marker's
         * bitmap at the touch point.
         */
        private void showLoupe(float x, float y) {
            Log.d("ManualAdjustDialog", "width: " + selectedMarker.bitmap.getWidth() + ", height: " + selectedMarker.bitmap.getHeight());
            final PanZoomView view = viewRef.get();
            if (view != null) {
                view.showLoupe((int) x, (int) y, selectedMarker.bitmap);
            }
        }

        private void panTo(float x, float y) {
            final PanZoomView view = viewRef.get();
            if (view != null) {
                view.panTo((int) x, (int) y);
            }
        }

        private void endDrag() {
            final PanZoomView view = viewRef.get();
            if (view != null) {
                view.endDrag();
            }
        }

        @Override
        public int getOpacity() {
            return 255;
        }

        /**
         * Alpha and colour filter requests are ignored; markers always draw with the shared paint.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        /**
         * Writes into the marker's own drawRect, so no rect is allocated per frame. The returned
         * rect is overwritten on the next call for that marker. For example, bounds 40 wide
         * centred at x=100 with scale 0.5 give left 90 and right 110.
         */
        private static RectF scaleMarkerRect(FaceMarker marker, float scale) {
            final float halfWidth = marker.bounds.width() / 2f;
            final float halfHeight = marker.bounds.height() / 2f;
            marker.drawRect.set(
                    marker.bounds.centerX() - halfWidth * scale,
                    marker.bounds.centerY() - halfHeight * scale,
                    marker.bounds.centerX() + halfWidth * scale,
                    marker.bounds.centerY() + halfHeight * scale
            );
            return marker.drawRect;
        }

        static class FaceMarker {
            float x, y;
            Bitmap bitmap;
            /**
             * bounds matches the bitmap size, hitArea is double it, and drawRect is scratch space
             * for scaleMarkerRect.
             */
            RectF bounds = new RectF(), hitArea = new RectF(), drawRect = new RectF();

            /**
             * Clamps each axis to [0, max]; moveClamped(-5, 700, 900, 600) stores (0, 600). bitmap
             * must be set first, and its integer half-size means a 41-pixel-wide bitmap gives
             * bounds 40 wide.
             */
            void moveClamped(float x, float y, float maxWidth, float maxHeight) {
                if (x < 0)
                    x = 0;
                if (y < 0)
                    y = 0;
                if (x > maxWidth)
                    x = maxWidth;
                if (y > maxHeight)
                    y = maxHeight;

                this.x = x;
                this.y = y;

                bounds.set(
                        x - bitmap.getWidth() / 2,
                        y - bitmap.getHeight() / 2,
                        x + bitmap.getWidth() / 2,
                        y + bitmap.getHeight() / 2
                );
                // hit area is twice the marker size
                hitArea.set(
                        x - bitmap.getWidth(),
                        y - bitmap.getHeight(),
                        x + bitmap.getWidth(),
                        y + bitmap.getHeight()
                );
            }
        }
    }

    /**
     * onCancel comes from the cancel button and onApply from the apply button, each called just
     * before the dialog dismisses itself.
     */
    public interface AdjustCallback {
        void onCancel();

        void onApply(MakeupFaceData makeupFaceData);
    }
}
