/*
 * SeekBar that strips the title and progress the platform would report to accessibility services
 * and speaks its own text instead: the content description followed by the converted progress.
 * Both event overrides clear the event's text, description and item fields. When the seek bar
 * gains accessibility focus or is selected, they post an announcement to the main thread. A
 * settable ProgressConverter maps the raw progress to the number that is spoken.
 * setOnSeekBarChangeListener installs a forwarding listener that calls whichever listener was
 * stored last.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AccessibilityUtils;

/**
 * This view blocks out all the program trying to talk about the title and progress value to
 * TalkBack, then announces its own words for the value we want to express.
 */

@SuppressLint("AppCompatCustomView")
public class AccessibilitySeekBar extends SeekBar {

    /**
     * Default mapping that speaks the raw progress unchanged.
     */
    private static final ProgressConverter IDENTITY_CONVERTER = progress -> progress;
    /**
     * Read at each callback, not captured, so the forwarding wrapper always calls the listener
     * stored last; it may be null.
     */
    private SeekBar.OnSeekBarChangeListener userSeekListener;
    /**
     * Never null, because setConverter replaces null with the identity converter.
     */
    private ProgressConverter converter = IDENTITY_CONVERTER;

    public AccessibilitySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilitySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the translator from SeekBar value to the announced value; null resets it to identity
     */
    public void setConverter(final ProgressConverter converter) {
        this.converter = converter == null ? IDENTITY_CONVERTER : converter;
    }

    /**
     * @see SeekBar#setOnSeekBarChangeListener(OnSeekBarChangeListener)
     */
    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener targetListener) {
        userSeekListener = targetListener;
        // A wrapper is installed even when null is passed; its null checks make a null listener a
        // no-op instead of removing the wrapper.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (userSeekListener != null) {
                    userSeekListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                if (userSeekListener != null) {
                    userSeekListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (userSeekListener != null) {
                    userSeekListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    /**
     * @see SeekBar#onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo)
     */
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The node is reported as a plain View with no description, so services get no SeekBar
        // role or title from it.
        info.setClassName(View.class.getName());
        info.setContentDescription(null);
    }

    /**
     * @see SeekBar#onInitializeAccessibilityEvent(AccessibilityEvent)
     */
    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setContentDescription(null);
        // Clearing the text and description, and setting the item count and index to -1, removes
        // what would otherwise be spoken by default.
        event.getText().clear();

        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);
        // Only the accessibility-focus event leads to an announcement here; other event types are
        // just emptied.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            PfCommon.postToMainThread(this::announceProgressFromInit);
        }
        Log.d("AccessibilitySeekBar", "onInitializeAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressFromInit() {
        // With description "Intensity", progress 40 and the identity converter, this says
        // "Intensity 40". A null description is spoken as "40".
        AccessibilityUtils.announce(this, (getContentDescription() == null ? "" : getContentDescription() + " ") + converter.toAccessibilityProgress(getProgress()));
    }

    /**
     * @see SeekBar#onPopulateAccessibilityEvent(AccessibilityEvent)
     */
    @Override
    public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        event.setContentDescription(null);
        event.getText().clear();

        event.setItemCount(-1);
        event.setCurrentItemIndex(-1);
        // Only selection events announce here, so gaining focus and being selected each give one
        // announcement.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            PfCommon.postToMainThread(this::announceProgressFromPopulate);
        }
        Log.d("AccessibilitySeekBar", "onPopulateAccessibilityEvent " + event.getEventType());
    }

    private void announceProgressFromPopulate() {
        // With a converter that doubles the value, description "Size" and progress 30, this says
        // "Size 60".
        AccessibilityUtils.announce(this, (getContentDescription() == null ? "" : getContentDescription() + " ") + converter.toAccessibilityProgress(getProgress()));
    }

    @FunctionalInterface
    public interface ProgressConverter {
        /**
         * Receives the raw getProgress() value when the announcement runs and returns the number
         * to speak.
         */
        int toAccessibilityProgress(int progress);
    }

}
