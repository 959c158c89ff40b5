package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Handles the reloaded look lists after a favorite is removed in user mode, and keeps the
 * selection pointing at the right item.
 */
class MakeupLooksBottomToolbar$13$1$2 implements Consumer
{
	MakeupLooksBottomToolbar$13$1$2(MakeupLooksBottomToolbar$13$1 $13$1, int i, int j, boolean flag)
	{
		super();
		parent = $13$1;
		removedPosition = i;
		selectedPosition = j;
		custom = flag;
	}

	final MakeupLooksBottomToolbar$13$1 parent;

	final int removedPosition;

	final int selectedPosition;

	final boolean custom;

	public void onFavoriteRemoved(final LooksImageAdapter.LookLists lookLists)
			throws Exception
	{
		Log.d("MakeupLooksBottomToolbar", (new StringBuilder())
				.append("onFavoriteRemoved succeed for position: ")
				.append(removedPosition)
				.toString());
		// The new lists are applied first, because the index shifts below refer to them.
		parent.parent.toolbar.getLooksAdapter().applyLists(lookLists);
		int i = selectedPosition;
		// Non-custom looks refresh the whole list instead of shifting the selected index.
		if (!custom)
		{
			parent.parent.toolbar.refreshLooks();
			if (parent.parent.toolbar.getLooksAdapter().isRefreshMode() && !parent.parent.toolbar.getLooksAdapter().selectedIndexSet())
			{
				parent.parent.toolbar.selectFirstLook();
			}
			parent.parent.toolbar.updateLookState(true);
			MakeupLooksBottomToolbar.refreshLookList(parent.parent.toolbar, true);
			return;
		} else
		{
			// Removing the selected look falls back to the original look at index 0. Removing one
			// before it shifts the selection down by one: selected 5 with 2 removed activates 4.
			// Removing one after it leaves the index unchanged.
			if (i == removedPosition)
			{
				MakeupLooksBottomToolbar.applyLookByName(parent.parent.toolbar, "default_original_looks", null, false);
				parent.parent.toolbar.getLooksAdapter().activateLook(0);
			} else
			if (i > removedPosition)
			{
				i--;
				parent.parent.toolbar.getLooksAdapter().activateLook(i);
			}
			// In refresh mode, the first look is selected if no index is set.
			if (parent.parent.toolbar.getLooksAdapter().isRefreshMode() && !parent.parent.toolbar.getLooksAdapter().selectedIndexSet())
			{
				parent.parent.toolbar.selectFirstLook();
			}
			parent.parent.toolbar.getLooksAdapter().notifyLooksChanged();
			parent.parent.toolbar.updateLookState(true);
			MakeupLooksBottomToolbar.refreshLookList(parent.parent.toolbar, true);
			return;
		}
	}

	@Override
	public void accept(Object obj)
			throws Exception
	{
		onFavoriteRemoved((LooksImageAdapter.LookLists) obj);
	}

}
