package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

/**
 * Error path for the favorite-removal reload. It only logs with the removed position, so the lists
 * and the selection stay as they were.
 */
class MakeupLooksBottomToolbar$13$1$3 implements Consumer
{
	MakeupLooksBottomToolbar$13$1$3(MakeupLooksBottomToolbar$13$1 $13$1, int i)
	{
		super();
		parent = $13$1;
		removedPosition = i;
	}

	public void logFavoriteRemoveError(final Throwable disposable)
			throws Exception
	{
		Log.e("MakeupLooksBottomToolbar", (new StringBuilder())
				.append("onFavoriteRemoved error for position: ")
				.append(removedPosition)
				.append(", with error: ")
				.toString(), disposable);
	}

	final MakeupLooksBottomToolbar$13$1 parent;

	final int removedPosition;

	@Override
	public void accept(final Object throwable)
			throws Exception
	{logFavoriteRemoveError((Throwable) throwable);
	}
}
