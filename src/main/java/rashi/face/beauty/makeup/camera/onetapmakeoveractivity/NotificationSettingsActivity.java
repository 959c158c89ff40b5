/*
 * Adds a push-notification switch to an inherited notification settings screen and keeps it in
 * step with the server. When the switch flips, the listener sends the new value, or builds a local
 * response for China-store builds. It treats an ERROR status as a failure. On success it writes
 * the choice to the stored preference, the rule-notification manager and the push manager. On
 * failure it shows a dialog and flips the switch back. The single Disposable field holds the
 * request in flight: each new toggle replaces it, and onDestroy disposes it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.torletro.beautycircle.controller.activity.EditNotificationActivity;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.renvivel.rulenotification.RuleNotificationManager;
import com.pf.common.push.PushManager;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BaseResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;

import w.PreferenceView;
import ui.dialogs.AlertDialog;

public class NotificationSettingsActivity extends EditNotificationActivity {

    private PreferenceView preferenceView;
    /**
     * Starts out already disposed, so isDisposed() and dispose() work before any request exists,
     * with no null check.
     */
    private Disposable disposable = Disposables.disposed();

    /**
     * Attached to the one switch built in addPreferences; the switch has already flipped by the
     * time this runs.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A toggle that lands back on the stored value while no request is pending does
            // nothing. If a request is pending, the toggle still goes through, and a request for
            // the stored value replaces the pending one.
            if (!isChanged(isChecked) && disposable.isDisposed()) {
                return;
            }
            // Drops the previous request's callbacks, so only the latest toggle's outcome is
            // applied to the settings.
            disposable.dispose();
            disposable = requestChange(isChecked)
                .map(new Function<BaseResponse, BaseResponse>() {
                    @Override
                    public BaseResponse apply(BaseResponse response) throws Exception {
                        // A reply can carry an ERROR status without a transport failure; throwing
                        // here sends it to the same error consumer as a network failure.
                        if (response.getStatus() == YMKNetworkAPI.ResponseStatus.ERROR) {
                            throw new YMKNetworkAPI.StatusErrorException();
                        }
                        return response;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse response) throws Exception {
                        // Local settings are written only after the server accepts. Enabling push
                        // sets the rule notifications' disable flag to the opposite value, so true
                        // here writes false there.
                        PreferenceHelper.setPushNotificationEnabled(isChecked);
                        RuleNotificationManager.setDisableNotification(!isChecked);
                        PushManager.setEnabled(isChecked);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new AlertDialog.StyledBuilder(NotificationSettingsActivity.this)
                            .useNoTitleStyle()
                            .setTitleRes(errorMessage(throwable))
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .create()
                            .show();
                        // Nothing was stored, so the switch goes back to the state it had before
                        // the tap.
                        preferenceView.setChecked(!isChecked);
                    }

                    // Every failure, whether a status error or any other throwable, maps to the
                    // same message.
                    private int errorMessage(Throwable throwable) {
                        return R.string.network_not_available;
                    }
                });
        }

        private boolean isChanged(boolean isChecked) {
            // Compares against the stored preference rather than the switch, because the switch
            // already shows the new value.
            return PreferenceHelper.isPushNotificationEnabled() != isChecked;
        }

        private Single<BaseResponse> requestChange(boolean isChecked) {
            // Outside China-store builds the change goes to the server on the io scheduler.
            // Otherwise a BaseResponse built locally is emitted at once, so the toggle applies
            // with no network call unless that response's status is ERROR.
            if (!StoreProvider.CURRENT.isChina()) {
                return RequestBuilderHelper.fetchPhoneSwitch(isChecked)
                    .setActivity(NotificationSettingsActivity.this)
                    .buildRx(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io());
            }
            return Single.just(new BaseResponse());
        }
    };

    protected void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is in place while the base class's creation
        // runs.
        layoutResId = R.layout.activity_notification_settings;
        super.onCreate(savedInstanceState);
        defaultMode = false;
    }

    protected void onResume() {
        super.onResume();
        // Cleared on resume and set again in onPause, so the paused-page name is only present
        // while this screen is paused.
        Globals.getInstance().setPausedPage(null);
    }

    protected void onPause() {
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending request so neither the dialog nor preferenceView.setChecked runs
        // after the activity is gone.
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void addPreferences() {
        final PreferenceView.Builder preferenceBuilder = new PreferenceView.Builder(this);
        // The switch starts from the stored preference, which keeps isChanged's comparison
        // consistent. It is kept in preferenceView for the error path, and it is added before the
        // inherited preferences are.
        preferenceContainer.addView((preferenceView = preferenceBuilder.title(R.string.push_notifications_events_and_version_updates)
                .checkedChangeListener(checkedChangeListener)
                .checked(PreferenceHelper.isPushNotificationEnabled())
                .build()));
        super.addPreferences();
    }

    @Override
    public void setTopBarTitle(int titleId) {
        // getTopBar can return null, so background style 2 is applied only when a top bar exists;
        // the title is set either way.
        final TopBarFragment barFragment = getTopBar();
        if (barFragment != null) {
            barFragment.setBackgroundStyle(2);
        }
        super.setTopBarTitle(titleId);
    }
}
