package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;

/**
 * Actions from the long-press look preview for one position.
 */
class MakeupLooksBottomToolbar$13$1$1 implements EditViewActivity.LookPreviewListener
{
	MakeupLooksBottomToolbar$13$1$1(MakeupLooksBottomToolbar$13$1 $13$1, boolean flag)
	{
		super();
		parent = $13$1;
		isDefault = flag;
	}

	@Override
	public void onFavoriteToggle()
	{
		// isDefault was captured when the preview opened. When it is true, the toggle removes the
		// favorite; otherwise it adds one.
		if (isDefault)
		{
			parent.removeFromFavorite();
			return;
		} else
		{
			parent.addToFavorite();
			return;
		}
	}

	final MakeupLooksBottomToolbar$13$1 parent;

	final boolean isDefault;

	@Override
	public void onApplyLook()
	{
		// Repeated apply taps are ignored while favoriteLock is held. The lock is taken before
		// applyLookAt starts.
		if (parent.parent.toolbar.favoriteLock.isLocked())
		{
			return;
		} else
		{
			parent.parent.toolbar.favoriteLock.setLocked(true);
			parent.parent.toolbar.applyLookAt(parent.parent.position);
			return;
		}
	}

	@Override
	public void onClose()
	{
		if (parent.parent.toolbar.getLooksAdapter().isRefreshMode())
		{
			parent.parent.toolbar.getLooksAdapter().setRefreshMode(false);
			return;
		} else
		{
			return;
		}
	}
}
