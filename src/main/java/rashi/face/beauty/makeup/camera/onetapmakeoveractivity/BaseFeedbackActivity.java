/*
 * Base for feedback screens that runs subclass hooks in a fixed order around setContentView and
 * calls releaseResources before teardown. onResume clears the paused page held in Globals and
 * onPause writes getPageName there, so that field names this page only while it is paused. A Back
 * release with no fragments stacked goes to handleBackPress, as does a click on the close
 * listener.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.NetworkFeedback;

import java.util.Collections;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKSettingEvent;

abstract class BaseFeedbackActivity extends BaseFragmentActivity {

    final View.OnClickListener closeClickListener = this::onCloseClicked;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // saved state is intentionally not passed on
        super.onCreate(null);
        // initBeforeLayout runs before setContentView, initViews runs once the layout exists so
        // its views can be found, and initListeners runs last, after the views it attaches to.
        initBeforeLayout();
        setContentView(getLayoutResId());
        initViews();
        initListeners();
    }

    @Override protected void onResume() {
        super.onResume();
        new YMKSettingEvent.Builder(YMKSettingEvent.Operation.SHOW).submit();

        Globals.getInstance().setPausedPage(null);
        refreshOnResume();
    }

    @Override protected void onPause() {
        Globals.getInstance().setPausedPage(getPageName());
        super.onPause();
    }

    @Override protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of Back is consumed and tracked; auto-repeats while the key is
        // held fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled here only for a tracked, uncancelled press with an empty fragment back stack;
        // otherwise the superclass gets the release.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    protected abstract int getLayoutResId();
    protected abstract String getPageName();

    protected void initBeforeLayout() {}

    protected void initViews() {}

    protected void initListeners() {}

    protected void releaseResources() {}

    protected void refreshOnResume() {}

    private void onCloseClicked(View v) {
        handleBackPress();
    }

    final View.OnClickListener feedbackPageClickListener = this::openFeedbackIntent;

    private void openFeedbackIntent(View v) {
        NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
        // With no config the click does nothing, with no message to the user.
        if (config == null) {
            return;
        }
        // The config's attachment list is reset to empty before it is handed on.
        config.attachmentPath = Collections.emptyList();
        Intents.openFeedback(this, 0, config);
    }

}
