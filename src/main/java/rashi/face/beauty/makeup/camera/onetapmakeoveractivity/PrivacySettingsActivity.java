/*
 * Shows two privacy switches for the signed-in account after loading their current values from the
 * server in the background. One auto-accepts message requests and appears only when messaging is
 * enabled; the other auto-follows new followers. Each switch's listener sends only its own value
 * and passes null in the other setting's position. Without a user id, or when loading throws one
 * of the caught exceptions, the result is null and both switches start unchecked. Without an
 * account token, toggles are not sent.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.UserSetting;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

import w.PreferenceView;

public class PrivacySettingsActivity extends BaseActivity {
    final private CompoundButton.OnCheckedChangeListener messageListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // With no account token the change stays on the switch only and nothing is sent.
            final String accountId = AccountManager.getAccountToken();
            if (null != accountId) {
                NetworkUser.updateUserSetting(accountId, (Boolean) null, isChecked);
            }
        }
    };
    final private CompoundButton.OnCheckedChangeListener autoFollowListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            final String accountId = AccountManager.getAccountToken();
            if (null != accountId) {
                NetworkUser.updateUserSetting(accountId, isChecked, null);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the notification settings layout; its item_notify_linearLayout receives the rows
        // built after loading.
        setContentView(R.layout.activity_notification_settings);
        setTopBarTitle(R.string.setting_privacy);
        // The rows are only added once loading ends, so the screen has no switches until then.
        loadUserSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        // Records the same paused-page name as the notification settings screen.
        Globals.getInstance().setPausedPage("notificationsSettingPage");
        super.onPause();
    }

    protected void loadUserSettings() {
        showBusyIndicator();
        // run executes off the caller's thread; the ResultCallback below receives its result.
        new PromisedTask<Void, Void, UserSetting>() {

            @Override
            protected UserSetting run(Void param) {
                Long userId = AccountManager.getUserId();
                if (null != userId) {
                    try {
                        return NetworkUser.getUserSetting(userId).get();
                    }
                    catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
                        PrivacySettingsActivity.this.hideBusyIndicator();
                        Log.e("PrivacySettingsActivity", "", e);
                        return null;
                    }
                }
                return null;
            }
        }.execute(null)
            .then(new PromisedTask.ResultCallback<UserSetting>() {
                @Override
                protected void onDone(UserSetting result) {
                    applySetting(result);
                }

                protected void applySetting(final UserSetting userSetting) {
                    // A null setting or a null field counts as false; for example, a reply with
                    // autoFollow true and messageNotFollowed null gives false and true.
                    boolean messageUnlock = (null != userSetting && null != userSetting.messageNotFollowed) ? userSetting.messageNotFollowed : false;
                    boolean autoFollow = (null != userSetting && null != userSetting.autoFollow) ? userSetting.autoFollow : false;

                    final LinearLayout layout = (LinearLayout) findViewById(R.id.item_notify_linearLayout);
                    // The message row depends on the messaging flag; the follow row is always
                    // added.
                    if(BcLib.isMessagingEnabled()) {
                        final PreferenceView.Builder messageBuilder = new PreferenceView.Builder(PrivacySettingsActivity.this);
                        layout.addView(messageBuilder.title(R.string.privacy_auto_accept_message_request)
                                .checkedChangeListener(messageListener)
                                .checked(messageUnlock).build());
                    }

                    final PreferenceView.Builder followBuilder = new PreferenceView.Builder(PrivacySettingsActivity.this);
                    layout.addView(followBuilder.title(R.string.privacy_auto_follow_new_followers)
                            .checkedChangeListener(autoFollowListener)
                            .checked(autoFollow).build());

                    // The busy indicator is hidden only after both rows exist.
                    PrivacySettingsActivity.this.hideBusyIndicator();
                }

                @Override
                protected void onError(int state) {
                    // Hides the busy indicator before the default error handling runs.
                    PrivacySettingsActivity.this.hideBusyIndicator();
                    super.onError(state);
                }
            });
    }

    @Override
    public void setTopBarTitle(int titleId) {
        // getTopBar can return null, so background style 2 is applied only when a top bar exists.
        final TopBarFragment barFragment = getTopBar();
        if (barFragment != null) {
            barFragment.setBackgroundStyle(2);
        }
        super.setTopBarTitle(titleId);
    }
}
