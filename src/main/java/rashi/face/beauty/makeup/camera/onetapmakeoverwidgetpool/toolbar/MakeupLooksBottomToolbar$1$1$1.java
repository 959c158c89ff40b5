package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.common.futures.FutureUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;

/**
 * Runs a prepared look task on the stylist.
 */
class MakeupLooksBottomToolbar$1$1$1 implements Runnable
{
	/**
	 * Holds a task that is already built, so running it later does not read toolbar state again.
	 */
	MakeupLooksBottomToolbar$1$1$1(MakeupLooksBottomToolbar$1$1 owner, Stylist.StylistApply as, MakeupState f)
	{
		parentCallback = owner;
		apply = as;
		state = f;
	}

	final MakeupLooksBottomToolbar$1$1 parentCallback;

	final MakeupState state;

	@Override
	public void run()
	{
		// The applying flag is set before the stylist call, so the look counts as applying as soon
		// as this runnable runs.
		MakeupLooksBottomToolbar.setApplyingLook(parentCallback.parent.toolbar, true);
		FutureUtils.attach(
				Stylist.getInstance().apply(apply),
				new MakeupLooksBottomToolbar$1$1$1$1(this));
	}

	final Stylist.StylistApply apply;
}
