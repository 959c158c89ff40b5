/*
 * Splash-styled entry point that only handles an exclusive-mode request carried in its intent.
 * onCreate finishes right away unless the intent has extras, a non-empty EXCLUSIVE_MODE_ID, and
 * consultation mode is off. Otherwise enterExclusiveMode shows the splash loading view, runs
 * ExclusiveModeUnit.enter, and hides the loading view when that ends. On success the activity
 * finishes. On failure the error is logged and a dialog is shown whose OK button launches home and
 * then finishes.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuDownloader;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;

import ui.dialogs.AlertDialog;

public class DataProcessingActivity extends BaseFragmentActivity {
    /**
     * Created with the activity on the main thread, so it is bound to the main looper and shared
     * with the splash controller.
     */
    private final Handler uiHandler = new Handler();
    private final SplashActivity.SplashController splashController = new SplashActivity.SplashController(this, uiHandler);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // The controller is initialised whenever extras exist, even when the checks below then
            // finish the activity.
            splashController.init(savedInstanceState);
            if (!TextUtils.isEmpty(getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                    && !QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationMode()) {
                // An exclusive-mode id is ignored while consultation mode is on.
                enterExclusiveMode();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void enterExclusiveMode() {
        splashController.showLoading();
        addDisposable(ExclusiveModeUnit.enter(this, getIntent().getStringExtra("EXCLUSIVE_MODE_ID"))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        splashController.hideLoading();
                    }
                })
                .subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(DataProcessingActivity.class.getSimpleName(), "enterExclusiveMode failed", throwable);
                        ConsultationLogger.logInfoWithError(DataProcessingActivity.class.getSimpleName(), "enterExclusiveMode failed", throwable);
                        // The message resource is chosen from the throwable, with the
                        // unsupported-deeplink string given as the second argument. The activity
                        // stays open until the user presses OK, which sends them home.
                        new AlertDialog.StyledBuilder(DataProcessingActivity.this).useNoTitleStyle().setMessage(SkuDownloader.getErrorMessageRes(throwable, R.string.Message_Dialog_unsupported_deeplink)).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityHelper.launchHome(DataProcessingActivity.this);
                                finish();
                            }
                        }).show();
                    }
                }));
    }
}
