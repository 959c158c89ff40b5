/*
 * Inflates a layout once at construction and installs it as the dialog's content in onCreate,
 * exposing that view and the owning activity to subclasses. The default style depends on whether
 * the activity's status bar is translucent. View lookups go to the inflated content view and are
 * cast to the caller's type.
 */
package ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import com.pf.common.utility.Log;
import com.pf.common.utility.StatusBar;

public abstract class BaseDialog  extends Dialog {
	private final View contentView;
	private final Activity activity;

	/**
	 * Uses the style that resolveStyle picks for the given activity.
	 */
	public BaseDialog(final Activity activity, @LayoutRes int contentLayoutId) {
        this(activity, contentLayoutId, resolveStyle(activity));
    }

    public BaseDialog(final Activity activity, @LayoutRes int contentLayoutId, int style) {
		super(activity, style);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflated with no parent, so the view is not attached to any container here. findViewById
		// works on it before onCreate runs, and subclass constructors depend on that.
		this.contentView = LayoutInflater.from(getContext()).inflate(contentLayoutId, null, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view inflated in the constructor becomes the window content only at this point.
		setContentView(contentView);
		StatusBar.setStatusBarColor(getWindow(), R.color.pfcommon_status_bar);
	}

	public final View getContentView() {
		return contentView;
	}

	public final Activity getActivity() {
		return activity;
	}

	// returns the style that looks best compatible with the transparency of activity status bar
	static int resolveStyle(Activity owner) {
        boolean full = StatusBar.isTranslucent(owner.getWindow());
        return full ? R.style.FullScreenBaseDialog : R.style.NonFullScreenBaseDialog;
    }

	@SuppressWarnings("unchecked")  // Yes, we known it's safe
	@Override
	public <T extends View> T findViewById(int id) {
		return (T) contentView.findViewById(id);
	}

    @Override
	public void dismiss() {
		super.dismiss();
		Log.d("BaseDialog", getClass().getSimpleName());
	}
}
