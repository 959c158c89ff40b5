package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.StyleSetting;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKApplyBaseEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSavingPageEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.favorite.FavoriteLookInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.debug.DebugTrace;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierTaskInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SeekBarUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.LookApplyHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LookImageViewHolder;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel.LooksImageAdapter;

/**
 * Bottom toolbar of the editor's Looks room: the look list, the look intensity seek bar, and the
 * long-press look preview with its favorite actions.
 */
public class MakeupLooksBottomToolbar extends ToolbarFragment
{
	private static final String TAG = "MakeupLooksBottomToolbar";

	/** Position of the original look (no look), first in the list. */
	private static final int DEFAULT_INDEX = 0;

	/** The state last applied by the stylist; the seek bar starts from it when the look changed. */
	MakeupState appliedState = new MakeupState();
	/** The state the seek bar last resolved. */
	MakeupState currentState = new MakeupState();
	/** Guid of a look chosen before its state was loaded. */
	String pendingGuid;
	RecyclerView lookRecycler;
	/** Held from a preview's apply tap until the apply ends, so repeated taps are ignored. */
	final FavoriteLock favoriteLock = new FavoriteLock();

	private LooksImageAdapter looksAdapter;
	private LooksImageAdapter.Mode adapterMode = LooksImageAdapter.Mode.USER;
	private IntensitySeekBar seekBar;
	private View loadingView;
	private View favoriteRedDot;
	private boolean applyingLook;
	private boolean loading;
	/** One look apply at a time, in the order the seek bar queued them. */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final CompositeDisposable disposables = new CompositeDisposable();

	/** The toolbar index of a state with no look chosen. */
	public static int getDefaultIndex()
	{
		return DEFAULT_INDEX;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.toolbar_makeup_looks_bottom;
	}

	/**
	 * The looks room has one list for every makeup mode; it shows in the looks mode only. Entered for a
	 * downloaded look the editor was opened to use (DownloadUseUtils), it puts that look on, once.
	 */
	@Override
	protected void onModeChanged(MakeupMode current)
	{
		setHidden(current != MakeupMode.LOOKS);
		final DownloadUseUtils.UseTemplate template = DownloadUseUtils.getUseTemplate(getActivity());
		if (current == MakeupMode.LOOKS && template != null && template.makeupMode == MakeupMode.LOOKS)
		{
			DownloadUseUtils.recordDownloadUse(getActivity());
			applyLookByName(this, template.typeGUID, null, false);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		lookRecycler = view.findViewById(R.id.looks_recycler_view);
		loadingView = view.findViewById(R.id.looks_loading);
		favoriteRedDot = view.findViewById(R.id.looks_favorite_red_dot);
		seekBar = new IntensitySeekBar(this, view);
		looksAdapter = new LooksImageAdapter(getActivity(), new LookTouchListener(this));
		lookRecycler.setAdapter(looksAdapter);
		refreshLooks();
	}

	@Override
	public void onDestroyView()
	{
		disposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		((ExecutorService) executor).shutdown();
		super.onDestroy();
	}

	LooksImageAdapter getLooksAdapter()
	{
		return looksAdapter;
	}

	/** The looks panel: its list of looks. */
	LooksImageAdapter getLookPanel()
	{
		return looksAdapter;
	}

	/** Titles the intensity seek bar with the name of the look applied by guid. */
	static void applyTemplate(MakeupLooksBottomToolbar toolbar, String lookName)
	{
		final View view = toolbar.getView();
		if (view != null)
		{
			((TextView) view.findViewById(R.id.seekbarTitleText)).setText(lookName);
		}
	}

	LooksImageAdapter.Mode getAdapterMode()
	{
		return adapterMode;
	}

	Executor getExecutor()
	{
		return executor;
	}

	/** The seek bar is locked while a look is being applied. */
	boolean isLooksLocked()
	{
		return applyingLook;
	}

	static void setApplyingLook(MakeupLooksBottomToolbar toolbar, boolean applying)
	{
		toolbar.applyingLook = applying;
	}

	static void setLoading(MakeupLooksBottomToolbar toolbar, boolean loading)
	{
		toolbar.loading = loading;
		if (toolbar.loadingView != null)
		{
			toolbar.loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	static void addDisposable(MakeupLooksBottomToolbar toolbar, Disposable disposable)
	{
		toolbar.disposables.add(disposable);
	}

	/** Reloads the look lists into the adapter. */
	void refreshLooks()
	{
		addDisposable(this, looksAdapter.loadLookLists(false)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(lookLists -> {
					looksAdapter.applyLists(lookLists);
					refreshLookList(this, true);
				}, LogErrorConsumer.INSTANCE));
	}

	void selectFirstLook()
	{
		looksAdapter.activateLook(DEFAULT_INDEX);
	}

	/** Shows the seek bar while a look other than the original is selected. */
	void updateLookState(boolean enabled)
	{
		final boolean hasLook = looksAdapter.getSelectedIndex() > DEFAULT_INDEX;
		seekBar.setVisibility(enabled && hasLook ? View.VISIBLE : View.GONE);
	}

	/** Redraws the list; with scrollToSelected, scrolls the selected look into view. */
	static void refreshLookList(MakeupLooksBottomToolbar toolbar, boolean scrollToSelected)
	{
		final int selected = toolbar.looksAdapter.getSelectedIndex();
		if (scrollToSelected && selected >= 0)
		{
			toolbar.lookRecycler.smoothScrollToPosition(selected);
		}
	}

	void refreshFavoriteState()
	{
		setRedDotState(true);
	}

	void setRedDotState(boolean hasFavorite)
	{
		PreferenceHelper.setFavoriteRedDot(hasFavorite);
		if (favoriteRedDot != null)
		{
			favoriteRedDot.setVisibility(hasFavorite ? View.VISIBLE : View.GONE);
		}
	}

	/** Favorite use of the applied look, sent with its later apply events. */
	static void recordFavoriteEvent(String lookGuid, YMKApplyBaseEvent.FavoriteUse favoriteUse)
	{
		YMKApplyBaseEvent.setFavoriteUse(favoriteUse);
	}

	/** A tap on a look: selects and applies it. */
	static void onLookPressed(MakeupLooksBottomToolbar toolbar, View view, int position)
	{
		YMKApplyBaseEvent.beginSession();
		toolbar.applyLookAt(position);
	}

	void applyLookAt(int position)
	{
		looksAdapter.activateLook(position);
		applyLookByName(this, looksAdapter.getLookData(position).getGuid(), null, false);
	}

	/**
	 * Loads the look's original settings and applies them on the stylist; onApplied runs after
	 * StyleAppliedCallback. With preview, the task is built as a preview.
	 */
	static void applyLookByName(final MakeupLooksBottomToolbar toolbar, final String guid, @Nullable final Runnable onApplied, final boolean preview)
	{
		toolbar.pendingGuid = guid;
		setLoading(toolbar, true);
		final HangupFilters.HangupFilter filter = HangupFilters.forFragmentAndActivity(toolbar);
		FutureUtils.attach(LookApplyHelper.prepareOriginalLookSettingAsync(guid), HangupFilters.wrapCallback(filter, new DefaultFutureCallback<MakeupState>()
		{
			@Override
			public void onSuccess(MakeupState state)
			{
				toolbar.currentState = state;
				final BeautifierTaskInfo info = preview ?
						BeautifierTaskInfo.builder().preview().withMakeup().build() :
						BeautifierTaskInfo.builder().withMakeup().build();
				setApplyingLook(toolbar, true);
				FutureUtils.attach(Stylist.getInstance().apply(new Stylist.StylistApply.ApplyBuilder(state, info).build()),
						HangupFilters.wrapCallback(filter, new StyleAppliedCallback(toolbar, state, guid)
						{
							@Override
							public void onApplied(BeautifierTaskInfo taskInfo)
							{
								super.onApplied(taskInfo);
								if (onApplied != null)
								{
									onApplied.run();
								}
							}

							@Override
							public void onFailure(Throwable t)
							{
								Log.e(TAG, "applyLookByName apply error: ", t);
								setApplyingLook(toolbar, false);
								setLoading(toolbar, false);
								toolbar.favoriteLock.setLocked(false);
							}
						}));
			}

			@Override
			public void onFailure(Throwable t)
			{
				Log.e(TAG, "applyLookByName load error: ", t);
				setLoading(toolbar, false);
				toolbar.favoriteLock.setLocked(false);
			}
		}));
	}

	/** Ends an apply: the toolbar is unlocked and its controls show the new state. */
	class ApplyLookCallback extends DefaultFutureCallback<Object>
	{
		public void onApplied(BeautifierTaskInfo info)
		{
			applyingLook = false;
			setLoading(MakeupLooksBottomToolbar.this, false);
			favoriteLock.setLocked(false);
			updateLookState(true);
		}
	}

	static final class FavoriteLock
	{
		private boolean locked;

		boolean isLocked()
		{
			return locked;
		}

		void setLocked(boolean locked)
		{
			this.locked = locked;
		}
	}

	/**
	 * Look intensity seek bar. Each user change re-applies the selected look at the new value.
	 */
	static final class IntensitySeekBar extends SeekBarUnit.LooksSeekBarUnit
	{
		IntensitySeekBar(MakeupLooksBottomToolbar toolbar, View view)
		{
			super(view);
			this.toolbar = toolbar;
		}

		@Override
		protected void onChanged(int progress, boolean fromUser, boolean tracking)
		{
			// Only changes by the user start an event session and apply. All other changes are
			// ignored.
			if (fromUser)
			{
				YMKApplyBaseEvent.beginSession();
				// While tracking, the task is built without preview.
				applyChange(progress, !tracking);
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
			final HangupFilters.HangupFilter nonHangupFilter = HangupFilters.allOf(HangupFilters.forFragment(toolbar), HangupFilters.forActivity(toolbar.getActivity()));

			FutureUtils.attach(
					futureToSetOriginalState,
					HangupFilters.wrapCallback(nonHangupFilter, new StateReadyCallback(this, value, previewable, nonHangupFilter)));
			return;	}

		final MakeupLooksBottomToolbar toolbar;

	}

	/**
	 * Receives the starting state for a seek-bar change, scales it to the new position and queues the
	 * apply on the toolbar executor.
	 */
	static final class StateReadyCallback extends DefaultFutureCallback
	{
		StateReadyCallback(IntensitySeekBar owner, int position, boolean previewable, HangupFilters.HangupFilter filter)
		{
			super();
			parent = owner;
			this.position = position;
			this.previewable = previewable;
			this.filter = filter;
		}

		public void onStateReady(final MakeupState state)  // Stores the resolved state and applies it at the seek bar value.
		{
			parent.toolbar.currentState = state;

			// The result is dropped if it has no style name or no longer matches the selected look,
			// compared case-insensitively. This stops an older selection from being applied.
			// currentState has already been overwritten even on this path.
			if (state.getStyleName() == null ||
					parent.toolbar.getLooksAdapter().getSelectedLook() == null ||
					!state.getStyleName().equalsIgnoreCase(parent.toolbar.getLooksAdapter().getSelectedLook().getGuid()))
			{
				MakeupLooksBottomToolbar.setLoading(parent.toolbar, false);
				return;
			}

			/** Apply look data */
			StyleSetting styleSetting = VenusHelper.toStyleSetting(state);
			// Intensity is scaled by the seek-bar position, and the same position is stored on the
			// resulting state.
			MakeupState scaledState = VenusHelper.applyStyleSetting(state, VenusHelper.getInstance().scaleIntensity(styleSetting, position));

			scaledState.setCustomIntensity(position);
			// A previewable change builds a preview task. Otherwise the makeup task is built without
			// preview.
			BeautifierTaskInfo info = previewable ?
					BeautifierTaskInfo.builder().preview().withMakeup().build() :
					BeautifierTaskInfo.builder().withMakeup().build();

			/** Apply the look task to the Stylist. */
			Stylist.StylistApply apply = new Stylist.StylistApply.ApplyBuilder(scaledState, info).build();
			// Uses the same hang-up filter as the callback, so both the result and the later run are
			// gated on the same fragment and activity.
			parent.toolbar.getExecutor().execute(HangupFilters.wrapRunnable(filter, new ApplyLookRunnable(this, apply, scaledState)));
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
			// A failed state lookup skips the change.
			Log.e("MakeupLooksBottomToolbar", "state lookup error: ", throwable);
			MakeupLooksBottomToolbar.setLoading(parent.toolbar, false);
		}

		final IntensitySeekBar parent;

		final int position;

		final boolean previewable;

		final HangupFilters.HangupFilter filter;
	}

	/**
	 * Runs a prepared look task on the stylist.
	 */
	static final class ApplyLookRunnable implements Runnable
	{
		/**
		 * Holds a task that is already built, so running it later does not read toolbar state again.
		 */
		ApplyLookRunnable(StateReadyCallback owner, Stylist.StylistApply apply, MakeupState state)
		{
			parentCallback = owner;
			this.apply = apply;
			this.state = state;
		}

		final StateReadyCallback parentCallback;

		final MakeupState state;

		@Override
		public void run()
		{
			// The applying flag is set before the stylist call, so the look counts as applying as soon
			// as this runnable runs.
			MakeupLooksBottomToolbar.setApplyingLook(parentCallback.parent.toolbar, true);
			FutureUtils.attach(
					Stylist.getInstance().apply(apply),
					new LookAppliedCallback(this));
		}

		final Stylist.StylistApply apply;
	}

	/**
	 * Completion callback for a look applied from the intensity seek bar. It runs after the stylist
	 * finishes the queued task.
	 */
	static final class LookAppliedCallback extends MakeupLooksBottomToolbar.ApplyLookCallback
	{
		final ApplyLookRunnable parent;

		LookAppliedCallback(final ApplyLookRunnable owner)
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
			KernelAccess.statusManager.setDataEditCenter(parent.parentCallback.parent.toolbar.appliedState);
			// The base handler runs last, after the panel and status manager hold the new state.
			super.onApplied(info);
		}
	}

	/**
	 * Completion callback for applying a look by guid.
	 */
	static class StyleAppliedCallback extends MakeupLooksBottomToolbar.ApplyLookCallback
	{
		StyleAppliedCallback(MakeupLooksBottomToolbar toolbar, MakeupState state, String guid)
		{
			toolbar.super();
			this.toolbar = toolbar;
			this.state = state;
			this.guid = guid;
		}

		final MakeupLooksBottomToolbar toolbar;

		final MakeupState state;

		final String guid;

		@Override
		public void onSuccess(final Object result)
		{
			onApplied((BeautifierTaskInfo)result);
			return;
		}

		@Override
		public void onApplied(final BeautifierTaskInfo info)
		{
			DebugTrace.TraceSection traceSection = DebugTrace.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");

			// Fetches the template for this guid. The fetch does not block the state updates below,
			// and a null look skips the template.
			MakeupLooksBottomToolbar.addDisposable(toolbar, PanelDataCenter.getLookItemAsync(guid)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe((Consumer<YMKPrimitiveData.PrimitiveResult>) look -> {
						if (look == null) {
							return;
						}
						Globals.runOnUiThread(() -> MakeupLooksBottomToolbar.applyTemplate(toolbar, PanelDataCenter.getLookName(look)));
					}, LogErrorConsumer.INSTANCE));

			// Order: Venus feature settings, then stylist sync, then status manager, then
			// appliedState, all before the base handler runs.
			LookApplyHelper.applyVenusFeatureSettings(state);
			Stylist.getInstance().syncState();
			StatusManager.getInstance().setDataEditCenter(state);
			toolbar.appliedState = state;
			super.onApplied(info);
			// The trace section covers the whole handler, including the base call.
			traceSection.close();
			return;
		}
	}

	/**
	 * Tells a tap from a long press on a look item.
	 */
	static final class LookTouchListener implements LooksImageAdapter.OnItemTouchListener
	{
		LookTouchListener(MakeupLooksBottomToolbar toolbar)
		{
			super();
			this.toolbar = toolbar;
			// A press held 250 ms runs the long-press action. A press that comes down at 1000 ms and
			// is released at 1200 ms lasts 200 ms, so it is handled as a tap.
			longPressTimeout = 250L;
			position = -1;
			longPressRunnable = new LongPressAction(this);
		}

		private boolean isTouchInsideView(View view, float x, float y, float slop)
		{
			// Local bounds widened by slop on every side.
			return x >= -slop && y >= -slop && x < (float)(view.getRight() - view.getLeft()) + slop && y < (float)(view.getBottom() - view.getTop()) + slop;
		}

		final MakeupLooksBottomToolbar toolbar;

		private final Runnable longPressRunnable;
		int position;

		@Override
		public boolean onTouch(View view, MotionEvent event, int position) {
			lastEvent = event;
			this.position = position;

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
					MakeupLooksBottomToolbar.onLookPressed(toolbar, view, position);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_CANCEL || !isTouchInsideView(view, event.getX(), event.getY(), ViewConfiguration.get(view.getContext()).getScaledTouchSlop()))
			{
				view.removeCallbacks(longPressRunnable);
			}
			return false;
		}

		MotionEvent lastEvent;
		private long longPressTimeout;
		private long downTime;
	}

	/**
	 * Long-press action posted by the touch listener. It opens the look preview for the pressed
	 * position when the rules below allow it.
	 */
	static final class LongPressAction implements Runnable
	{
		final LookTouchListener parent;

		LongPressAction(LookTouchListener owner)
		{
			super();
			parent = owner;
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
			((EditViewActivity)parent.toolbar.getActivity()).showLookPreview(isDefault, viewMode, new PreviewListener(this, isDefault));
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
						PanelDataCenter.addFavoriteLook(lookGuid)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(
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
			Log.d("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + favoriteLookInfo.getGuid());
			// The adapter takes the guid from the result, while the favorite event and red dot below
			// use the requested guid.
			parent.toolbar.getLooksAdapter().addName(favoriteLookInfo.getGuid());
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
							.subscribe(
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
						PanelDataCenter.removeFavoriteLook(lookGuid)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(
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
							.subscribe(
									new FavoriteRemovedConsumer(this, removePosition, selectedPosition, custom),
									new FavoriteRemoveErrorConsumer(this, removePosition)));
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

	/**
	 * Actions from the long-press look preview for one position.
	 */
	static final class PreviewListener implements EditViewActivity.LookPreviewListener
	{
		PreviewListener(LongPressAction owner, boolean isDefault)
		{
			super();
			parent = owner;
			this.isDefault = isDefault;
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

		final LongPressAction parent;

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

	/**
	 * Handles the reloaded look lists after a favorite is removed in user mode, and keeps the
	 * selection pointing at the right item.
	 */
	static final class FavoriteRemovedConsumer implements Consumer
	{
		FavoriteRemovedConsumer(LongPressAction owner, int removedPosition, int selectedPosition, boolean custom)
		{
			super();
			parent = owner;
			this.removedPosition = removedPosition;
			this.selectedPosition = selectedPosition;
			this.custom = custom;
		}

		final LongPressAction parent;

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
			int selected = selectedPosition;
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
				if (selected == removedPosition)
				{
					MakeupLooksBottomToolbar.applyLookByName(parent.parent.toolbar, "default_original_looks", null, false);
					parent.parent.toolbar.getLooksAdapter().activateLook(0);
				} else
				if (selected > removedPosition)
				{
					selected--;
					parent.parent.toolbar.getLooksAdapter().activateLook(selected);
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

	/**
	 * Error path for the favorite-removal reload. It only logs with the removed position, so the lists
	 * and the selection stay as they were.
	 */
	static final class FavoriteRemoveErrorConsumer implements Consumer
	{
		FavoriteRemoveErrorConsumer(LongPressAction owner, int removedPosition)
		{
			super();
			parent = owner;
			this.removedPosition = removedPosition;
		}

		public void logFavoriteRemoveError(final Throwable error)
				throws Exception
		{
			Log.e("MakeupLooksBottomToolbar", (new StringBuilder())
					.append("onFavoriteRemoved error for position: ")
					.append(removedPosition)
					.append(", with error: ")
					.toString(), error);
		}

		final LongPressAction parent;

		final int removedPosition;

		@Override
		public void accept(final Object throwable)
				throws Exception
		{logFavoriteRemoveError((Throwable) throwable);
		}
	}
}
