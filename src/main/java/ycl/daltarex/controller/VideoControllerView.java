/*
 * A video controller overlay that inflates a control layout, attaches itself to the bottom of an
 * anchor view group and drives a PlayerController through play/pause, the seek bar, rewind, fast
 * forward and media keys. A Handler refreshes the progress bar once per second while the player is
 * playing, and hides the overlay after 2 seconds without interaction. Time-keyed maps of looks or
 * products are laid out as thumbnail markers along the progress bar. As playback passes their
 * timestamps, the matching marker is selected and an ExtraControlListener is told of product
 * changes, seeks and hiding. Callers construct it with an Activity context, call setMediaPlayer
 * and then setAnchorView (which builds the views), and only then supply the maps and call show.
 */
package ycl.daltarex.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivel.model.Model;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.pf.common.utility.Locales;
import com.pf.exoplayer2.ui.PlayerController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import daltarex.R;
import ycl.daltarex.model.Live;

public class VideoControllerView extends FrameLayout {

	/**
	 * Callbacks to the host; the field below starts as a no-op implementation, so the controller
	 * can call them without a null check until a caller replaces it.
	 */
	public interface ExtraControlListener {
		void onPositionChanged(long position);

		void onProductChanged(String productId);

		void onHidden();
	}

	private PlayerController mediaPlayer;

	/**
	 * Holds the view through a WeakReference, so messages waiting in the queue do not keep a
	 * strong reference to it; once the view is collected, those messages are dropped.
	 */
	private static class ControllerHandler extends Handler {

		final private WeakReference<VideoControllerView> ref;

		ControllerHandler(VideoControllerView vcv) {
			super();
			ref = new WeakReference<>(vcv);
		}

		@Override
		public void handleMessage(final Message msg) {
			VideoControllerView current = ref.get();
			if (current == null) {
				return;
			}
			if (current.mediaPlayer == null) {
				return;
			}
			int pos;
			// Message 2 refreshes progress and re-arms itself; message 1 hides the controller with
			// a fade.
			switch (msg.what) {
			case 2:
				pos = current.updateProgress();
				if (!current.dragging && current.visible && current.mediaPlayer.isPlaying()) {
					// The delay lands the next tick on the next whole second: at position 3400 ms
					// the delay is 600 ms. The loop stops while dragging, once hidden or when
					// paused, and scheduleHide or the end of a drag restarts it.
					sendMessageDelayed(obtainMessage(2), 1000 - (pos % 1000));
				}
				break;
			case 1:
				current.hide(true);
				break;
			default:
				break;
			}
		}
	}

	private ViewGroup anchorView;
	private View rootView;
	private ImageButton pauseButton;
	private ImageButton fastForwardButton;
	private ImageButton rewindButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ProgressBar progressBar;
	private TextView durationText;
	private TextView currentTimeText;
	/**
	 * Scratch buffer for formatTime; the formatter below writes into it, and both are recreated on
	 * every bindViews.
	 */
	StringBuilder formatBuilder;
	Formatter formatter;
	/**
	 * True from onStartTrackingTouch to onStopTrackingTouch; while set, updateProgress leaves the
	 * bar alone so it does not fight the user's thumb.
	 */
	private boolean dragging;
	/**
	 * Set by show and cleared by hideNow; the progress loop only continues while it is true.
	 */
	private boolean visible;
	/**
	 * While both flags are false, bindViews applies seekButtonsVisible to rewind and fast forward
	 * and hides the next and previous buttons.
	 */
	private boolean hideSeekButtons;
	private boolean hideTrackButtons;
	private final Handler messageHandler = new ControllerHandler(this);
	private boolean seekButtonsVisible;
	/**
	 * Next and previous buttons are enabled only when their listener is non-null, in both
	 * updateTrackButtons and setEnabled.
	 */
	private View.OnClickListener nextListener;
	private View.OnClickListener prevListener;
	private ExtraControlListener extraListener = new ExtraControlListener() {
		@Override
		public void onPositionChanged(final long position) {
			//Dummy
		}

		@Override
		public void onProductChanged(final String productId) {
			//Dummy
		}

		@Override
		public void onHidden() {
			//Dummy
		}
	};

	/**
	 * Nothing is inflated here; views are built in setAnchorView. The context is later cast to
	 * Activity when laying out markers, so it must be an Activity.
	 */
	public VideoControllerView(final Context context, final boolean showSeekButtons) {
		super(context);
		this.context = context;
		this.seekButtonsVisible = showSeekButtons;
		Log.i("VideoControllerView", "VideoControllerView");
	}

	public VideoControllerView(final Context context) {
		this(context, true);
		Log.i("VideoControllerView", "VideoControllerView");
	}

	/**
	 * The large pause icon toggles playback and restarts the hide timer, just like the small pause
	 * button.
	 */
	private final OnClickListener pauseIconListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			togglePlayPause();
			scheduleHide();
		}
	};

	/**
	 * A tap on empty space in the controller fades it out; child views with their own click
	 * listeners consume their taps first.
	 */
	private final OnClickListener rootClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			hide(true);
		}
	};

	private FrameLayout productPanel;
	/**
	 * TreeMap keyed by look time in seconds, so iteration runs in ascending time order, which the
	 * marker layout and updateSelection both rely on.
	 */
	private Map<Integer, Live.GetStaticLiveInfoResponse.LookInfo> lookMap = new TreeMap<>(new Comparator<Integer>() {
		@Override
		public int compare(final Integer o1, final Integer o2) {
			return compareLookKeys(o1, o2);
		}

		public int compareLookKeys(Integer key1, Integer key2) {
			return key1.compareTo(key2);
		}
	});
	/**
	 * Keys are seconds held as decimal strings and compared numerically, so "10" sorts after "9";
	 * Integer.valueOf throws NumberFormatException for a non-numeric key as soon as it is
	 * inserted.
	 */
	private Map<String, String> productMap = new TreeMap<String, String>(new Comparator<String>() {
		@Override
		public int compare(final String o1, final String o2) {
			return compareProductKeys(o1, o2);
		}

		public int compareProductKeys(String key1, String key2) {
			return Integer.valueOf(key1).compareTo(Integer.valueOf(key2));
		}
	});
	/**
	 * Product details, searched by product id to find each marker's thumbnail URL.
	 */
	private List<QueryProductByLookResponse> productList = new ArrayList<>();
	/**
	 * The markers currently in productPanel, in time order; each view's tag is its marker time in
	 * milliseconds.
	 */
	private final ArrayList<View> productViews = new ArrayList<>();
	/**
	 * Selects the tapped marker and seeks to the millisecond time stored in its tag.
	 */
	private View.OnClickListener productItemClick = new OnClickListener() {
		@Override
		public void onClick(final View view) {
			clearSelection();
			view.setSelected(true);
			view.bringToFront();
			Integer pos = (Integer) view.getTag();
			if (pos != null) {
				setPosition(pos);
			}
		}
	};
	private View pauseIcon;
	private Context context;
	/**
	 * Last product index handled by updateMarkers; -1 means no product yet, and setPosition resets
	 * it so the next update reports the product again.
	 */
	private int currentProductIndex = -1;
	/**
	 * The ready flags turn true once markers have been laid out, and nothing here sets them back
	 * to false.
	 */
	private boolean productsReady;
	private boolean lookReady;

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// rootView exists only after createView, so an inflate that runs before setAnchorView
		// skips binding.
		if (rootView != null) {
			bindViews(rootView);
		}
	}

	/**
	 * Marker layout needs the player's duration, so map setters called before this leave no
	 * markers until they are called again.
	 */
	public void setMediaPlayer(final PlayerController mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
		updatePlayPauseIcon();
		updateState();
	}

	/**
	 * Replaces any earlier child with a freshly inflated layout; the controller itself is added to
	 * the anchor only in show.
	 */
	public void setAnchorView(final ViewGroup view) {
		anchorView = view;
		final FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		removeAllViews();
		final View v = createView();
		addView(v, frameParams);
	}

	public void setExtraMediaControlListener(final ExtraControlListener listeners) {
		extraListener = listeners;
	}

	protected View createView() {
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout params come from the addView call in
		// setAnchorView.
		rootView = inflate.inflate(R.layout.daltarex_layout_unit_media_controller, null);
		bindViews(rootView);
		return rootView;
	}

	/**
	 * Lookups are null-checked for the optional controls, but pause_icon and rootView are used
	 * directly, so the layout must contain pause_icon and createView must already have run.
	 */
	private void bindViews(View view) {

		pauseButton = (ImageButton) view.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(playPauseListener);
		}

		fastForwardButton = (ImageButton) view.findViewById(R.id.ffwd);
		if (fastForwardButton != null) {
			fastForwardButton.setOnClickListener(fastForwardListener);
			if (!hideSeekButtons) {
				fastForwardButton.setVisibility(seekButtonsVisible ? VISIBLE : GONE);
			}
		}

		rewindButton = (ImageButton) view.findViewById(R.id.rew);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(rewindListener);
			if (!hideSeekButtons) {
				rewindButton.setVisibility(seekButtonsVisible ? VISIBLE : GONE);
			}
		}

		nextButton = (ImageButton) view.findViewById(R.id.next);
		// The next and previous buttons are hidden unless one of the hide flags is set.
		if (nextButton != null && !hideSeekButtons && !hideTrackButtons) {
			nextButton.setVisibility(View.GONE);
		}

		prevButton = (ImageButton) view.findViewById(R.id.prev);
		if (prevButton != null && !hideSeekButtons && !hideTrackButtons) {
			prevButton.setVisibility(View.GONE);
		}

		// The progress view is cast to SeekBar, so the layout must supply one. A max of 1000 makes
		// progress a per-mille fraction of the duration, the scale that updateProgress and
		// onProgressChanged share.
		progressBar = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
		if (progressBar != null) {
			SeekBar seeker = (SeekBar) progressBar;
			seeker.setOnSeekBarChangeListener(seekBarListener);
			progressBar.setMax(1000);
		}

		durationText = (TextView) view.findViewById(R.id.time);
		currentTimeText = (TextView) view.findViewById(R.id.time_current);
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locales.getDefaultLocale());

		productPanel = (FrameLayout) view.findViewById(R.id.product_list_panel);
		pauseIcon = view.findViewById(R.id.pause_icon);
		pauseIcon.setOnClickListener(pauseIconListener);

		rootView.setOnClickListener(rootClickListener);
		updateTrackButtons();
	}

	/**
	 * Maps with fewer than two entries leave lookMap empty, and layoutLookMarkers then returns
	 * early without clearing the markers already on the panel.
	 */
	public void setLookSkuMap(Map<Integer, Live.GetStaticLiveInfoResponse.LookInfo> lookSkuMap) {
		this.lookMap.clear();
		if (null != lookSkuMap && lookSkuMap.size() > 1) {
			this.lookMap.putAll(lookSkuMap);
		}
		layoutLookMarkers();
	}

	public void setProductMap(Model.JSONMap<String> productList) {
		this.productMap.clear();
		if (null != productList && productList.size() > 1) {
			this.productMap.putAll(productList);
		}
		layoutProductMarkers();
	}

	/**
	 * Both this and setProductMap call layoutProductMarkers, so markers appear after whichever of
	 * the two arrives last, once the player has a positive duration.
	 */
	public void setProductDetailList(List<QueryProductByLookResponse> productDetailList) {
		this.productList.clear();
		if (null != productDetailList) {
			this.productList.addAll(productDetailList);
		}
		layoutProductMarkers();
	}

	/**
	 * Linear scan; the first detail whose productId matches wins, and the result is null when none
	 * matches.
	 */
	private QueryProductByLookResponse findProductById(String productId) {
		for (QueryProductByLookResponse r : productList) {
			if (r.productId != null && r.productId.equals(productId)) {
				return r;
			}
		}
		return null;
	}

	public boolean isLookListReady() {
		return lookReady;
	}

	public boolean isProductListReady() {
		return productsReady;
	}

	/**
	 * Marker x positions map time onto the track width w, which is the screen width minus the
	 * bar's margins and 16dp on each side. Each 48dp marker is centred by subtracting half its
	 * width: with w = 1000, marginLeft = 40, duration 100000 ms and a 25 s key, the centre falls
	 * at 250 + 40 = 290 px.
	 */
	private void layoutLookMarkers() {
		if (null == mediaPlayer || lookMap.isEmpty()) {
			return;
		}
		final int duration = mediaPlayer.getDuration();
		if (duration <= 0) {
			return;
		}
		lookReady = true;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		// Screen width comes from the Activity's default display, so the controller is assumed to
		// span the full screen width.
		final Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final float marginLeft = lp.leftMargin + context.getResources().getDimension(R.dimen.t16dp);
		final float marginRight = lp.rightMargin + context.getResources().getDimension(R.dimen.t16dp);
		final float w = size.x - marginLeft - marginRight;
		final float markerWidth = context.getResources().getDimension(R.dimen.t48dp);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Look markers and product markers share productPanel, so whichever layout runs last
		// replaces the other's markers.
		productPanel.removeAllViews();
		productViews.clear();
		for (Map.Entry<Integer, Live.GetStaticLiveInfoResponse.LookInfo> entry : lookMap.entrySet()) {
			// A key past the end is pinned to the duration, so its marker sits at the right end of
			// the track.
			int time = entry.getKey() * 1000 < duration ? entry.getKey() * 1000 : duration;
			final View unit = inflater.inflate(R.layout.daltarex_layout_unit_product_item, null);
			productPanel.addView(unit);
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) unit.getLayoutParams();
			final int margin = (int) ((time * w / duration) + marginLeft - markerWidth / 2);
			param.setMargins(margin, 0, 0, 0);
			param.width = (int) markerWidth;
			ImageView image = (ImageView) unit.findViewById(R.id.product_thumbnail);
			if (null != image && entry.getValue().imageUrl != null) {
				Glide.with(image).load(Uri.parse(entry.getValue().imageUrl)).into(image);
			}
			// The tag is the marker's identity: productItemClick seeks to it, and updateSelection
			// and findProductMarker match against it.
			unit.setTag(time);
			unit.setOnClickListener(productItemClick);
			productViews.add(unit);
		}
	}

	/**
	 * Uses the same geometry as layoutLookMarkers, but skips any entry whose product id has no
	 * detail, so productViews can hold fewer views than productMap has entries.
	 */
	private void layoutProductMarkers() {
		if (null == mediaPlayer || productMap.isEmpty() || productList.isEmpty()) {
			return;
		}
		final int duration = mediaPlayer.getDuration();
		if (duration <= 0) {
			return;
		}
		productsReady = true;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		final Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final float marginLeft = lp.leftMargin + context.getResources().getDimension(R.dimen.t16dp);
		final float marginRight = lp.rightMargin + context.getResources().getDimension(R.dimen.t16dp);
		final float w = size.x - marginLeft - marginRight;
		final float markerWidth = context.getResources().getDimension(R.dimen.t48dp);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		productPanel.removeAllViews();
		productViews.clear();
		for (Map.Entry<String, String> entry : productMap.entrySet()) {
			int time = Integer.valueOf(entry.getKey()) * 1000 < duration ? Integer.valueOf(entry.getKey()) * 1000 : duration;
			QueryProductByLookResponse productDetail = findProductById(entry.getValue());
			if(productDetail == null){
				continue;
			}
			final View unit = inflater.inflate(R.layout.daltarex_layout_unit_product_item, null);
			productPanel.addView(unit);
			FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) unit.getLayoutParams();
			final int margin = (int) ((time * w / duration) + marginLeft - markerWidth / 2);
			param.setMargins(margin, 0, 0, 0);
			param.width = (int) markerWidth;
			ImageView image = (ImageView) unit.findViewById(R.id.product_thumbnail);
			if (null != image && productDetail.imageUrl != null) {
				Glide.with(image).load(Uri.parse(productDetail.imageUrl)).into(image);
			}
			unit.setTag(time);
			unit.setOnClickListener(productItemClick);
			productViews.add(unit);
		}
	}

	/**
	 * The argument is an ordinal position in ascending key order, counted down through the values:
	 * for keys 5, 12 and 30 and an argument of 1, it returns the value for key 12. An argument
	 * past the end returns null.
	 */
	private String getProductAt(int time) {
		if (null == productMap || productMap.isEmpty()) {
			return null;
		}
		for (String product : productMap.values()) {
			if (time == 0) {
				return product;
			}
			time--;
		}
		return null;
	}

	/**
	 * Returns the index of the last entry whose time is not after pos: for keys 5, 12 and 30 and
	 * pos 13000, it counts 5000 and 12000 and stops at 30000, giving 1. A pos before the first key
	 * gives -1.
	 */
	private int findProductIndex(int pos) {
		if (null == productMap || productMap.isEmpty()) {
			return -1;
		}
		int index = -1;
		for (Map.Entry<String, String> entry : productMap.entrySet()) {
			if (pos < Integer.valueOf(entry.getKey()) * 1000) {
				break;
			}
			index++;
		}
		return index;
	}

	/**
	 * Same walk as findProductIndex but returns the product id, with null before the first
	 * timestamp. Position comes from getPlaybackPosition, not the getCurrentPosition used by
	 * updateProgress.
	 */
	public String getCurrentProduct() {
		if (null == productMap || productMap.isEmpty()) {
			return null;
		}
		final int position = (int) getPosition();
		String prod = null;
		for (Map.Entry<String, String> entry : productMap.entrySet()) {
			if (position < Integer.valueOf(entry.getKey()) * 1000) {
				break;
			}
			prod = entry.getValue();
		}
		return prod;
	}

	/**
	 * Calling bringToFront in list order restacks the markers by time, so later markers overlap
	 * earlier ones before a selected marker is raised.
	 */
	public void clearSelection() {
		for (View view : productViews) {
			view.bringToFront();
			view.setSelected(false);
		}
	}

	/**
	 * Picks the largest look time in milliseconds that is not after position, or 0 if none, then
	 * selects the marker whose tag equals it. For keys 10 and 40 at 45000 ms, it selects the
	 * marker tagged 40000.
	 */
	public void updateSelection(long position) {
		if (null == lookMap || position == -1) {
			return;
		}
		clearSelection();
		int index = 0;
		for (Map.Entry<Integer, Live.GetStaticLiveInfoResponse.LookInfo> entry : lookMap.entrySet()) {
			if (entry.getKey() * 1000 > position) {
				break;
			}
			index = entry.getKey() * 1000;
		}
		for (View view : productViews) {
			Integer tag = (Integer) view.getTag();
			if (index == tag) {
				view.setSelected(true);
				view.bringToFront();
				break;
			}
		}
	}

	/**
	 * Only disables; setEnabled re-enables first and then calls this, so controls the player
	 * cannot handle stay off. The error is swallowed, leaving the buttons as they were.
	 */
	private void updateButtonStates() {
		if (mediaPlayer == null) {
			return;
		}
		try {
			if (pauseButton != null && !mediaPlayer.canPause()) {
				pauseButton.setEnabled(false);
			}
			if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
				rewindButton.setEnabled(false);
			}
			if (fastForwardButton != null && !mediaPlayer.canSeekForward()) {
				fastForwardButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {}
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 2 seconds of inactivity.
	 */
	public void show(final boolean animate) {
		// The controller is added to the anchor only on the first show; later calls just refresh
		// the icon and re-arm the hide timer.
		if (!visible && anchorView != null) {
			updateProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}
			updateButtonStates();

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);

			anchorView.addView(this, params);
		}
		updatePlayPauseIcon();
		updateState();
		// Also posts an immediate progress tick, which runs after this method returns, once
		// visible is already true, so the loop keeps going.
		scheduleHide();
		visible = true;
		if (animate) {
			ObjectAnimator.ofFloat(this, "alpha", 0, 1).setDuration(200).start();
		}
	}

	public boolean isShowing() {
		return visible;
	}

	private void cancelHide() {
		// Removes only the pending hide; the progress loop keeps running.
		messageHandler.removeMessages(1);
	}

	/**
	 * Refresh the progress and hide the controller after 2 seconds.
	 */
	private void scheduleHide() {
		// Removing pending hides before sending the new one leaves at most one hide queued, so
		// each interaction pushes the hide 2000 ms later.
		messageHandler.sendEmptyMessage(2);
		final Message msg = messageHandler.obtainMessage(1);
		messageHandler.removeMessages(1);
		messageHandler.sendMessageDelayed(msg, 2000);
	}

	public void hide(final boolean animate) {
		// Cancels the timer first so a queued hide cannot fire during the fade; with animation,
		// the removal waits for the fade to end, and a cancelled fade never removes the view.
		cancelHide();
		if (animate) {
			final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1, 0).setDuration(200);
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(final Animator animation) {}

				@Override
				public void onAnimationRepeat(final Animator animation) {}

				@Override
				public void onAnimationEnd(final Animator animation) {
					hideNow();
				}

				@Override
				public void onAnimationCancel(final Animator animation) {}
			});
			anim.start();
		} else {
			hideNow();
		}
	}

	/**
	 * Stops the progress loop along with the removal; visible is cleared and onHidden fires even
	 * when the removal throws.
	 */
	private void hideNow() {
		if (anchorView == null) {
			return;
		}

		try {
			anchorView.removeView(this);
			messageHandler.removeMessages(2);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		visible = false;
		if (null != extraListener) {
			extraListener.onHidden();
		}
	}

	/**
	 * 3725000 ms gives 3725 s, which formats as 1:02:05, while 65000 ms gives 01:05. Resetting the
	 * builder keeps earlier output from piling up in the shared buffer.
	 */
	private String formatTime(final int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		}
		return formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Returns the position in milliseconds for the handler's one-second alignment, or 0 when there
	 * is no player or the user is dragging. At 30000 of 120000 ms the bar is set to 250; the
	 * buffer percentage is multiplied by 10 to fit the same 0–1000 scale.
	 */
	private int updateProgress() {
		if (mediaPlayer == null || dragging) {
			return 0;
		}
		final int position = mediaPlayer.getCurrentPosition();
		final int duration = mediaPlayer.getDuration();
		if (progressBar != null) {
			if (duration > 0) {
				// use long to avoid overflow
				final long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
			}
			final int percent = mediaPlayer.getBufferPercentage();
			progressBar.setSecondaryProgress(percent * 10);
		}
		if (durationText != null) {
			durationText.setText(formatTime(duration));
		}
		updateMarkers(position);
		return position;
	}

	/**
	 * Called by the progress loop, setPosition and drag previews. onProductChanged fires only when
	 * the product index changes and a marker exists for the new index.
	 */
	private void updateMarkers(final int position) {
		if (currentTimeText != null) {
			currentTimeText.setText(formatTime(position));
		}
		if (null != productMap && !productMap.isEmpty()) {
			// Index of the last product whose timestamp is not after position:
			final int index = findProductIndex(position);
			if (currentProductIndex != index) {
				currentProductIndex = index;
				final View marker = index >= 0 ? findProductMarker(index) : null;
				if (marker != null) {
					clearSelection();
					marker.setSelected(true);
					marker.bringToFront();
					if (null != extraListener) {
						extraListener.onProductChanged(getProductAt(index));
					}
				}
			}
		}
	}

	/**
	 * Turns an index back into its key, clamps it to the duration the same way the layout does so
	 * the millisecond value equals the stored tag, then finds that marker. An index past the end
	 * leaves the key at 0.
	 */
	private View findProductMarker(int index) {
		int key = 0;
		for (String k : productMap.keySet()) {
			if (index-- == 0) {
				key = Integer.valueOf(k);
				break;
			}
		}
		final int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
		final Integer time = key * 1000 < duration ? key * 1000 : duration;
		for (View view : productViews) {
			if (time.equals(view.getTag())) {
				return view;
			}
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cancelHide();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			scheduleHide();
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent ev) {
		scheduleHide();
		return false;
	}

	/**
	 * With no player, every key is consumed. uniqueDown accepts only the first down event,
	 * ignoring repeats and key-up. Volume keys pass through without restarting the hide timer;
	 * unlisted keys restart it and are dispatched normally.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if (mediaPlayer == null) {
			return true;
		}

		final int keyCode = event.getKeyCode();
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				togglePlayPause();
				scheduleHide();
				if (pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				updatePlayPauseIcon();
				scheduleHide();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePlayPauseIcon();
				scheduleHide();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide(true);
			}
			return true;
		}

		scheduleHide();
		return super.dispatchKeyEvent(event);
	}

	public boolean isPlaying() {
		return null != mediaPlayer && mediaPlayer.isPlaying();
	}

	public void updatePlayPauseIcon() {
		if (null != mediaPlayer && null != pauseIcon) {
			// The pause icon is selected exactly when the player is not playing.
			pauseIcon.setSelected(!mediaPlayer.isPlaying());
		}
	}

	public void updateState() {
		if (null == rootView || null == mediaPlayer) {
			return;
		}
	}

	private void togglePlayPause() {
		if (null == mediaPlayer) {
			return;
		}
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		} else {
			mediaPlayer.start();
		}
		updatePlayPauseIcon();
	}

	public void setPlaying(final boolean play) {
		if (null == mediaPlayer) {
			return;
		}
		if (play) {
			mediaPlayer.start();
		} else {
			mediaPlayer.pause();
		}
		updatePlayPauseIcon();
	}

	public long getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * Returns 0 when no player is attached.
	 */
	public long getPosition() {
		return null != mediaPlayer ? mediaPlayer.getPlaybackPosition() : 0;
	}

	/**
	 * Resets currentProductIndex so updateMarkers reports the product at the new position even if
	 * its index is unchanged.
	 */
	public void setPosition(final long pos) {
		if (null == mediaPlayer) {
			return;
		}
		mediaPlayer.seekTo((int) pos);
		extraListener.onPositionChanged(pos);
		currentProductIndex = -1;
		updateMarkers((int) pos);
	}

	/**
	 * updateButtonStates runs after the blanket enable, so it can turn back off the controls the
	 * player cannot support.
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (fastForwardButton != null) {
			fastForwardButton.setEnabled(enabled);
		}
		if (rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if (nextButton != null) {
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		updateButtonStates();
		super.setEnabled(enabled);
	}

	@Override
	public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Reports this class name to accessibility services instead of FrameLayout.
		event.setClassName(VideoControllerView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(VideoControllerView.class.getName());
	}

	private final OnClickListener playPauseListener = new OnClickListener() {

		@Override
		public void onClick(final View view) {
			togglePlayPause();
			scheduleHide();
		}
	};

	/**
	 * -1 means the user has not moved the thumb during the current drag, so release does not seek.
	 */
	private long seekTarget = -1;
	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(final SeekBar bar) {
			cancelHide();
			dragging = true;
			seekTarget = -1;
			// Stops the progress loop so ticks cannot overwrite the thumb mid-drag.
			messageHandler.removeMessages(2);
		}

		@Override
		public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromuser) {
			if (mediaPlayer == null) {
				return;
			}
			if (!fromuser) {
				// We're not interested in programmatically generated changes to
				// the progress bar's position.
				return;
			}
			long duration = mediaPlayer.getDuration();
			// For a duration of 200000 ms and progress 250, the target is 50000 ms. Markers
			// preview that position during the drag, but the player is not seeked until release.
			long newposition = (duration * progress) / 1000L;
			seekTarget = newposition;
			updateMarkers((int) newposition);
		}

		@Override
		public void onStopTrackingTouch(final SeekBar bar) {
			dragging = false;
			if (seekTarget != -1) {
				mediaPlayer.seekTo((int) seekTarget);
				extraListener.onPositionChanged(seekTarget);
			}
			updateProgress();
			updatePlayPauseIcon();
			scheduleHide();
			// Restarts the progress loop stopped at drag start; scheduleHide also posts a tick.
			messageHandler.sendEmptyMessage(2);
		}
	};

	private OnClickListener rewindListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (mediaPlayer == null) {
				return;
			}
			int pos = mediaPlayer.getCurrentPosition();
			// Rewind moves a fixed 5000 ms back, and fast forward below moves 15000 ms ahead, from
			// the current position.
			pos -= 5000;
			mediaPlayer.seekTo(pos);
			updateProgress();
			scheduleHide();
		}
	};

	private OnClickListener fastForwardListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (mediaPlayer == null) {
				return;
			}
			int pos = mediaPlayer.getCurrentPosition();
			pos += 15000;
			mediaPlayer.seekTo(pos);
			updateProgress();
			scheduleHide();
		}
	};

	/**
	 * Called from bindViews; a button with no listener is shown disabled.
	 */
	private void updateTrackButtons() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}
		if (prevButton != null)
		{
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}
}
