package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSavingPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.FavoriteLookInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LookImageViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Long-press action posted by the touch listener. It opens the look preview for the pressed
 * position when the rules below allow it.
 */
class MakeupLooksBottomToolbar$13$1 implements Runnable
{
	final MakeupLooksBottomToolbar$13 parent;

	MakeupLooksBottomToolbar$13$1(MakeupLooksBottomToolbar$13 $13)
	{
		super();
		parent = $13;
	}

	@Override
	public void run()
	{
		LookImageViewHolder lookImageViewHolder;
		// Preview rules are checked before any view or touch work.
		if (!shouldShowLookPreview())
		{
			return;
		}
		// The holder is null when the row is not bound. The preview also needs both the activity
		// and the fragment alive.
		lookImageViewHolder = LooksImageAdapter.findViewHolder(parent.toolbar.lookRecycler, parent.position);
		final Activity activity = parent.toolbar.getActivity();
		if (lookImageViewHolder == null ||
				!HangupFilters.isActivityAlive(activity) ||
				!HangupFilters.isFragmentAlive(parent.toolbar))
		{
			return;
		}
		// Ends the current press before the preview opens and starts it again afterwards.
		activity.dispatchTouchEvent(MotionEvent.obtain(
				parent.lastEvent.getDownTime(),
				parent.lastEvent.getEventTime(),
				MotionEvent.ACTION_UP,
				parent.lastEvent.getX(),
				parent.lastEvent.getY(),
				parent.lastEvent.getMetaState()));

		final LooksImageAdapter.LookItem lookItem = parent.toolbar.getLooksAdapter().getLookItem(parent.position);
		// Mode order is removable looks first, then subscriber-free looks for subscribers, then
		// non-favorite looks that are free or covered by a subscription. A look matching none of
		// these opens no preview.
		if (parent.toolbar.getLooksAdapter().isRemovableAt(parent.position))
		{
			openEditViewForLook(!parent.toolbar.getLooksAdapter().isCustomAt(parent.position) ? 96 : 64);
		}
		else if (IAPInfo.getInstance().isSubscribed() && lookItem != null && lookItem.isFreeForSubscribers())
		{
			openEditViewForLook(64);
		}
		else if (!lookImageViewHolder.isFavorite() && lookItem != null &&
				(!lookItem.isPremium() && !lookItem.isFreeForSubscribers() || IAPInfo.getInstance().isSubscribed()))
		{
			openEditViewForLook(32);
		}

		// Sent whether or not a preview was opened.
		activity.dispatchTouchEvent(MotionEvent.obtain(
				parent.lastEvent.getDownTime(),
				parent.lastEvent.getEventTime(),
				MotionEvent.ACTION_DOWN,
				parent.lastEvent.getX(),
				parent.lastEvent.getY(),
				parent.lastEvent.getMetaState()));
		return;
	}

	/**
	 * Checked in order. Positions -1 (the initial value) and 0 never preview, and a downloadable
	 * look that is not downloaded is refused. Premium looks need a subscription. Subscriber-free
	 * looks pass for subscribers before the update check, so a pending update does not block them.
	 */
	private boolean shouldShowLookPreview() {
		if (parent.position == -1 || parent.position == 0) return false;
		YMKPrimitiveData.PrimitiveResult primitiveResult = parent.toolbar.getLooksAdapter().getLookData(parent.position);
		if (primitiveResult.isDownloadRequired() && !primitiveResult.isDownloaded()) return false;
		LooksImageAdapter.LookItem lookItem = parent.toolbar.getLooksAdapter().getLookItem(parent.position);
		if (lookItem != null && lookItem.isPremium() && !IAPInfo.getInstance().isSubscribed()) return false;
		if (lookItem != null && lookItem.isFreeForSubscribers() && IAPInfo.getInstance().isSubscribed()) return true;
		if (primitiveResult.isUpdateRequired() && !primitiveResult.isDownloaded()) return false;
		return true;
	}

	private void openEditViewForLook(final int viewMode)
	{
		// Only an EditViewActivity host can show the preview. Any other host does nothing.
		if (!(parent.toolbar.getActivity() instanceof EditViewActivity)) {
			return;
		}
		final boolean isDefault = parent.toolbar.getLooksAdapter().isDefaultAt(parent.position);
		((EditViewActivity)parent.toolbar.getActivity()).showLookPreview(isDefault, viewMode, new MakeupLooksBottomToolbar$13$1$1(this, isDefault));
	}

	// add to favorite
	final void addToFavorite()
	{
		// The event is sent before the guid check, so it is recorded even when nothing is added.
		new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE).send();
		final String lookGuid = parent.toolbar.getLooksAdapter().getLookData(parent.position).getGuid();
		if (!TextUtils.isEmpty(lookGuid))
		{
			MakeupLooksBottomToolbar.addDisposable(parent.toolbar,
					PanelDataCenter.getLookCollectionFlags(lookGuid)
							.observeOn(AndroidSchedulers.mainThread())
							.a(
									(Consumer<FavoriteLookInfo>) favoriteLookInfo -> {
										onFavoriteAdded(lookGuid, favoriteLookInfo);
									},
									(Consumer<Throwable>) e -> {
										logAddToFavoriteError(e);
									}));
		}
	}

	private void onFavoriteAdded(final String lookGuid, final FavoriteLookInfo favoriteLookInfo) throws Exception
	{
		Log.d("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getLookGuid());
		// The adapter takes the guid from the result, while the favorite event and red dot below
		// use the requested guid.
		parent.toolbar.getLooksAdapter().addName(favoriteLookInfo.getLookGuid());
		parent.toolbar.refreshFavoriteState();
		refreshAfterFavoriteChange(true);
		MakeupLooksBottomToolbar.recordFavoriteEvent(
				lookGuid,
				parent.toolbar.getLooksAdapter().isCustomAt(parent.position) ? YMKApplyBaseEvent.FavoriteUse.MY_LOOK
						: YMKApplyBaseEvent.FavoriteUse.PF_LOOK);
		updateRedDotPreference(lookGuid);
	}

	private static void logAddToFavoriteError(Throwable e) throws Exception
	{
		Log.e("MakeupLooksBottomToolbar", "addToFavorite error: ", e);
	}

	private void updateRedDotPreference(String lookGuid)
	{
		// The general red dot is set at once. The live red dot is set only when the lookup yields
		// true.
		PreferenceHelper.setFavoriteRedDot(true);
		MakeupLooksBottomToolbar.addDisposable(parent.toolbar,
				PanelDataCenter.observeLiveSupported(lookGuid)
						.observeOn(AndroidSchedulers.mainThread())
						.a(
								(Consumer<Boolean>) b -> {
									logRedDotUpdate(b);
								}, (Consumer<Throwable>) e -> {
									logRedDotError(e);
								}));
	}

	private static void logRedDotUpdate(Boolean b) throws Exception
	{
		Log.d("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + b);
		if (b)
		{
			PreferenceHelper.setLiveFavoriteRedDot(true);
		}
	}

	private static void logRedDotError(Throwable e) throws Exception
	{
		Log.e("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", e);
	}

	// remove from favorite
	final void removeFromFavorite()
	{
		new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE).send();
		final String lookGuid = parent.toolbar.getLooksAdapter().getLookData(parent.position).getGuid();
		if (!TextUtils.isEmpty(lookGuid))
		{
			MakeupLooksBottomToolbar.addDisposable(parent.toolbar,
					PanelDataCenter.getLookCollectionPair(lookGuid)
							.observeOn(AndroidSchedulers.mainThread())
							.a(
									(Consumer<Pair<Boolean, Boolean>>) pair -> {
										onRemovedFromFavorite(lookGuid, pair);
									},
									(Consumer<Throwable>) e -> {
										logRemoveFromFavoriteError(e);
									}));
		}
	}

	private void onRemovedFromFavorite(final String lookGuid, final Pair pair) throws Exception
	{
		// A null flag counts as false. Nothing changes unless the first flag reports a removal.
		boolean removed = pair.first != null && (boolean)pair.first;
		boolean isTopLevelCollection = pair.second != null && (boolean)pair.second;
		Log.d("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
		if (removed)
		{
			// Read before removeName, while the adapter still holds this look at the position.
			final boolean custom = parent.toolbar.getLooksAdapter().isCustomAt(parent.position);
			parent.toolbar.getLooksAdapter().removeName(lookGuid);

			// User mode reloads the lists and fixes the selection. A top-level collection clears
			// the red dot state. Any other case only redraws.
			if (isUserMode())
			{
				removeFavoriteAt(parent.position, custom);
			}
			else if (isTopLevelCollection)
			{
				refreshAfterFavoriteChange(false);
			}
			else
			{
				parent.toolbar.getLooksAdapter().notifyLooksChanged();
				parent.toolbar.updateLookState(true);
				MakeupLooksBottomToolbar.refreshLookList(parent.toolbar, true);
			}

			MakeupLooksBottomToolbar.recordFavoriteEvent(lookGuid, YMKApplyBaseEvent.FavoriteUse.NO);
		}
	}

	private static void logRemoveFromFavoriteError(Throwable e) throws Exception
	{
		Log.e("MakeupLooksBottomToolbar", "removeFromFavorite error: ", e);
	}

	private boolean isUserMode()
	{
		return parent.toolbar.getAdapterMode() == LooksImageAdapter.Mode.USER;
	}

	private void removeFavoriteAt(final int removePosition, final boolean custom)
	{
		// Captured before the asynchronous reload so the consumer can compare it with the removed
		// position.
		final int selectedPosition = parent.toolbar.getLooksAdapter().getSelectedIndex();
		Log.d("MakeupLooksBottomToolbar", "Favorite remove position:" + removePosition + ", selected position:" + selectedPosition);
		MakeupLooksBottomToolbar.addDisposable(parent.toolbar,
				parent.toolbar.getLooksAdapter()
						.loadLookLists(false)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.a(
								new MakeupLooksBottomToolbar$13$1$2(this, removePosition, selectedPosition, custom),
								new MakeupLooksBottomToolbar$13$1$3(this, removePosition)));
	}

	/**
	 * Red dot first, then adapter, look state and list refresh. Passing false clears the red dot
	 * state.
	 */
	private void refreshAfterFavoriteChange(boolean hasFavorite) {
		parent.toolbar.setRedDotState(hasFavorite);
		parent.toolbar.getLooksAdapter().notifyLooksChanged();
		parent.toolbar.updateLookState(true);
		MakeupLooksBottomToolbar.refreshLookList(parent.toolbar, true);
	}
}
