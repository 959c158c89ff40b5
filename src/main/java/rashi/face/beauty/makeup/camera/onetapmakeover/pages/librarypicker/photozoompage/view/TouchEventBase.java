package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view;

import android.view.MotionEvent;

/**
 * Touch event seen by TouchImageView: the action and the first pointer's position come from the
 * MotionEvent, the pointer-indexed positions from the subclass.
 */
public abstract class TouchEventBase
{
    protected final MotionEvent event;

    protected TouchEventBase(MotionEvent motionEvent)
    {
        event = motionEvent;
    }

    public static TouchEventBase wrap(MotionEvent motionEvent)
    {
        return new TouchEventWrapper(motionEvent);
    }

    public int getAction()
    {
        return event.getAction();
    }

    public float getX()
    {
        return getX(0);
    }

    public float getY()
    {
        return getY(0);
    }

    public abstract float getX(int pointerIndex);

    public abstract float getY(int pointerIndex);
}
