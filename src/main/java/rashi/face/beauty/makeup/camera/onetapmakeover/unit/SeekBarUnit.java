/*
 * Wraps a seek bar found under a given view, shows its value in an optional label and passes
 * changes on to the overridable onChanged hook. Changes made in code are passed on at once. Drag
 * changes are stored and applied later by a runnable posted to the seek bar, so each run applies
 * only the newest value. While BeautifierManager reports running tasks, changes are held back. A
 * buffer observer, registered when a drag starts, retries them whenever the current-view buffer
 * updates and unregisters once idle with nothing queued. A three-state machine makes the last
 * value of a drag get applied once more, with tracking false, after the touch ends; flags can
 * force the unit invisible whatever visibility callers request.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pf.common.utility.ClickThrottler;
import com.pf.common.utility.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKFeatureRoomOperationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BeautifierManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.panzoomviewer.ImageLoader;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ColorResolver;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PixelOffset;

import w.HalfColorDrawable;
import w.ReverseClipDrawable;

public class SeekBarUnit {
    /**
     * Mode flags; while either is present the root is kept INVISIBLE. Adding a flag that is
     * already present changes nothing.
     */
    private final Set<Flag> flags = new HashSet<>();
    /**
     * Told to apply when a drag ends with a change or the zero label is clicked, and to cancel
     * when a flush finds nothing to do while idle. It is never null, since setCallback swaps null
     * for NO_OP.
     */
    @Deprecated
    private WorkUnitListener callback = WorkUnitFactory.NO_OP;
    /**
     * TRACKING during a drag; PENDING_STOP_TRACKING_EVENT after a drag with changes, until its
     * final value has been applied; IDLE otherwise.
     */
    private SeekBarUnit.State state = SeekBarUnit.State.IDLE;
    /**
     * Coalesces schedule calls into at most one posted runnable at a time.
     */
    private final PendingUpdate deferredApply = new PendingUpdate();
    /**
     * Registered at drag start or on a zero-label click, and unregistered by flushPending once
     * idle with nothing queued.
     */
    private final WeakStatusListener statusListener = new WeakStatusListener(this);
    /**
     * Newest user change of the current drag. It is reset at drag start, so null at drag end means
     * the thumb never moved.
     */
    private SeekBarUnit.ProgressValue latestChange;
    /**
     * Change waiting for the deferred runnable or a buffer flush, cleared once applied. A drag
     * change is stored here and in latestChange as the same object, so the last value is still
     * available for the final apply after release.
     */
    private SeekBarUnit.ProgressValue queuedChange;
    protected final View root;
    private final SeekBar seekBar;
    private final TextView titleText;
    private final TextView progressText;
    private final TextView zeroText;
    /**
     * Visibility last asked for by the caller, restored when the flags are removed; it starts as
     * the root's visibility from the layout.
     */
    private int visibility;
    /**
     * Set once in the constructor; when false, label text and visibility updates are skipped.
     */
    private boolean hasProgressText;

    /**
     * Updates the label directly as well, so it matches even when the seek bar fires no change
     * callback, as with an unchanged value.
     */
    public final void setProgress(int progress) {
        this.seekBar.setProgress(progress);
        this.updateProgressText(progress);
    }

    public final int getProgress() {
        return this.seekBar.getProgress();
    }

    public final void setTitle(int title) {
        if (this.titleText != null) {
            this.titleText.setText(title);
        }

    }

    public final boolean isTracking() {
        return this.state == SeekBarUnit.State.TRACKING;
    }

    public final void setEnabled(boolean enabled) {
        this.seekBar.setEnabled(enabled);
    }

    /**
     * The request is stored before the flags are checked, so refreshVisibility can restore it once
     * the flags are gone.
     */
    public final void setVisibility(int visibility) {
        this.visibility = visibility;
        if (!this.flags.contains(SeekBarUnit.Flag.MODE_COLOR_PICKER) && !this.flags.contains(SeekBarUnit.Flag.MODE_FORCE_HIDE)) {
            this.root.setVisibility(visibility);
        } else {
            this.root.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reapplies the stored request after a flag change; the flags always win over it.
     */
    private void refreshVisibility() {
        if (this.flags.contains(SeekBarUnit.Flag.MODE_COLOR_PICKER) || this.flags.contains(SeekBarUnit.Flag.MODE_FORCE_HIDE)) {
            this.root.setVisibility(View.INVISIBLE);
        } else {
            this.root.setVisibility(this.visibility);
        }

    }

    /**
     * Finds the unit root by viewId under utils and its children under the root, except the
     * progress label, which is searched under utils. The root and the seek bar must exist. The
     * seek bar's context must implement ClickThrottler.ThrottleHolder, or the cast throws
     * ClassCastException.
     */
    protected SeekBarUnit(View utils, int viewId) {
        this.root = utils.findViewById(viewId);
        this.visibility = this.root.getVisibility();
        this.seekBar = (SeekBar)this.root.findViewById(R.id.unitSeekBar);
        this.titleText = (TextView)this.root.findViewById(R.id.seekbarTitleText);
        this.progressText = (TextView)utils.findViewById(R.id.seekbarProgressText);
        this.zeroText = (TextView)this.root.findViewById(R.id.bidirectionalZeroText);
        this.hasProgressText = this.progressText != null;
        // The layer-list drawable set here is what setupProgressDrawable later casts to
        // LayerDrawable.
        this.seekBar.setProgressDrawable(Globals.getInstance().getResources().getDrawable(R.drawable.layer_list_slider_vertical));
        ClickThrottler.ThrottleHolder holder = (ClickThrottler.ThrottleHolder)this.seekBar.getContext();
        holder.getThrottle().throttleSeekBar(this.seekBar, new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean action) {
                SeekBarUnit.this.updateProgressText(progress);
                // Changes made in code, such as setProgress, are applied immediately; the assert
                // states that they must not arrive during a drag.
                if (!action) {
                    assert SeekBarUnit.this.state != State.TRACKING;

                    SeekBarUnit.this.applyChange(progress, false);
                } else {
                    // User changes are only recorded, and the posted runnable applies the newest
                    // one, so several moves before it runs lead to one onChanged call.
                    SeekBarUnit.ProgressValue latestChange = new SeekBarUnit.ProgressValue(progress, true);
                    SeekBarUnit.this.latestChange = SeekBarUnit.this.queuedChange = latestChange;
                    SeekBarUnit.this.deferredApply.schedule();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                SeekBarUnit.this.updateProgressText(seekBar.getProgress());
                SeekBarUnit.this.setProgressTextVisibility(View.VISIBLE);
                SeekBarUnit.this.state = SeekBarUnit.State.TRACKING;
                // Clearing this lets onStopTrackingTouch tell whether this drag changed anything.
                SeekBarUnit.this.latestChange = null;
                // The listener lets a change held back by isLocked be retried when the
                // current-view buffer updates.
                SeekBarUnit.this.statusListener.register();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                (new YMKFeatureRoomOperationEvent.FeatureRoomOperationSimpleEvent(YMKFeatureRoomOperationEvent.Operation.INTENSITY)).send();
                SeekBarUnit.this.setProgressTextVisibility(View.INVISIBLE);
                // With no change during the drag there is nothing left to apply, so the state
                // returns straight to IDLE.
                if (SeekBarUnit.this.latestChange == null) {
                    SeekBarUnit.this.state = SeekBarUnit.State.IDLE;
                } else {
                    // applyPendingChange moves the drag's last value into queuedChange and applies
                    // it with tracking false, since the state becomes IDLE before onChanged runs.
                    // While isLocked is true the state stays pending until a buffer flush gets
                    // through.
                    SeekBarUnit.this.state = SeekBarUnit.State.PENDING_STOP_TRACKING_EVENT;
                    SeekBarUnit.this.callback.apply();
                    SeekBarUnit.this.applyPendingChange();
                }
            }
        });
    }

    public final void addFlag(SeekBarUnit.Flag flag) {
        this.flags.add(flag);
        this.refreshVisibility();
    }

    public final void removeFlag(SeekBarUnit.Flag flag) {
        this.flags.remove(flag);
        this.refreshVisibility();
    }

    @Deprecated
    public final void setCallback(WorkUnitListener callback) {
        this.callback = callback == null ? WorkUnitFactory.NO_OP : callback;
    }

    /**
     * Runs on each current-view buffer update. If nothing could be applied but a change is still
     * queued, as happens while locked, it posts another attempt. If nothing is queued and no drag
     * is active, it cancels the callback and stops listening.
     */
    private void flushPending() {
        if (!this.applyPendingChange()) {
            if (this.queuedChange != null) {
                this.deferredApply.schedule();
            } else if (this.state == SeekBarUnit.State.IDLE) {
                this.callback.cancel();
                this.statusListener.unregister();
            }
        }

    }

    /**
     * Returns true only when a queued change was applied. Example: a drag ends at 40 while
     * unlocked; the state goes from PENDING_STOP_TRACKING_EVENT to IDLE, queuedChange becomes the
     * 40 change, onChanged(40, true, false) runs and queuedChange is cleared.
     */
    private boolean applyPendingChange() {
        if (this.isLocked()) {
            return false;
        } else {
            if (this.state == SeekBarUnit.State.PENDING_STOP_TRACKING_EVENT) {
                this.state = SeekBarUnit.State.IDLE;
                this.queuedChange = this.latestChange;
                this.latestChange = null;
            }

            if (this.queuedChange == null) {
                return false;
            } else {
                this.applyChange(this.queuedChange.progress, this.queuedChange.fromUser);
                this.queuedChange = null;
                return true;
            }
        }
    }

    /**
     * Passes the current tracking state along, so subclasses see true for changes applied mid-drag
     * and false otherwise.
     */
    private void applyChange(int progress, boolean fromUser) {
        this.onChanged(progress, fromUser, this.isTracking());
    }

    /**
     * Overridable; the default holds changes back while BeautifierManager has running tasks.
     */
    protected boolean isLocked() {
        return BeautifierManager.getInstance().hasRunningTasks();
    }

    protected void updateProgressText(int progress) {
        if (this.hasProgressText) {
            this.progressText.setText(String.valueOf(progress));
        }

    }

    private void setProgressTextVisibility(int visibility) {
        if (this.hasProgressText) {
            this.progressText.setVisibility(visibility);
        }

    }

    public void setMax(int max) {
        this.seekBar.setMax(max);
    }

    /** Colours the track behind the progress. */
    public void setProgressBackgroundColor(int color) {
        this.seekBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
    }

    public void setZeroTextColor(int color) {
        if (this.zeroText != null) {
            this.zeroText.setTextColor(color);
        }

    }

    /**
     * zeroText must exist here, unlike in setZeroTextColor, which checks for null. The click sets
     * the progress to PixelOffset.addOffset(0), registers the status listener, calls apply on the
     * callback and queues that value as a user change for the deferred runnable.
     */
    public void setBidirectional(int colorResId) {
        this.zeroText.setVisibility(View.VISIBLE);

        this.zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = PixelOffset.addOffset(0);
                SeekBarUnit.this.setProgress(progress);
                SeekBarUnit.this.statusListener.register();
                SeekBarUnit.this.callback.apply();
                SeekBarUnit.ProgressValue latestChange = new SeekBarUnit.ProgressValue(progress, true);
                SeekBarUnit.this.latestChange = SeekBarUnit.this.queuedChange = latestChange;
                SeekBarUnit.this.deferredApply.schedule();
            }
        });

        setupProgressDrawable(this.seekBar, colorResId);
    }

    /**
     * The seek bar's progress drawable must be a LayerDrawable with progress and background
     * layers. The progress layer becomes a level list for the fill plus an oval dot t5dp on each
     * side, and the background becomes a thin bar. colorResId is passed straight to Paint.setColor
     * for the dot and the bar.
     */
    public static void setupProgressDrawable(SeekBar seekBar, int colorResId) {
        int part = DisplayUtils.getDimensionPixelSize(R.dimen.t5dp);
        LayerDrawable additional = new LayerDrawable(new Drawable[]{createLevelDrawable(), createOvalThumb(part, part, colorResId)});
        LayerDrawable drawable = (LayerDrawable)seekBar.getProgressDrawable();
        drawable.setDrawableByLayerId(android.R.id.progress, additional);
        drawable.setDrawableByLayerId(android.R.id.background, createRectDrawable(colorResId));
        seekBar.setProgressDrawable(drawable);
        // Changing the max back and forth makes the seek bar refresh its new drawable.
        seekBar.setMax(seekBar.getMax() + 1);
        seekBar.setMax(seekBar.getMax() - 1);
    }

    /**
     * setBounds keeps the given width and centres a bar of t2dp height vertically in the box.
     * Example: with top 0, bottom 20 and a height of 2 px, the sum is 20 and the bar spans 9 to
     * 11.
     */
    private static Drawable createRectDrawable(int colorResId) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape()) {
            private final int intrinsicHeight;

            {
                this.intrinsicHeight = DisplayUtils.getDimensionPixelSize(R.dimen.t2dp);
            }

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int sum = top + bottom;
                top = (sum - this.getIntrinsicHeight()) / 2;
                bottom = (sum + this.getIntrinsicHeight()) / 2;
                super.setBounds(left, top, right, bottom);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return this.intrinsicHeight;
            }
        };
        drawable.getPaint().setColor(colorResId);
        return drawable;
    }

    /**
     * Uses the same vertical centring as the bar. ProgressBar sets levels from 0 to 10000 in
     * proportion to progress over max, and the level picks the child. Example: with max 100,
     * progress 30 gives level 3000 and the reverse clip over the left-aligned half; progress 70
     * gives 7000 and the left-gravity clip over the right-aligned half.
     */
    private static LevelListDrawable createLevelDrawable() {
        LevelListDrawable drawable = new LevelListDrawable() {
            private final int intrinsicHeight;

            {
                this.intrinsicHeight = DisplayUtils.getDimensionPixelSize(R.dimen.t2dp);
            }

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int sum = top + bottom;
                top = (sum - this.getIntrinsicHeight()) / 2;
                bottom = (sum + this.getIntrinsicHeight()) / 2;
                super.setBounds(left, top, right, bottom);
            }

            @Override
            public int getIntrinsicWidth() {
                return super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return this.intrinsicHeight;
            }
        };
        Drawable d = new ReverseClipDrawable(new HalfColorDrawable(ColorResolver.getColorCompat(R.color.seek_bar_progress), HalfColorDrawable.Align.LEFT), ReverseClipDrawable.Orientation.HORIZONTAL);
        drawable.addLevel(0, 5000, d);
        d = new ClipDrawable(new HalfColorDrawable(ColorResolver.getColorCompat(R.color.seek_bar_progress), HalfColorDrawable.Align.RIGHT), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        drawable.addLevel(5001, 10000, d);
        return drawable;
    }

    /**
     * setBounds ignores the size it is given and centres a width-by-height oval inside it.
     * Example: horizontal bounds 0 to 100 with width 10 give a left edge of 45 and a right edge of
     * 55, so the dot sits at the middle of the track.
     */
    private static Drawable createOvalThumb(int width, int height, int colorResId) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                int aLeft = left + (right - left - this.getIntrinsicWidth()) / 2;
                int aTop = top + (bottom - top - this.getIntrinsicHeight()) / 2;
                super.setBounds(aLeft, aTop, aLeft + this.getIntrinsicWidth(), aTop + this.getIntrinsicHeight());
            }

            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };
        drawable.getPaint().setColor(colorResId);
        return drawable;
    }

    /**
     * Hook called for every applied change, with the tracking state at that moment; it does
     * nothing by default.
     */
    protected void onChanged(int progress, boolean fromUser, boolean tracking) {
    }

    /**
     * firstTitle and secondTitle must be present under the root, since they are used without null
     * checks.
     */
    public static class DualTitleSeekBarUnit extends SeekBarUnit {
        private final TextView firstTitle;
        private final TextView secondTitle;

        public DualTitleSeekBarUnit(View utils, int viewId, int titleColor) {
            super(utils, viewId);
            this.firstTitle = (TextView)this.root.findViewById(R.id.firstTitle);
            this.secondTitle = (TextView)this.root.findViewById(R.id.secondTitle);
            this.firstTitle.setTextColor(titleColor);
            this.secondTitle.setTextColor(titleColor);
        }

        public void setTitles(String title, String suffix) {
            this.firstTitle.setText(title);
            this.secondTitle.setText(suffix);
        }

        public final void setContentDescriptions(String title, String suffix) {
            this.firstTitle.setContentDescription(title);
            this.secondTitle.setContentDescription(suffix);
        }
    }

    @Deprecated
    public static class LooksSeekBarUnit extends SeekBarUnit {
        public LooksSeekBarUnit(View utils) {
            super(utils, R.id.seek_bar_unit_looks);
        }
    }

    public static class SecondSeekBarUnit extends SeekBarUnit {
        public SecondSeekBarUnit(View utils) {
            super(utils, R.id.seek_bar_unit_2);
        }
    }

    public static class FirstSeekBarUnit extends SeekBarUnit {
        public FirstSeekBarUnit(View utils) {
            super(utils, R.id.seek_bar_unit_1);
        }
    }

    public static enum Flag {
        MODE_COLOR_PICKER,
        MODE_FORCE_HIDE
    }

    private static enum State {
        IDLE,
        TRACKING,
        PENDING_STOP_TRACKING_EVENT
    }

    /**
     * Immutable pair of a progress value and whether it came from the user.
     */
    private static class ProgressValue {
        private final int progress;
        private final boolean fromUser;

        private ProgressValue(int progress, boolean fromUser) {
            this.progress = progress;
            this.fromUser = fromUser;
        }
    }

    /**
     * Holds the unit only through a weak reference, so the StatusManager registration does not
     * keep it reachable. Once the unit is gone, the next buffer event removes the observer. Only
     * curView updates trigger a flush.
     */
    private static class WeakStatusListener implements StatusManager.BufferObserver {
        private final WeakReference<SeekBarUnit> unitRef;

        private WeakStatusListener(SeekBarUnit unit) {
            this.unitRef = new WeakReference<>(unit);
        }

        @Override
        public void onBuffer(ImageLoader.BufferName name) {
            SeekBarUnit unit = this.unitRef.get();
            if (unit == null) {
                this.unregister();
            } else {
                if (name == ImageLoader.BufferName.curView) {
                    unit.flushPending();
                }

            }
        }

        void register() {
            StatusManager.getInstance().addBufferObserver(this);
        }

        void unregister() {
            StatusManager.getInstance().removeBufferObserver(this);
        }
    }

    /**
     * posted stays true from posting until the run finishes, so schedule calls made while a run is
     * pending add nothing; the runnable runs on the seek bar's UI thread queue.
     */
    private class PendingUpdate implements Runnable {
        private boolean posted;

        private void schedule() {
            if (!this.posted) {
                SeekBarUnit.this.seekBar.post(this);
                this.posted = true;
            }

        }

        @Override
        public void run() {
            SeekBarUnit.this.applyPendingChange();
            this.posted = false;
        }
    }
}
