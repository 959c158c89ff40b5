package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;

/**
 * Completion callback for a look applied from the intensity seek bar. It runs after the stylist
 * finishes the queued task.
 */
class MakeupLooksBottomToolbar$1$1$1$1 extends MakeupLooksBottomToolbar.ApplyLookCallback
{
	final MakeupLooksBottomToolbar$1$1$1 parent;

	MakeupLooksBottomToolbar$1$1$1$1(final MakeupLooksBottomToolbar$1$1$1 owner)
	{
		owner.parentCallback.parent.toolbar.super();
		parent = owner;
	}

	@Override
	public void onSuccess(final Object obj)
	{
		onApplied((BeautifierTaskInfo) obj);
	}

	@Override
	public void onApplied(final BeautifierTaskInfo info)
	{
		// The applied state is stored first because the hair dye and status updates below both
		// read it from the toolbar.
		parent.parentCallback.parent.toolbar.appliedState = parent.state;

		if (parent.parentCallback.parent.toolbar.appliedState.getHairDye() != null)
		{
			parent.parentCallback.parent.toolbar.getLookPanel().updateHairDye(parent.parentCallback.parent.toolbar.appliedState.getHairDye());
		}
		KernelAccess.statusManager.update(parent.parentCallback.parent.toolbar.appliedState);
		// The base handler runs last, after the panel and status manager hold the new state.
		super.onApplied(info);
	}
}
