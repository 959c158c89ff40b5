package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.torletro.youcammakeup.jniproxy.StyleSetting;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Hangups;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

/**
 * Receives the starting state for a seek-bar change, scales it to the new position and queues the
 * apply on the toolbar executor.
 */
class MakeupLooksBottomToolbar$1$1 extends DefaultFutureCallback
{
	MakeupLooksBottomToolbar$1$1(MakeupLooksBottomToolbar$1 owner, int i, boolean z, HangupFilters.HangupFilter hFilter)
	{
		super();
		parent = owner;
		position = i;
		previewable = z;
		filter = hFilter;
	}

	public void onStateReady(final MakeupState f)  // Stores the resolved state and applies it at the seek bar value.
	{
		parent.toolbar.currentState = f;
		MakeupState f_1 = parent.toolbar.currentState;

		// The result is dropped if it has no style name or no longer matches the selected look,
		// compared case-insensitively. This stops an older selection from being applied.
		// currentState has already been overwritten even on this path.
		if (f_1.getStyleName() == null ||
				parent.toolbar.getLooksAdapter().getSelectedLook() == null ||
				!f_1.getStyleName().equalsIgnoreCase(parent.toolbar.getLooksAdapter().getSelectedLook().getGuid()))
		{
			return;
		}

		/** Apply look data */
		StyleSetting t = VenusHelper.toStyleSetting(f_1);
		// Intensity is scaled by the seek-bar position, and the same position is stored on the
		// resulting state.
		MakeupState f2 = VenusHelper.applyStyleSetting(f_1, VenusHelper.getInstance().scaleIntensity(t, position));

		f2.setIntensity(position);
		// A previewable change builds a preview task. Otherwise the makeup task is built without
		// preview.
		BeautifierTaskInfo info = previewable ?
				BeautifierTaskInfo.builder().preview().withMakeup().build() :
				BeautifierTaskInfo.builder().withMakeup().build();

		/** Apply the look task to the Stylist. */
		Stylist.StylistApply as = new Stylist.StylistApply.ApplyBuilder(f2, info).build();
		// Uses the same hang-up filter as the callback, so both the result and the later run are
		// gated on the same fragment and activity.
		parent.toolbar.getExecutor().execute(Hangups.wrapRunnable(filter, new MakeupLooksBottomToolbar$1$1$1(this, as, f2)));
		return;
	}

	@Override
	public void onSuccess(final Object obj)
	{
		onStateReady((MakeupState)obj);
	}

	@Override
	public void onFailure(Throwable throwable)
	{
		// A failed state lookup is turned into an AssertionError instead of being skipped.
		throw new AssertionError(throwable);
	}

	final MakeupLooksBottomToolbar$1 parent;

	final int position;

	final boolean previewable;

	final HangupFilters.HangupFilter filter;
}
