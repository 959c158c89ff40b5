/*
 * Adapts a MotionEvent to TouchEventBase by forwarding per-pointer X and Y reads to the event held
 * by the base class, so TouchImageView reads pointer coordinates through one type.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view;

import android.view.MotionEvent;

public class TouchEventWrapper extends TouchEventBase
{
    protected TouchEventWrapper(MotionEvent motionEvent)
    {
        super(motionEvent);
    }

    @Override
    public float getX(int pointerIndex)
    {
        return event.getX(pointerIndex);
    }

    @Override
    public float getY(int pointerIndex)
    {
        return event.getY(pointerIndex);
    }
}
