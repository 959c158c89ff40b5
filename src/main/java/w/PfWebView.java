/*
 * A WebView that, while touch debugging is enabled (the default), watches touch-down events and
 * calls the page's showLog() JavaScript function after five quick taps in its bottom-left corner.
 * Every event is then passed on to WebView unchanged. The tap counting lives in an inner detector
 * created on first use, which reads the view's height and resources. The script runs through
 * evaluateJavascript on KitKat and later, with the result logged, or through a javascript: URL
 * before that.
 */
package w;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pf.common.utility.Log;
import com.pf.common.web.R;

import java.util.concurrent.TimeUnit;

public class PfWebView extends WebView {

    private MultiTapDetector touchTracker;

    private boolean touchDownDebugEnabled = true;

    public PfWebView(final Context context) {
        super(context);
    }

    public PfWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PfWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchDownDebugEnabled(final boolean touchDownDebugEnabled) {
        this.touchDownDebugEnabled = touchDownDebugEnabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchDownDebugEnabled) {
            // Created lazily here, because the detector reads resources when it is built.
            if (touchTracker == null) {
                touchTracker = new MultiTapDetector();
            }

            // A failure while calling the script is logged and does not stop the event from being
            // dispatched.
            if (touchTracker.matchesTapSequence(ev)) {
                try {
                    Log.d(PfWebView.class.getSimpleName(), "callJsShowLogFunction start");
                    callJsShowLog();
                    Log.d(PfWebView.class.getSimpleName(), "callJsShowLogFunction end");
                } catch (Throwable th) {
                    Log.w(PfWebView.class.getSimpleName(), "callJsShowLogFunction failed", th);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void callJsShowLog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            loadUrl("javascript:showLog()");
        } else {
            evaluateJavascript("javascript:showLog()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    logResult((String) value);
                }

                public void logResult(String result) {
                    Log.d(PfWebView.class.getSimpleName(), "javascript:showLog()=" + result);
                }
            });
        }
    }

    // Detects repeated taps in the bottom left corner within a short time window.
    private final class MultiTapDetector {
        /**
         * Side length in pixels of the bottom-left square that counts as a tap area.
         */
        private final int edgeSize = getResources()
                .getDimensionPixelSize(R.dimen.t60dp);
        private final long tapWindowMillis = TimeUnit.SECONDS.toMillis(1);
        private final int tapsRequired = 5;

        private boolean inTapSequence;
        private long lastTapTime;
        private int tapCount;

        /**
         * Counts touch-downs inside the corner square. Any touch-down outside the square ends the
         * sequence; other actions are ignored.
         */
        boolean matchesTapSequence(final MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return false;
            }

            float x = event.getX();
            if (x < 0 || x > edgeSize) {
                inTapSequence = false;
                return false;
            }

            int viewHeight = getHeight();
            float y = event.getY();
            if (y < Math.max(0, viewHeight - edgeSize) || y > viewHeight) {
                inTapSequence = false;
                return false;
            }

            // lastTapTime is set only when a sequence starts, so all five taps must land within
            // one second of the first. Taps at 0, 200, 400, 600 and 800 ms return true, while a
            // fifth tap at 1100 ms restarts the count at 1.
            if (!inTapSequence || System.currentTimeMillis() - lastTapTime > tapWindowMillis) {
                inTapSequence = true;
                lastTapTime = System.currentTimeMillis();
                tapCount = 0;
            }

            ++tapCount;
            if (tapCount >= tapsRequired) {
                // After a match the sequence ends, so the next tap starts counting from one again.
                inTapSequence = false;
                return true;
            }
            return false;
        }
    }
}
