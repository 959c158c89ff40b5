package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.AbstractImageStateNotifier;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ImageStateObservable;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.ImageStateInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;

import w.BarrierView;

/**
 * The photo editor: the picked photo with the makeup panels and toolbars (fragments that extend
 * {@link EditHost}) around it.
 */
public class EditViewActivity extends BaseFragmentActivity {
    /** Set when the user comes back from a product item page, so the editor keeps its state. */
    public static boolean returnedFromItem;
    /** Set when the editor is left for a promotion page. */
    public static boolean leavingForPromo;
    /** Set once a manual face adjustment was applied in this editing session. */
    public static boolean manualAdjustApplied;
    /** Set once the help page was opened from a panel. */
    public static boolean helpOpened;

    private final List<ScanFaceCompleteObserver> scanFaceObservers = new ArrayList<>();
    private final BusySessions busySessions = new BusySessions();
    private BarrierView barrierView;
    private volatile boolean applyingStyle;
    /** Tells the editor's panels of each image state change (undo, redo, load). */
    private final AbstractImageStateNotifier imageStateNotifier = new AbstractImageStateNotifier() {
    };
    private final PanelStates panelStates = new PanelStates();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_view);
    }

    /** Hears once the face scan of the photo finished (null info: no usable face). */
    public interface ScanFaceCompleteObserver {
        void onScanFaceComplete(ImageStateInfo imageStateInfo, boolean isSmallFace);
    }

    public void addScanFaceObserver(ScanFaceCompleteObserver observer) {
        synchronized (scanFaceObservers) {
            scanFaceObservers.add(observer);
        }
    }

    public void removeScanFaceObserver(ScanFaceCompleteObserver observer) {
        synchronized (scanFaceObservers) {
            scanFaceObservers.remove(observer);
        }
    }

    /** Tells each observer (a copy of the list, since observers remove themselves). */
    protected void notifyScanFaceComplete(ImageStateInfo imageStateInfo, boolean isSmallFace) {
        List<ScanFaceCompleteObserver> observers;
        synchronized (scanFaceObservers) {
            observers = new ArrayList<>(scanFaceObservers);
        }
        for (ScanFaceCompleteObserver observer : observers) {
            observer.onScanFaceComplete(imageStateInfo, isSmallFace);
        }
    }

    public BusySessions getBusySessions() {
        return busySessions;
    }

    /** Applies a makeup state on the stylist; the style counts as applying until the caller clears it. */
    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistApply request) {
        setApplyingStyle(true);
        return Stylist.getInstance().apply(request);
    }

    public void setApplyingStyle(boolean applyingStyle) {
        this.applyingStyle = applyingStyle;
    }

    public AbstractImageStateNotifier getImageStateObservable() {
        return imageStateNotifier;
    }

    /** Whether the touch barrier is up over the editor. */
    public boolean isBarrierShown() {
        return barrierView != null && barrierView.getVisibility() == View.VISIBLE;
    }

    /**
     * Puts a touch barrier over the whole editor: every touch goes to the listener, which is told
     * whether it fell inside the given view.
     */
    public void showBarrier(View insideView, BarrierView.BarrierTouchListener listener) {
        if (barrierView == null) {
            barrierView = new BarrierView(this);
            addContentView(barrierView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        barrierView.setInsideView(insideView);
        barrierView.setOnBarrierTouchListener(listener);
        barrierView.setVisibility(View.VISIBLE);
        barrierView.bringToFront();
    }

    public void hideBarrier() {
        if (barrierView != null) {
            barrierView.setVisibility(View.GONE);
            barrierView.reset();
        }
    }

    /** The busy periods of entering a panel: loading its data, building its UI, running its task. */
    public static final class BusySessions {
        public final SessionGroup loadSession = new SessionGroup();
        public final SessionGroup uiSession = new SessionGroup();
        public final SessionGroup taskSession = new SessionGroup();
    }

    /** Sessions that end together: close() closes each one added so far. */
    public static final class SessionGroup implements BusySession {
        private final List<BusySession> sessions = new ArrayList<>();

        public synchronized void add(BusySession session) {
            sessions.add(session);
        }

        @Override
        public void close() {
            List<BusySession> closing;
            synchronized (this) {
                closing = new ArrayList<>(sessions);
                sessions.clear();
            }
            for (BusySession session : closing) {
                session.close();
            }
        }
    }

    /** What a panel keeps of itself while it is away, by beauty mode. */
    public interface PanelState {
    }

    /** The panels' kept states, by beauty mode, for as long as the editor lives. */
    public static final class PanelStates {
        private final Map<BeautyMode, PanelState> states = new EnumMap<>(BeautyMode.class);

        public PanelState getState(BeautyMode mode) {
            return states.get(mode);
        }

        public void putState(BeautyMode mode, PanelState state) {
            states.put(mode, state);
        }
    }

    public PanelStates getPanelStates() {
        return panelStates;
    }

    /** The long-press look preview's actions. */
    public interface LookPreviewListener {
        void onFavoriteToggle();

        void onApplyLook();

        void onClose();
    }

    /** A fragment hosted by the editor: its panels and toolbars. */
    public abstract static class EditHost extends Fragment {
        /** The editor this fragment is in, or null when it is not in one. */
        public EditViewActivity getEditActivity() {
            return getActivity() instanceof EditViewActivity ? (EditViewActivity) getActivity() : null;
        }

        /** The editor's image state changes; the host must be in the editor. */
        public ImageStateObservable getImageStateObservable() {
            return getEditActivity().getImageStateObservable();
        }

        /** Applies through the editor, or on the stylist directly when not in one. */
        public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistApply request) {
            final EditViewActivity activity = getEditActivity();
            return activity != null ? activity.applyStyle(request) : Stylist.getInstance().apply(request);
        }
    }
}
