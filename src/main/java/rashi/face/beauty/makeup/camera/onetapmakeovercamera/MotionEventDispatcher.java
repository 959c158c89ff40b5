package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraGestureHandler;

/**
 * Passes each touch event to both a gesture detector and a scale detector. Taps, long presses and
 * flings go to the handlers, and pinch goes to CameraZoomView.
 */
public class MotionEventDispatcher
  implements View.OnTouchListener
{
  private View currentView;
  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleDetector;
  
  public MotionEventDispatcher(Context paramContext, final CameraGestureHandler paramGestureHandler, CameraZoomView paramCameraZoomView, final FlingGestureListener paramFlingGestureListener)
  {
    this.gestureDetector = new GestureDetector(paramContext, new FlingGestureListener.SimpleFlingListener()
    {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent paramAnonymousMotionEvent)
      {
        Log.i("MotionEventDispatcher", "onSingleTapConfirmed");
        return paramGestureHandler.onSingleTap(MotionEventDispatcher.this.currentView, paramAnonymousMotionEvent);
      }
      
      @Override
      public void onFling(FlingGestureListener.Direction paramAnonymousDirection)
      {
        // The fling listener is optional. When it is null, flings are ignored.
        if (paramFlingGestureListener != null) {
          paramFlingGestureListener.onFling(paramAnonymousDirection);
        }
      }
      
      @Override
      public void onLongPress(MotionEvent paramAnonymousMotionEvent)
      {
        paramGestureHandler.onLongPress(MotionEventDispatcher.this.currentView, paramAnonymousMotionEvent);
      }
    });
    this.scaleDetector = new ScaleGestureDetector(paramContext, paramCameraZoomView);
  }
  
  @Override
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    // Stored before dispatch, so tap and long-press callbacks receive the view that got this
    // event.
    this.currentView = paramView;
    this.gestureDetector.onTouchEvent(paramMotionEvent);
    this.scaleDetector.onTouchEvent(paramMotionEvent);
    // Always consumes the event. Returning true on ACTION_DOWN is what keeps the rest of the
    // gesture coming to this view.
    return true;
  }
}
