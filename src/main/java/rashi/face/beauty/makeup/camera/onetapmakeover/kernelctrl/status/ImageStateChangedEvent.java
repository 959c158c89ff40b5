package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.FineTuneToolBar;

/**
 * Tells the panels that the edit state of an image has moved: which state is now current, which
 * one it replaced, and what moved it.
 */
public final class ImageStateChangedEvent {

    public enum ActionDirection {
        /** A new state was applied. */
        APPLY,
        /** Another face of the image was selected. */
        FACE_CHANGED,
        /** The state was loaded back from the session. */
        LOAD
    }

    private final long imageId;
    private final SessionState sessionState;
    private final SessionState previousState;
    private final FineTuneToolBar.FineTuneTabType tabType;
    private final ActionDirection action;

    public ImageStateChangedEvent(long imageId, SessionState sessionState,
                                  FineTuneToolBar.FineTuneTabType tabType, ActionDirection action) {
        this(imageId, sessionState, null, tabType, action);
    }

    public ImageStateChangedEvent(long imageId, SessionState sessionState, SessionState previousState,
                                  FineTuneToolBar.FineTuneTabType tabType, ActionDirection action) {
        this.imageId = imageId;
        this.sessionState = sessionState;
        this.previousState = previousState;
        this.tabType = tabType;
        this.action = action;
    }

    public long getImageId() {
        return imageId;
    }

    /** The state that is current now; null when the session holds none. */
    public SessionState getSessionState() {
        return sessionState;
    }

    /** The state that was current before, or null. */
    public SessionState getPreviousState() {
        return previousState;
    }

    public FineTuneToolBar.FineTuneTabType getTabType() {
        return tabType;
    }

    public ActionDirection getAction() {
        return action;
    }

    /**
     * Whether the panels must drop the beauty mode the stylist is in: the state did not come from
     * an apply in the panel (it was loaded back, or another face was picked).
     */
    public boolean isResetRequired() {
        return action != ActionDirection.APPLY;
    }

    /** Whether there is a current state and it is not the one that was current before. */
    public boolean isStateChanged() {
        return sessionState != null && sessionState != previousState;
    }

    @Override
    public String toString() {
        return "imageId=" + imageId + ", action=" + action + ", tabType=" + tabType + ", state={ " + sessionState + " }";
    }
}
