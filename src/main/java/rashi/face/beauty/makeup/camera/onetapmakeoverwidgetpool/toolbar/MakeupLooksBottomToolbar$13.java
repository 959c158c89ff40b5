package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Tells a tap from a long press on a look item.
 */
class MakeupLooksBottomToolbar$13 implements LooksImageAdapter.OnItemTouchListener
{
	MakeupLooksBottomToolbar$13(MakeupLooksBottomToolbar mlooksbottomtoolbar)
	{
		super();
		toolbar = mlooksbottomtoolbar;
		// A press held 250 ms runs the long-press action. A press that comes down at 1000 ms and
		// is released at 1200 ms lasts 200 ms, so it is handled as a tap.
		longPressTimeout = 250L;
		position = -1;
		longPressRunnable = new MakeupLooksBottomToolbar$13$1(this);
	}

	private boolean isTouchInsideView(View view, float x, float y, float f2)
	{
		// Local bounds widened by f2 on every side.
		return x >= -f2 && y >= -f2 && x < (float)(view.getRight() - view.getLeft()) + f2 && y < (float)(view.getBottom() - view.getTop()) + f2;
	}

	final MakeupLooksBottomToolbar toolbar;

	private final Runnable longPressRunnable;
	int position;

	@Override
	public boolean onTouch(View view, MotionEvent event, int i) {
		lastEvent = event;
		position = i;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.downTime = System.currentTimeMillis();
			view.postDelayed(longPressRunnable, longPressTimeout);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (System.currentTimeMillis() - downTime < longPressTimeout)
			{
				view.removeCallbacks(longPressRunnable);
				MakeupLooksBottomToolbar.onLookPressed(toolbar, view, i);
			}
		}
		else if (!isTouchInsideView(view, event.getX(), event.getY(), ViewConfiguration.get(view.getContext()).getScaledTouchSlop()))
		{
			view.removeCallbacks(longPressRunnable);
		}
		return false;
	}

	MotionEvent lastEvent;
	private long longPressTimeout;
	private long downTime;
}
