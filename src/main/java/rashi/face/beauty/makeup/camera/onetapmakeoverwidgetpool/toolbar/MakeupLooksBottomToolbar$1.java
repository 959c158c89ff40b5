package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Hangups;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LookApplyHelper;

/**
 * Look intensity seek bar. Each user change re-applies the selected look at the new value.
 */
class MakeupLooksBottomToolbar$1 extends SeekBarUnit.LooksSeekBarUnit
{
	MakeupLooksBottomToolbar$1(MakeupLooksBottomToolbar toolbar, View view)
	{
		super(view);
		this.toolbar = toolbar;
	}

	@Override
	protected void onChanged(int i, boolean flag, boolean flag1)
	{
		// Only changes where the first flag is true start an event session and apply. All other
		// changes are ignored.
		if (flag)
		{
			YMKApplyBaseEvent.beginSession();
			// The second flag is inverted: when it is true, the task is built without preview.
			applyChange(i, !flag1);
			return;
		} else
		{
			return;
		}
	}

	@Override
	protected boolean isLocked()
	{
		return toolbar.isLooksLocked();
	}

	private void applyChange(final int value, final boolean previewable)
	{
		MakeupLooksBottomToolbar.setLoading(toolbar, true);
		final String appliedLookGuid = toolbar.appliedState.getStyleName();
		ListenableFuture<MakeupState> futureToSetOriginalState = null;
		// Picks the base state. It uses the applied look when that differs from the current one,
		// then the pending guid when the current state has no name, and otherwise the current
		// state as is. Example: applied "A" and current "B" loads A's original settings.
		if (!TextUtils.isEmpty(appliedLookGuid) && !appliedLookGuid.equals(toolbar.currentState.getStyleName()))
		{
			futureToSetOriginalState = LookApplyHelper.prepareOriginalLookSettingAsync(appliedLookGuid);
		} else if (!TextUtils.isEmpty(toolbar.pendingGuid) && TextUtils.isEmpty(toolbar.currentState.getStyleName()))
		{
			futureToSetOriginalState = LookApplyHelper.prepareOriginalLookSettingAsync(toolbar.pendingGuid);
		} else
		{
			futureToSetOriginalState = Futures.<MakeupState>immediateFuture(toolbar.currentState);
		}

		// Both the fragment and its activity must pass. The filter is also handed on to guard the
		// queued run.
		final HangupFilters.HangupFilter nonHangupFilter = Hangups.allOf(Hangups.forFragment(toolbar), Hangups.forActivity(toolbar.getActivity()));

		FutureUtils.attach(
				futureToSetOriginalState,
				Hangups.wrapCallback(nonHangupFilter, new MakeupLooksBottomToolbar$1$1(this, value, previewable, nonHangupFilter)));
		return;	}

	final MakeupLooksBottomToolbar toolbar;

}
