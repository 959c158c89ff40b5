/*
 * Lets the user pick which detected face to edit on a photo, or add a new one, and reports the
 * choice through a DismissListener. onCreate copies the UI and engine face lists and the current
 * index from FaceDataUnit, then wires the views; the bitmap given to setBitmap before creation is
 * the one drawn. Face rectangles are computed only once the PanZoomView is ready, by reposting to
 * the handler until then. Apply returns the dialog's working lists with any added faces, while
 * cancel removes added faces from the engine and returns FaceDataUnit's lists. Both paths close
 * through dismissWithResult because dismiss() itself throws.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.ymk.engine.MakeupFaceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSelectFaceEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.face.FaceDataUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

import w.FaceSwitcherView;
import ui.dialogs.BaseDialog;
import w.panzoomview.BaseImageView;
import w.panzoomview.PanZoomView;

/**
 * Display a dialog to switch faces.
 */
public class FaceSwitcherDialog extends BaseDialog {

    private static final String TAG = "FaceSwitcherDialog";

    /**
     * Working list shown to the user; faces added in this dialog are appended after the ones
     * loaded from FaceDataUnit.
     */
    private final List<MakeupFaceData> faces = new ArrayList<>();
    /**
     * Engine-side list kept in step with faces: each added face is appended to both.
     */
    private final List<MakeupFaceData> originalFaces = new ArrayList<>();

    /**
     * Bound to the constructing thread's looper; the retry posts from updateFaceRects run there.
     */
    private final Handler handler = new Handler();

    private PanZoomView panZoomView;
    private FaceSwitcherView faceSwitcherView;
    private View addFaceButton;
    private Bitmap bitmap;
    /**
     * Index into faces; starts at FaceDataUnit's current index and changes on a face tap or when a
     * face is added.
     */
    private int selectedIndex;
    /**
     * True from the start of an add-face flow until one of its callbacks runs, so lifecycle events
     * during that flow log no SHOW event.
     */
    private boolean isAddingFace;

    protected DismissListener listener;

    private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only ACTION_UP triggers cancel, so one back press runs the cancel path once;
            // consuming the up event keeps the dialog's own back handling from also running.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                cancelListener.onClick(null);
                return true;
            }
            return false;
        }
    };

    public FaceSwitcherDialog(final Activity activity) {
        super(activity, R.layout.face_switcher);

        // Skip the window animations
        if (getWindow() != null) {
            getWindow().setWindowAnimations(R.style.WindowNoAnimation);
        }

        // Each lifecycle event reported for the activity logs another SHOW event;
        // dismissWithResult unregisters the watcher so nothing is logged after the dialog closes.
        lifecycleWatcher = new ActivityLifecycleWatcher(activity) {
            protected void onLifecycleEvent() {
                // skip while adding a new face
                if (isAddingFace) {
                    return;
                }
                logShowEvent();
            }
        };
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initViews reaches faces and selectedIndex through updateFaceRects, so the
        // lists must be loaded first.
        loadFaceData();

        initViews();

        logShowEvent();
    }

    private void loadFaceData() {
        faces.addAll(FaceDataUnit.getUiFaces());
        originalFaces.addAll(FaceDataUnit.getEngineFaces());
        selectedIndex = FaceDataUnit.getCurrentIndex();
    }

    private List<MakeupFaceData> getFaces() {
        return this.faces;
    }

    private static void logShowEvent() {
        new YMKSelectFaceEvent.Builder(YMKSelectFaceEvent.Operation.SHOW).submit();
    }

    private void initViews() {
        // The activity must implement ClickThrottler.ThrottleHolder, otherwise this cast throws
        // ClassCastException.
        final ClickThrottler.ThrottleHolder throttleHolder = (ClickThrottler.ThrottleHolder) getActivity();
        final ClickThrottler throttle = throttleHolder.getThrottle();

        panZoomView = findViewById(R.id.faceSwitcherPanZoomView);
        panZoomView.setDrawingImage(bitmap);

        // faceSwitcherView is still null here, so this first call always takes the retry branch
        // and the rectangles are computed on a later pass of the message loop.
        updateFaceRects();

        faceSwitcherView = findViewById(R.id.faceSwitcherView);
        faceSwitcherView.setOnTouchListener(touchListener);

        setOnKeyListener(keyListener);

        // disable the view at the beginning, wait for panZoomView layout
        faceSwitcherView.setEnabled(false);

        View cancelButton = findViewById(R.id.faceSwitcherActionBarCancelButton);
        View applyButton = findViewById(R.id.faceSwitcherActionBarApplyButton);
        addFaceButton = findViewById(R.id.faceSwitcherActionBarAddFaceButton);

        addFaceButton.setVisibility(View.VISIBLE);

        applyButton.setOnClickListener(throttle.throttleClick(applyListener));
        cancelButton.setOnClickListener(throttle.throttleClick(cancelListener));
        addFaceButton.setOnClickListener(throttle.throttleClick(addFaceListener));
        // An intent extra from the launching activity chooses between the two titles; when absent
        // it counts as false.
        boolean hasNoApplyHairLiveEffect = (getActivity().getIntent().getBooleanExtra(
                "HAIR_CAM_IS_MULTI_FACE_AND_HAS_NOT_APPLY_LIVE_EFFECT", false));
        TextView titleText = findViewById(R.id.faceSwitcherTitle);
        titleText.setText(hasNoApplyHairLiveEffect
                ? PfCommon.getContext().getText(R.string.select_face_and_keep_hair_color)
                : PfCommon.getContext().getText(R.string.face_view_display_desc_select));
    }

    private void updateFaceRects() {
        // Needs both the switcher view and a laid-out pan-zoom image, because the rectangles
        // depend on that view's size and transform.
        if (faceSwitcherView != null && panZoomView.isReady()) {
            final List<RectF> rects = calculateFaceRectangles(panZoomView, panZoomView.getCurImageInfo());
            faceSwitcherView.setFaceRects(rects, selectedIndex);
            // panZoomView is ready, enable the view
            faceSwitcherView.setEnabled(true);
        } else {
            final Runnable retryTask = new Runnable() {
                @Override
                public void run() {
                    updateFaceRects();
                }
            };
            // Each failing run posts one more retry, so this keeps polling the message loop until
            // the pan-zoom view is ready.
            handler.post(retryTask);
        }
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    // Only lifting a finger selects; down and move events are consumed without
                    // effect.
                    final int i = faceSwitcherView.findFaceAt(event.getX(), event.getY());
                    if (i >= 0) {
                        faceSwitcherView.setSelectedFacePosition(i);
                        selectedIndex = i;
                    } else {
                        // A tap that hits no face starts adding one through the add button's
                        // listener, so its throttle and activity checks apply.
                        addFaceButton.performClick();
                    }
                    break;
            }

            // consume event here to prevent the event go to PanZoomView
            return true;
        }
    };

    private final View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "click apply button. current face index: " + selectedIndex + ", face list size: " + faces.size());
            new YMKSelectFaceEvent.Builder(YMKSelectFaceEvent.Operation.CONFIRM).submit();

            // Return the modified list
            closeDialog(DismissType.SELECT_FACE, selectedIndex, faces, originalFaces);
        }
    };

    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "click cancel button. current face index: " + selectedIndex + ", face list size: " + faces.size());
            new YMKSelectFaceEvent.Builder(YMKSelectFaceEvent.Operation.CANCEL).submit();

            // If manually added faces have been canceled by users,
            // remove those faces from the engine.
            deleteUnwantedFaces();

            // Closes with FaceDataUnit's own index and lists, so selection changes made in the
            // dialog are discarded.
            closeDialog(DismissType.USER_CANCELLED, FaceDataUnit.getCurrentIndex(), FaceDataUnit.getUiFaces(), FaceDataUnit.getEngineFaces());
        }

        // Delete unwanted faces on cancel.
        private void deleteUnwantedFaces() {

            int currentFaceCount = FaceSwitcherDialog.this.faces.size();
            int responseFaceCount = FaceDataUnit.getUiFaces().size();

            // Faces beyond FaceDataUnit's count were added in this dialog. Example: 2 faces at
            // open and 2 added gives size 4, so indices 3 and then 2 are deleted from the engine
            // by their face rectangles.
            if (currentFaceCount > FaceDataUnit.getUiFaces().size()) {
                for (int i = currentFaceCount - 1; i >= responseFaceCount; i--) {

                    final int ret = VenusHelper.getInstance().deleteFace(FaceSwitcherDialog.this.faces.get(i).faceRect);
                    Log.d(TAG, "deleteUnWantedFaceInfoFromVenus ret: " + ret);
                }
            }
        }
    };

    private final ActivityLifecycleWatcher lifecycleWatcher;

    private final View.OnClickListener addFaceListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Returns early when the activity's hang-up filter does not pass.
            if (!HangupFilters.forActivity(getActivity()).pass()) {
                return;
            }

            // Adding needs EditViewActivity's startAddFace; in any other activity the button does
            // nothing.
            if (!(getActivity() instanceof EditViewActivity)) {
                return;
            }

            int id = view.getId();
            if (id == R.id.faceSwitcherActionBarAddFaceButton) {
                new YMKSelectFaceEvent.Builder(YMKSelectFaceEvent.Operation.ADD_FACE_ICON).submit();
            } else if (id == R.id.faceSwitcherView) {
                new YMKSelectFaceEvent.Builder(YMKSelectFaceEvent.Operation.CLICK_TO_ADD_FACE).submit();
            }

            // Both callbacks clear this flag; faces.size() is passed as the index the new face
            // will take once appended.
            isAddingFace = true;
            ((EditViewActivity) getActivity()).startAddFace(faces.size(), null, new GLShaderFilter.AddFaceCallback() {
                @Override
                public void onCancelled() {
                    isAddingFace = false;
                    logShowEvent();
                }

                @Override
                public void onFaceReady(final MakeupFaceData data) {
                    isAddingFace = false;
                    // A face whose rectangle fails validation is dropped without being added and
                    // without a SHOW event; debuggable builds show a toast.
                    if (!FaceDataUnit.isValidFaceData(data.getFaceRect())) {
                        if (PfCommon.isDebuggable() && HangupFilters.forActivity(getActivity()).pass()) {
                            ((BaseFragmentActivity) getActivity()).showToast("invalid faceRect");
                        }
                        return;
                    } else {
                        logShowEvent();

                        faces.add(data);
                        originalFaces.add(data);
                        // The new face becomes the selection, and updateFaceRects redraws every
                        // rectangle including it.
                        selectedIndex = faces.size() - 1;
                        updateFaceRects();
                    }
                }
            });
        }
    };

    public void setListener(DismissListener l) {
        listener = l;
    }

    private List<RectF> calculateFaceRectangles(final View panzoomView, final BaseImageView.ViewerInfo viewerInfo) {
        List<RectF> rects = new ArrayList<>();

        final int[] parentLocation = new int[2];
        panzoomView.getLocationInWindow(parentLocation);
        // Only the vertical window offset of the pan-zoom view is applied to the rectangles below.
        final int y = parentLocation[1];

        if (viewerInfo == null) {
            Log.d(TAG, "FaceSwitcherDialog::calculateFaceRectangles(), error. viewerInfo == null");
        }
        // When viewerInfo is null, the log line above runs and requireNonNull then throws
        // NullPointerException. mapFaces receives the image size and orientation along with the
        // face list.
        final List<MakeupFaceData> faces = VenusHelper.mapFaces(
                Objects.requireNonNull(viewerInfo).imageWidth,
                viewerInfo.imageHeight,
                getFaces(), viewerInfo.imageOrientation
        );

        final float[] m = new float[9];
        viewerInfo.transform.getValues(m);

        // MSCALE_X is used for both axes, so the transform's scale is treated as uniform.
        final float scale = m[Matrix.MSCALE_X];
        // Example: a 1000 x 800 view with scale 0.5, translation (-400, -300) and window y 100
        // gives tx = 500 - 200 = 300 and ty = 400 - 150 + 100 = 350, so a face left edge of 200
        // lands at x = 400.
        final float tx = panzoomView.getWidth() / 2f + m[Matrix.MTRANS_X] * scale;
        final float ty = panzoomView.getHeight() / 2f + m[Matrix.MTRANS_Y] * scale + y;

        for (final MakeupFaceData face : faces) {
            final RectF rect = new RectF(
                    scale * face.getFaceRect().getLeft() + tx,
                    scale * face.getFaceRect().getTop() + ty,
                    scale * face.getFaceRect().getRight() + tx,
                    scale * face.getFaceRect().getBottom() + ty
            );
            rects.add(rect);
        }

        return rects;
    }

    private void closeDialog(DismissType type, int selectedIndex, List<MakeupFaceData> faces, List<MakeupFaceData> originalFaces) {
        Log.d(TAG, "closeDialog, type: " + type + ", face index: " + selectedIndex + ", face list size: " + faces.size());
        dismissWithResult(type, selectedIndex, faces, originalFaces);
    }

    @Override
    @Deprecated
    public void dismiss() {
        // Any direct dismiss() call throws; closing goes through dismissWithResult, which calls
        // super.dismiss() and notifies the listener.
        throw new UnsupportedOperationException();
    }

    private void dismissWithResult(DismissType type, int selectedIndex, List<MakeupFaceData> faces, List<MakeupFaceData> originalFaces) {
        // The dialog is dismissed and the watcher unregistered before the listener runs, so no
        // further SHOW events are logged once the result is delivered.
        super.dismiss();
        lifecycleWatcher.unregisterCallbacks();
        if (listener != null) {
            listener.onDismissed(type, selectedIndex, faces, originalFaces);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super skips Dialog's touch-outside cancel check, so
        // touches reaching the dialog never close it.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// DismissListener

    public enum DismissType {
        USER_CANCELLED,
        SELECT_FACE,
    }

    public interface DismissListener {
        /**
         * selectedIndex indexes faces; on USER_CANCELLED the index and lists come from
         * FaceDataUnit, and on SELECT_FACE from the dialog's working lists.
         */
        void onDismissed(DismissType type, int selectedIndex, List<MakeupFaceData> faces, List<MakeupFaceData> originalFaces);
    }
}
