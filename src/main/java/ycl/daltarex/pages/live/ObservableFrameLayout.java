/*
 * A frame layout that hands all touch handling to a PipController while that controller reports
 * landscape, and behaves as a plain FrameLayout otherwise.
 */
package ycl.daltarex.pages.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ObservableFrameLayout
   extends FrameLayout
{
   PipController pipCtrl;

   public ObservableFrameLayout(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);
   }

   public ObservableFrameLayout(final Context context, final AttributeSet attrs, final int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean onInterceptTouchEvent(final MotionEvent ev)
   {
      // In landscape the controller decides interception, and intercepted events reach
      // onTouchEvent, which also goes to the controller. setPipCtrl must run before the first
      // touch, since pipCtrl is dereferenced without a check.
      if (pipCtrl.isLandscape()) return pipCtrl.onTouch(this, ev);
      return super.onInterceptTouchEvent(ev);
   }

   @Override
   public boolean onTouchEvent(final MotionEvent ev)
   {
      if (pipCtrl.isLandscape()) return pipCtrl.onTouch(this, ev);
      return super.onTouchEvent(ev);
   }

   public void setPipCtrl(final PipController pipCtrl) {
      this.pipCtrl = pipCtrl;
   }
}
