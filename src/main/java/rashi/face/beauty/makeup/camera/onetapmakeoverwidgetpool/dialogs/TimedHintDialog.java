/*
 * A toast-like hint shown in a plain dialog that fades out and closes after a set time or when
 * touched. create inflates the hint layout, sets the text, the alignment and an optional
 * background colour, and builds the dialog. show posts a task that displays the dialog and
 * schedules hide after the duration. hide cancels that task, plays a 300 ms fade and dismisses the
 * dialog when the fade ends. TimedHintPresenter holds at most one hint and hides the previous one
 * before showing the next.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.pf.common.utility.DisplayUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class TimedHintDialog {
    private Handler handler=null;
    private Dialog dialog=null;
    private View view=null;
    private int duration=0;
    /**
     * Non-null from the moment show runs until hide runs; hide treats it as the "still showing"
     * flag, so repeated hides do nothing.
     */
    private Runnable hideTask = null;

    private TimedHintDialog() {
        // A Handler built with no arguments uses the current thread's looper, so create must run
        // on a thread that has one, normally the UI thread.
        this.handler = new Handler();
    }

    public void hide() {
        // Posting keeps hide in order behind a pending show, so a hide called right after show
        // still finds hideTask set and closes the hint.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hideTask != null) {
                    handler.removeCallbacks(hideTask);
                    hideTask = null;
                    // The fade only runs while the dialog is still on screen.
                    if (dialog.isShowing()) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(300);
                        view.setAnimation(alphaAnimation);
                        view.startAnimation(alphaAnimation);
                        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Dismissing in onAnimationEnd lets the full fade play before the
                                // window disappears.
                                dialog.dismiss();
                                dialog = null;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                }
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                hideTask = new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                };
                // Example: a duration of 2000 calls hide 2 s after the dialog appears, and the
                // fade then adds 300 ms, so the hint is visible for about 2.3 s.
                handler.postDelayed(hideTask, duration);
            }
        });
    }


    public static TimedHintDialog create(
            Activity activity, CharSequence text, int durationMillisecond, boolean isLeft, int backgroundColor) {

        final TimedHintDialog hint = new TimedHintDialog();
        hint.duration = durationMillisecond;
        hint.dialog = createDialog(activity);
        final View view = LayoutInflater.from(activity).inflate(R.layout.simple_custom_toast, null);
        // Any touch on the hint closes it early, and returning true consumes the event.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hint.hide();
                return true;
            }
        });
        // White is the presenter's default, so only a different colour overrides the layout's own
        // background.
        if (backgroundColor != Color.WHITE) {
            View dialogBackgroundLayout = view.findViewById(R.id.dialog_background);
            dialogBackgroundLayout.setBackgroundColor(backgroundColor);
        }
        TextView textView = view.findViewById(R.id.hintTextView);
        textView.setText(text);
        // Without this, the layout's text gravity is kept.
        if (isLeft) {
            textView.setGravity(Gravity.LEFT);
        }
        hint.view = view;
        hint.dialog.setContentView(view);
        return hint;
    }

    private static Dialog createDialog(Activity activity) {
        // The theme follows whether the activity's own window has FLAG_FULLSCREEN set.
        int theme = isFullScreen(activity.getWindow()) ? R.style.FullScreenWindow : R.style.NonFullScreenWindow;
        Dialog dialog = new Dialog(activity, theme) {
            @Override
            public void dismiss() {
                super.dismiss();
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // This runs before create calls setContentView, because Android requires window
            // features to be requested before content is set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawableResource(17170445);
        }
        return dialog;
    }

    public static boolean isFullScreen(Window window) {
        // Non-zero only when the full-screen flag bit is present in the window's flags.
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    public static class TimedHintPresenter {
        private String text = null;
        /**
         * 0 means no string resource, and showResource then shows whatever text currently holds.
         */
        private final int resId;
        private TimedHintDialog toast = null;
        private final int backgroundColor;

        public TimedHintPresenter() {
            backgroundColor = Color.WHITE;
            resId = 0;
        }

        public TimedHintPresenter(int pResId) {
            backgroundColor = Color.WHITE;
            resId = pResId;
        }

        private void hidePrevious() {
            // hide runs asynchronously, and the reference is dropped at once so a new hint can
            // replace it straight away.
            if (toast != null) {
                toast.hide();
                toast = null;
            }
        }

        public void showResource(Activity activity, int durationMillisecond, boolean isLeft) {
            hidePrevious();
            // The resource string is loaded once and cached in text, and later calls reuse the
            // cached value.
            if ((resId > 0) && (text == null)) {
                text = activity.getResources().getString(resId);
            }
            showText(activity, text, durationMillisecond, isLeft);
        }

        public void showText(Activity activity, String pText, int durationMillisecond, boolean isLeft) {
            hidePrevious();
            toast = TimedHintDialog.create(activity, pText, durationMillisecond, isLeft, backgroundColor);
            toast.show();
        }
    }
}
