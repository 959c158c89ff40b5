package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

// Aggregates touch and hover events from views and dispatches them to the registered listeners,
// either immediately or after recording them for a later replay.
public class TouchDispatcher implements ViewEventListener
{
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static class InstanceHolder
    {
        private static final TouchDispatcher instance = new TouchDispatcher();
    }

    /**
     * Generated once when the class loads.
     */
    public static UUID instanceId = UUID.randomUUID();

    public static TouchDispatcher getInstance()
    {
        return TouchDispatcher.InstanceHolder.instance;
    }

    // This notifies objects that an event was registered at a certain co-ordinate point.
    public interface MoveListener
    {
        void onMove(float x, float y);
    }

    // This notifies objects that an event was registered at a certain co-ordinate point.
    public interface DragListener
    {
        void onDrag(float x, float y);
    }

    // This notifies objects that an event was registered at a certain co-ordinate point.
    public interface TouchUpListener
    {
        void onTouchUp(float x, float y);
    }

    // This notifies objects that an event was registered at a certain co-ordinate point.
    public interface HoverListener
    {
        void onHover(float x, float y);
    }

    // This notifies objects that an event was registered at a certain co-ordinate point.
    public interface HoverEndListener
    {
        void onHoverEnd(float x, float y);
    }

    // Registered MoveListener objects
    private ArrayList<MoveListener> moveListeners = null;

    // Registered DragListener objects
    private ArrayList<DragListener> dragListeners = null;

    // Registered TouchUpListener objects
    private ArrayList<TouchUpListener> touchUpListeners = null;

    // Registered HoverListener objects
    private ArrayList<HoverListener> hoverListeners = null;

    // Registered HoverEndListener objects
    private ArrayList<HoverEndListener> hoverEndListeners = null;

    // touching/dragging
    private float downX, downY;
    private float lastX, lastY;
    private int pointerId;
    private View view;
    /**
     * Holds copies made with MotionEvent.obtain and owned by this class. It is null until
     * something is recorded, and onToggle recycles every copy and resets it to null.
     */
    private LinkedList<MotionEvent> recordedEvents = null;

    // Prevent direct instantiation
    private TouchDispatcher()
    {
        moveListeners = new ArrayList<>();
        dragListeners = new ArrayList<>();
        touchUpListeners = new ArrayList<>();
        hoverListeners = new ArrayList<>();
        hoverEndListeners = new ArrayList<>();
    }

    // Add an object to listen for move events
    public void addMoveListener(MoveListener listener)
    {
        // Adding a listener that is already registered does nothing, so each listener is notified
        // at most once per event.
        synchronized(this)
        {
            if (!moveListeners.contains(listener)) moveListeners.add(listener);
        }
    }

    // Remove an object from listening for move events
    public void removeMoveListener(MoveListener listener)
    {
        synchronized(this)
        {
            if (moveListeners.contains(listener)) moveListeners.remove(listener);
        }
    }

    // Add an object to listen for Touch up events
    public void addTouchUpListener(TouchUpListener listener)
    {
        synchronized(this)
        {
            if (!touchUpListeners.contains(listener)) touchUpListeners.add(listener);
        }
    }

    // Remove an object from listening for any Touch up events
    public void removeTouchUpListener(TouchUpListener listener)
    {
        synchronized(this)
        {
            if (touchUpListeners.contains(listener)) touchUpListeners.remove(listener);
        }
    }

    // Add an object to listen for Drag events
    public void addDragListener(DragListener listener)
    {
        synchronized(this)
        {
            if (!dragListeners.contains(listener)) dragListeners.add(listener);
        }
    }

    // Remove an object from listening for any Drag events
    public void removeDragListener(DragListener listener)
    {
        synchronized(this)
        {
            if (dragListeners.contains(listener)) dragListeners.remove(listener);
        }
    }

    // Add an object to listen for Hover events
    public void addHoverListener(HoverListener listener)
    {
        synchronized(this)
        {
            if (!hoverListeners.contains(listener)) hoverListeners.add(listener);
        }
    }

    // Remove an object from listening for any Hover events
    public void removeHoverListener(HoverListener listener)
    {
        synchronized(this)
        {
            if (hoverListeners.contains(listener)) hoverListeners.remove(listener);
        }
    }

    // Add an object to listen for Hover end events
    public void addHoverEndListener(HoverEndListener listener)
    {
        synchronized(this)
        {
            if (!hoverEndListeners.contains(listener)) hoverEndListeners.add(listener);
        }
    }

    // Remove an object from listening for any Hover end events
    public void removeHoverEndListener(HoverEndListener listener)
    {
        synchronized(this)
        {
            if (hoverEndListeners.contains(listener)) hoverEndListeners.remove(listener);
        }
    }

    // Send the move location to registered move listeners
    private void notifyMove(float x, float y)
    {
        // Listeners run while the list is being iterated under the lock. A callback must not add
        // or remove move listeners on the same thread, or the iteration throws
        // ConcurrentModificationException.
        synchronized(this)
        {
            for (MoveListener l: moveListeners) l.onMove(x, y);
        }
    }

    // Send the hover location to registered hover listeners
    private void notifyHover(float x, float y)
    {
        synchronized(this)
        {
            for (HoverListener l: hoverListeners) l.onHover(x, y);
        }
    }

    // Send the hover end location to registered hover end listeners
    private void notifyHoverEnd(float x, float y)
    {
        synchronized(this)
        {
            for (HoverEndListener l: hoverEndListeners) l.onHoverEnd(x, y);
        }
    }

    // Send the drag location to registered drag listeners
    private void notifyDrag(float x, float y)
    {
        synchronized(this)
        {
            for (DragListener l: dragListeners) l.onDrag(x, y);
        }
    }

    // Send the touch up location to registered touch up listeners
    private void notifyTouchUp(float x, float y)
    {
        synchronized(this)
        {
            for (TouchUpListener l: touchUpListeners) l.onTouchUp(x, y);
        }
    }

    // Handle action with pointer down mode
    private void onPointerDown(MotionEvent event, Boolean recording)
    {
        int idx = event.getActionIndex();
        // This pointer becomes the tracked one; later moves, ups and hovers react only to it.
        pointerId = event.getPointerId(idx);
        if (event.getPointerCount() > idx)
        {
            downX = event.getX(idx);
            downY = event.getY(idx);

            if (recording)
            {
                if (recordedEvents == null) recordedEvents = new LinkedList<MotionEvent>();
                // The incoming event may be reused after dispatch, so a copy is stored instead.
                recordedEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyMove(downX, downY);
            }
        }
    }

    // Handle an additional pointer going down; only reacts when it is at action index 0.
    private void onPrimaryPointerDown(MotionEvent event, Boolean recording)
    {
        // ACTION_DOWN equals 0, so this passes only for index 0. A second finger at a higher index
        // does not take over tracking.
        if (event.getActionIndex() != MotionEvent.ACTION_DOWN) {
            return;
        }
        int idx = event.getActionIndex();
        pointerId = event.getPointerId(idx);
        if (event.getPointerCount() > idx)
        {
            downX = event.getX(idx);
            downY = event.getY(idx);

            if (recording)
            {
                if (recordedEvents == null) recordedEvents = new LinkedList<MotionEvent>();
                recordedEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyMove(downX, downY);
            }
        }
    }

    private void onHoverMove(MotionEvent event)
    {
        // findPointerIndex returns -1 when the tracked pointer is absent from this event, so the
        // event is ignored.
        int idx = event.findPointerIndex(pointerId);
        if (idx == -1 ) return;

        if (event.getPointerCount() > idx)
        {
            float x = event.getX(idx);
            float y = event.getY(idx);

            // Repeated positions are not reported again. lastX/lastY are shared with the mouse-up
            // path below.
            if (x == lastX && y == lastY) return;

            lastX = x;
            lastY = y;

            notifyHover(lastX, lastY);
        }
    }

    private void onHoverExit(MotionEvent event)
    {
        int idx = event.findPointerIndex(pointerId);
        if (idx == -1 ) return;

        if (event.getPointerCount() > idx)
        {
            lastX = event.getX(idx);
            lastY = event.getY(idx);

            notifyHoverEnd(lastX, lastY);
        }
    }

    // Handle action where a pointer is down and move mode
    private void onPointerMove(MotionEvent event, Boolean recording)
    {
        int idx = event.findPointerIndex(pointerId);
        if (idx == -1 ) return;

        if (event.getPointerCount() > idx)
        {
            float x = event.getX(idx);
            float y = event.getY(idx);

            // Moves that leave the tracked pointer in place are dropped before recording, so they
            // are neither recorded nor replayed. downX/downY then hold the latest drag position.
            if (x == downX && y == downY) return;

            downX = x;
            downY = y;

            if (recording)
            {
                if (recordedEvents == null) recordedEvents = new LinkedList<MotionEvent>();
                recordedEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyDrag(downX, downY);
            }
        }
    }

    // Handle touch up mode
    private void onPointerUp(MotionEvent event, Boolean recording)
    {
        int idx = event.getActionIndex();
        // Ups from pointers other than the tracked one are ignored.
        if (event.getPointerId(idx) != pointerId) return;

        if (event.getPointerCount() > idx)
        {
            downX = event.getX(idx);
            downY = event.getY(idx);

            if (recording)
            {
                if (recordedEvents == null) recordedEvents = new LinkedList<MotionEvent>();
                recordedEvents.add(MotionEvent.obtain(event));
            }
            else
            {
                notifyTouchUp(downX, downY);
            }

            // A mouse is still over the view after release, so a hover is reported at the release
            // point, even while recording. Setting lastX/lastY here suppresses an immediate
            // hover-move at the same spot.
            if (event.getToolType(idx) == MotionEvent.TOOL_TYPE_MOUSE)
            {
                lastX = downX;
                lastY = downY;
                notifyHover(lastX, lastY);
            }
        }
    }

    @Override
    public void onTouch(MotionEvent event, Boolean recording)
    {
        // Actions not listed, such as ACTION_CANCEL, are ignored.
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                onPointerDown(event, recording);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPrimaryPointerDown(event, recording);
                break;
            case MotionEvent.ACTION_MOVE:
                onPointerMove(event, recording);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event, recording);
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                onHoverMove(event);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                onHoverExit(event);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        this.view = view;
    }

    @Override
    public void onToggle(Boolean replay) {
        if (recordedEvents != null && recordedEvents.size() > 0)
        {
            for (int i = 0; i < recordedEvents.size(); i++)
            {
                // Replay passes recording=false, so replayed events go to listeners in recorded
                // order and are not recorded again into the list being iterated.
                if (replay) onTouch(recordedEvents.get(i), false);
                // Every copy is recycled whether or not it was replayed; none may be used
                // afterwards.
                recordedEvents.get(i).recycle();
            }
        }
        // Reset so the next recording starts a fresh list.
        recordedEvents = null;
    }
}
