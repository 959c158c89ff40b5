/*
 * Reads the callee from the intent extras, shows its name and avatar, and in onCreate either marks
 * it offline or starts the call chain. startCall checks the network and sign-in, calling itself
 * again after a successful sign-in, then requests the call permissions. Its onGranted callback
 * checks the fee against the balance and hands over to enterMeeting, which fetches a call id and
 * passes a built MeetingInfo to VideoConsultationUtility.enterMeeting. The failure branches
 * handled here and the successful entry all end with finish(). Besides statusText, the code sets
 * the static fields RegisterEvent.sources and YMKOneToOneCallingEvent.previousPage.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.StringUtils2;
import com.pf.common.utility.Toasts;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallingEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;

/**
 * A call started from Beauty Circle: to a brand (its link gives BrandId, BrandName, BrandServerId,
 * BrandAvatar, BrandActiveBA, BrandServiceHour) or to one of its advisors (BAId, BAName, BrandId,
 * BAAvatar, BAIsActive; ActivityHelper.startCall/startBACall). Both give FeePerMin and
 * PreviousPage. The screen shows whom it calls; the call starts at once when the callee is
 * available: the network, sign-in, camera and microphone, and for a paid call the coins to pay a
 * minute are checked first, as the brand wall does. An unavailable callee (or a brand outside the
 * service hours its link gives) shows offline.
 */
public class VideoConsultationCallFromBCActivity extends BaseFragmentActivity {

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_consultation_call_from_bc);

        findViewById(R.id.callFromBcCloseButton).setOnClickListener(v -> handleBackPress());
        statusText = findViewById(R.id.callFromBcStatus);
        TextView nameText = findViewById(R.id.callFromBcName);
        ImageView avatarView = findViewById(R.id.callFromBcAvatar);

        // isBaCall picks which set of extras to use; a missing extra reads as "" through extra(),
        // so the name shows blank rather than failing.
        nameText.setText(isBaCall() ? extra("BAName") : extra("BrandName"));
        String avatar = isBaCall() ? extra("BAAvatar") : extra("BrandAvatar");
        // With no avatar URL the image view keeps whatever its layout gives it.
        if (!TextUtils.isEmpty(avatar)) {
            Glide.with(this).load(avatar).into(avatarView);
        }
        // Either check failing means offline, and startCall never runs. For example, BAIsActive
        // "0" gives offline, while BrandActiveBA "3" inside the service hours goes on to calling.
        if (!isAvailable(isBaCall() ? extra("BAIsActive") : extra("BrandActiveBA")) || !isInServiceHours()) {
            statusText.setText(R.string.offline);
            return;
        }
        // The status is set before startCall because startCall may open dialogs or the sign-in
        // flow.
        statusText.setText(R.string.calling_a_ba);
        startCall();
    }

    @Override
    public void handleBackPress() {
        // A call from the history screen goes back to it (its back target); otherwise the screen closes.
        if (!ActivityHelper.handleBack(this)) {
            finish();
        }
    }

    /**
     * A call counts as an advisor call only when BAId is non-empty; otherwise the brand extras are
     * used throughout.
     */
    private boolean isBaCall() {
        return !TextUtils.isEmpty(extra("BAId"));
    }

    /**
     * Never returns null, so callers test with isEmpty, and parsing "" falls into the
     * NumberFormatException defaults.
     */
    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value != null ? value : "";
    }

    /** A brand's call waits for its service hours when the link gives them (BrandServiceHour, JSON). */
    private boolean isInServiceHours() {
        // Advisor calls and brands whose link gives no hours skip the time check.
        if (isBaCall() || TextUtils.isEmpty(extra("BrandServiceHour"))) {
            return true;
        }
        // The JSON is parsed each time this runs and checked against the current wall-clock time.
        DoNetworkBrand.ServiceHours hours = Model.fromJson(DoNetworkBrand.ServiceHours.class, extra("BrandServiceHour"));
        return VideoConsultationUtility.isInServiceHours(hours, System.currentTimeMillis());
    }

    /** "true", or a positive count of active advisors. */
    private static boolean isAvailable(String active) {
        // parseBoolean ignores case, so "TRUE" passes. "2" fails here but parses to 2 and passes;
        // "", "0" and "abc" all give false.
        if (Boolean.parseBoolean(active)) {
            return true;
        }
        try {
            return Integer.parseInt(active) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * An empty or non-numeric fee becomes 0, which later skips the balance check and sets free
     * mode.
     */
    private int feePerMinute() {
        try {
            return Integer.parseInt(extra("FeePerMin"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * This runs from onCreate and again after a successful sign-in, so the network check is
     * repeated on the second pass.
     */
    private void startCall() {
        final Activity activity = this;
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            // The dialog's button closes the screen; no call is attempted offline.
            VideoConsultationUtility.showNetworkNotAvailable(activity, (dialog, which) -> finish());
            return;
        }
        // The user info captured here is what enterMeeting later uses for the account id and
        // display name.
        final UserInfo userInfo = AccountManager.getUserInfo();
        if (userInfo == null) {
            // The source is set before the sign-in request starts.
            RegisterEvent.sources = "1to1call";
            AccountManager.requestAccountToken(activity, getString(R.string.login_to_call_ba), new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String token) {
                    // A token alone is not enough: user info must now exist, or the screen closes
                    // instead of looping back into sign-in.
                    if (AccountManager.getUserInfo() != null) {
                        startCall();
                    } else {
                        finish();
                    }
                }

                @Override
                public void onFail() {
                    finish();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
            return;
        }
        // Only onGranted is overridden here; other permission outcomes are left to ResultCallback.
        PermissionRequest permissionRequest = VideoConsultationUtility.buildCallPermission(activity).build();
        permissionRequest.requestObservable().subscribe(new PermissionRequest.ResultCallback(permissionRequest) {
            @Override
            public void onGranted() {
                int fee = feePerMinute();
                // The coins must pay one minute; without a known balance a paid call does not start.
                Long balance = AccountManager.getBalance();
                // Example: fee 10 with balance 8 gives the dialog, and a null balance does too; a
                // fee of 0 skips this check whatever the balance.
                if (fee > 0 && (balance == null || balance < fee)) {
                    // Both dialog buttons close the screen.
                    VideoConsultationUtility.showBalanceNotEnough(activity, (dialog, which) -> finish(), (dialog, which) -> finish());
                    return;
                }
                enterMeeting(userInfo, fee);
            }
        }, LogErrorConsumer.INSTANCE);
    }

    private void enterMeeting(final UserInfo userInfo, final int fee) {
        // The result is observed on the main thread because it shows toasts, builds the meeting
        // and finishes the activity.
        DoNetworkCall.getCallId().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkCall.GetCallIdResponse>) response -> {
                    // A null response or an empty call id ends the attempt with a debug toast.
                    if (response == null || StringUtils2.isEmpty(response.getCallId())) {
                        Toasts.showDebug("Something wrong. no call id");
                        finish();
                        return;
                    }
                    // An empty PreviousPage falls back to the ONE_TO_ONE name.
                    YMKOneToOneCallingEvent.previousPage = TextUtils.isEmpty(extra("PreviousPage"))
                            ? YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name : extra("PreviousPage");
                    // Both call kinds use BrandId as the consult id. Free mode is true only when
                    // the parsed fee is exactly 0.
                    MeetingInfo.Builder builder = new MeetingInfo.Builder()
                            .setCallId(response.getCallId())
                            .setGuest(false)
                            .setIsBusinessAccount(false)
                            .setAccountId(userInfo.id)
                            .setAccountToken(AccountManager.getAccountToken())
                            .setDisplayName(userInfo.displayName)
                            .setConsultId(extra("BrandId"))
                            .setCallType(0)
                            .setAvatarName(isBaCall() ? extra("BAName") : extra("BrandName"))
                            .setAvatarUrl(isBaCall() ? extra("BAAvatar") : extra("BrandAvatar"))
                            .setFreeMode(fee == 0);
                    // An advisor call targets that advisor; a brand call sets a default brand only
                    // when BrandServerId is present.
                    if (isBaCall()) {
                        builder.setSpecificCalleeId(extra("BAId"));
                    } else if (!TextUtils.isEmpty(extra("BrandServerId"))) {
                        builder.setDefaultBrandId(extra("BrandServerId"));
                    }
                    VideoConsultationUtility.enterMeeting(this, builder.build(), false);
                    // The screen is closed once the meeting has been handed over.
                    finish();
                }, throwable -> {
                    // A failed call-id request is logged and the screen is closed.
                    LogErrorConsumer.INSTANCE.accept(throwable);
                    finish();
                });
    }
}
