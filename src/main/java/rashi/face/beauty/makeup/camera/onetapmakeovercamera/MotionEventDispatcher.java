/*
 * Feeds a view's touch events to two detectors: a GestureDetector whose listener sends confirmed
 * single taps and long presses to the CameraGestureHandler and flings to an optional
 * FlingGestureListener, and a ScaleGestureDetector that reports pinch scaling to the
 * CameraZoomView. onTouch records the touched view before feeding the detectors, so the tap and
 * long-press callbacks can pass that view to the handler.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraGestureHandler;

public class MotionEventDispatcher
  implements View.OnTouchListener
{
  private View currentView;
  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleDetector;
  
  public MotionEventDispatcher(Context context, final CameraGestureHandler gestureHandler, CameraZoomView zoomView, final FlingGestureListener flingListener)
  {
    this.gestureDetector = new GestureDetector(context, new FlingGestureListener.SimpleFlingListener()
    {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent event)
      {
        Log.i("MotionEventDispatcher", "onSingleTapConfirmed");
        return gestureHandler.onSingleTap(MotionEventDispatcher.this.currentView, event);
      }
      
      @Override
      public void onFling(FlingGestureListener.Direction direction)
      {
        // flingListener may be null, and then flings are dropped without effect.
        if (flingListener != null) {
          flingListener.onFling(direction);
        }
      }
      
      @Override
      public void onLongPress(MotionEvent event)
      {
        gestureHandler.onLongPress(MotionEventDispatcher.this.currentView, event);
      }
    });
    this.scaleDetector = new ScaleGestureDetector(context, zoomView);
  }
  
  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Must be set before the detectors run, because their callbacks read currentView.
    this.currentView = view;
    this.gestureDetector.onTouchEvent(event);
    this.scaleDetector.onTouchEvent(event);
    // Consuming every event keeps the whole gesture, from down to up, coming to this listener,
    // which both detectors need.
    return true;
  }
}
