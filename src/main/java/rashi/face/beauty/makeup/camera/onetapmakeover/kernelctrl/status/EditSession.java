package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.BiFunction;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.FineTuneToolBar;

/**
 * The edit history of one image: the states saved for it in order, the first being the original.
 * Only the current state keeps its image in memory; each earlier one is written to a dump file in
 * the session's folder when a newer one is saved, and read back when it is needed.
 */
public final class EditSession {

    private final long imageId;
    private final String dumpFolder;
    private final List<SessionState> states = new ArrayList<>();
    /** The index of the current state in states; -1 while there is none. */
    private int current = -1;
    /** The number given to the next state's dump file; the original has none ("_init"). */
    private int nextCount = -1;
    private int busy;
    /** Held by save() and step() through the whole change, so that neither runs inside the other. */
    private final Object saveLock = new Object();
    /** The face contour panel's colours, kept for the session; made by prepareFaceContourState. */
    private FaceContourPanel.PaletteColorState faceContourState;

    /**
     * @param tag names the session's folder below the working folder ("_global" gives
     *            "session_global")
     */
    public EditSession(long imageId, String tag) {
        this.imageId = imageId;
        this.dumpFolder = Globals.getWorkingFolder() + "/session" + tag;
    }

    public long getImageId() {
        return imageId;
    }

    /** The folder of the dump files, made when missing. */
    public String getDumpFolder() {
        new File(dumpFolder).mkdirs();
        return dumpFolder;
    }

    public synchronized boolean isInitialized() {
        return current >= 0;
    }

    /** Whether a save is running. */
    public synchronized boolean isBusy() {
        return busy > 0;
    }

    /** The current state, or null. */
    public synchronized SessionState getSessionState() {
        return current >= 0 ? states.get(current) : null;
    }

    /** The first state saved: the image as it was opened. */
    public synchronized SessionState getOriginalState() {
        return states.isEmpty() ? null : states.get(0);
    }

    /** The current state's info, or null. */
    public synchronized ImageStateInfo getCurrentInfo() {
        final SessionState state = getSessionState();
        return state != null ? state.getImageStateInfo() : null;
    }

    /** The tab of the current state; NONE while there is none. */
    public synchronized FineTuneToolBar.FineTuneTabType getTabType() {
        final SessionState state = getSessionState();
        return state != null ? state.getTabType() : FineTuneToolBar.FineTuneTabType.NONE;
    }

    /** Makes the face contour colour state when the session has none yet. */
    public synchronized void prepareFaceContourState() {
        if (faceContourState == null) {
            faceContourState = new FaceContourPanel.PaletteColorState();
        }
    }

    /** The face contour colour state; null until prepareFaceContourState. */
    public synchronized FaceContourPanel.PaletteColorState getFaceContourState() {
        return faceContourState;
    }

    public synchronized boolean canUndo() {
        return current > 0;
    }

    public synchronized boolean canRedo() {
        return current >= 0 && current < states.size() - 1;
    }

    /**
     * Makes the state before the current one (undo, back) or the one after it (redo) current;
     * returns whether it moved. The state left goes to its dump file, as save() sends it.
     */
    public boolean step(boolean back) {
        synchronized (saveLock) {
            final SessionState left;
            synchronized (this) {
                if (back ? !canUndo() : !canRedo()) {
                    return false;
                }
                left = getSessionState();
                current += back ? -1 : 1;
            }
            left.restoreDump();
            return true;
        }
    }

    /**
     * Saves the info and image as the new current state. States past the current one (left by an
     * undo) are dropped with their files, and the state it follows goes to its dump file.
     */
    public boolean save(ImageStateInfo info, BitmapInput image, FineTuneToolBar.FineTuneTabType tabType) {
        synchronized (this) {
            busy++;
        }
        try {
            synchronized (saveLock) {
                final SessionState previous;
                final int count;
                synchronized (this) {
                    while (states.size() > current + 1) {
                        deleteDump(states.remove(states.size() - 1));
                    }
                    previous = getSessionState();
                    count = nextCount++;
                }
                final SessionState state = SessionState.newBuilder()
                        .setEditSession(this)
                        .setCount(count)
                        .setImageStateInfo(info)
                        .setEngineImage(image)
                        .setPrevious(previous)
                        .setTabType(tabType)
                        .build();
                synchronized (this) {
                    states.add(state);
                    current = states.size() - 1;
                }
                if (previous != null) {
                    previous.restoreDump();
                }
                return true;
            }
        } finally {
            synchronized (this) {
                busy--;
            }
        }
    }

    /**
     * Saves as save() does unless skip tells that the current info and the new one are the same
     * state: then no state is added, but the info and image take the current state's place (the
     * original stays), so the current state is what is on the photo. Returns whether it added a
     * state. What skip throws is thrown on.
     */
    public boolean saveIfChanged(ImageStateInfo info, BitmapInput image, FineTuneToolBar.FineTuneTabType tabType,
                                 BiFunction<ImageStateInfo, ImageStateInfo, Boolean> skip) throws Exception {
        if (Boolean.TRUE.equals(skip.apply(getCurrentInfo(), info))) {
            replaceCurrent(info, image, tabType);
            return false;
        }
        return save(info, image, tabType);
    }

    /**
     * Puts a state of the info and image in place of the current one, past the original. As in
     * save(), states past the current one (left by an undo) are dropped with their files.
     */
    private synchronized void replaceCurrent(ImageStateInfo info, BitmapInput image, FineTuneToolBar.FineTuneTabType tabType) {
        if (current > 0) {
            while (states.size() > current + 1) {
                deleteDump(states.remove(states.size() - 1));
            }
            deleteDump(states.get(current));
            states.set(current, SessionState.newBuilder()
                    .setEditSession(this)
                    .setCount(nextCount++)
                    .setImageStateInfo(info)
                    .setEngineImage(image)
                    .setPrevious(states.get(current - 1))
                    .setTabType(tabType)
                    .build());
        }
    }

    /** Saves the fine-tune page's state as saveIfChanged does; a failing skip check fails the call. */
    public boolean setFineTuneState(ImageStateInfo info, BitmapInput image, FineTuneToolBar.FineTuneTabType tabType,
                                    BiFunction<ImageStateInfo, ImageStateInfo, Boolean> skip) {
        try {
            return saveIfChanged(info, image, tabType, skip);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An event that hands the current state to the panels, or null when there is none. */
    public ImageStateChangedEvent loadImageState() {
        final SessionState state = getSessionState();
        if (state == null) {
            return null;
        }
        return new ImageStateChangedEvent(imageId, state, state.getTabType(), ImageStateChangedEvent.ActionDirection.LOAD);
    }

    /** Drops every state, with its image and its dump file. */
    public synchronized void dispose() {
        for (SessionState state : states) {
            deleteDump(state);
        }
        states.clear();
        current = -1;
        nextCount = -1;
    }

    private static void deleteDump(SessionState state) {
        new File(state.detachDumpPath()).delete();
    }
}
