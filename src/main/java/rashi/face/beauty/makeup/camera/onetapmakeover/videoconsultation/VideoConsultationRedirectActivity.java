/*
 * Acts as an invisible relay screen that turns a launch request or a consult link into one
 * destination screen. createIntent stores the chosen RedirectPage as an ordinal extra and lets
 * that page copy the link's query parameters into extras. onCreate rebuilds the intent for bare
 * links, and redirect waits for fetchManager before calling the page's navigate, which reads those
 * extras back. fetchManager also stores the server's minimum age in the static minAge, which
 * redirectByAccount reads later, so the age check depends on a fetch that has already succeeded. A
 * failed fetch ends in an update prompt or in an unsupported dialog that finishes the activity.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.PromisedTask;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.OneOnOnePreviewUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility.Logger2;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.model.MeetingInfo;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.common.AppVersionInfo;

import ui.dialogs.AlertDialog;

public class VideoConsultationRedirectActivity extends BaseFragmentActivity {
    /**
     * Written only by fetchManager after all of its checks pass, and read by redirectByAccount. It
     * stays 0 until the first successful fetch, and because it is static it keeps the last server
     * value across instances of this activity.
     */
    private static int minAge;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        // A consult link (ymk://action_consult/<page>?...) names its page by its path.
        if (!getIntent().hasExtra("page") && getIntent().getData() != null) {
            // The rebuilt intent gets the builder's default FLAG_ACTIVITY_CLEAR_TOP plus the
            // page's copied extras, and it now carries "page", so a later onCreate will not
            // rebuild it again.
            setIntent(createIntent(this, new LaunchRequest.Builder(getIntent().getData(), RedirectPage.fromLink(getIntent().getData())).build()));
        }
        // Runs on every onCreate, including recreation, so navigation can start more than once for
        // the same intent.
        redirect(this);
    }

    private void redirect(final BaseFragmentActivity activity) {
        FutureUtils.attach(fetchManager(), new DefaultFutureCallback<DoNetworkManager>() {
            @Override
            public void onSuccess(DoNetworkManager manager) {
                // A missing "page" extra defaults to UNDEFINE's ordinal, and an unknown ordinal
                // also falls back to UNDEFINE in fromOrdinal.
                RedirectPage.fromOrdinal(getIntent().getIntExtra("page", RedirectPage.UNDEFINE.ordinal())).navigate(activity);
            }

            @Override
            public void onFailure(Throwable t) {
                Logger2.logErrorMessage("VideoConsultationRedirectActivity", "redirect failed." + t);
                // Only the version check raises VersionNotSupportException; an unsupported
                // configuration or a network TaskError both lead to the generic unsupported
                // dialog.
                if (t instanceof VersionNotSupportException) {
                    VideoConsultationUtility.showUpdateRequired(VideoConsultationRedirectActivity.this, this::finishAfterUpdate);
                } else {
                    showUnsupportedDialog(VideoConsultationRedirectActivity.this);
                }
            }

            // Listener for the update prompt: it goes home and then finishes the relay activity.
            private void finishAfterUpdate(DialogInterface dialogInterface, int i) {
                ActivityHelper.navigateHome(VideoConsultationRedirectActivity.this);
                activity.finish();
            }

            @Override
            public void cleanup() {
                DoNetworkManager.getLogger().logDebug("VideoConsultationRedirectActivity", "Close busy session in onFinish after redirect");
            }
        });
    }

    /**
     * Adapts the PromisedTask callback into a ListenableFuture. The checks run in a fixed order:
     * first whether consultation is supported, then the minimum app version, and only then is
     * minAge recorded and the future completed. For example, when isVersionBelow reports the
     * running build is under the server minimum, the future fails with VersionNotSupportException
     * and minAge is left unchanged.
     */
    private static ListenableFuture<DoNetworkManager> fetchManager() {
        final SettableFuture<DoNetworkManager> future = SettableFuture.create();
        DoNetworkManager.getInstanceTask().then(new PromisedTask.ResultCallback<DoNetworkManager>() {
            @Override
            protected void onDone(DoNetworkManager result) {
                // Has to run before appVer.minimum is read, because isConsultationSupported is the
                // null check for response, misc and appVer.
                if (!isConsultationSupported(result)) {
                    future.setException(new IllegalStateException("VC not supported"));
                    return;
                }

                String minVer = result.response.misc.appVer.minimum;
                if (VideoConsultationUtility.isVersionBelow(minVer)) {
                    future.setException(new VersionNotSupportException("minimum version=" + minVer + " current version=" + AppVersionInfo.getVersion()));
                    return;
                }

                // Recorded only on full success, so a failed fetch leaves whatever value a
                // previous fetch stored.
                minAge = result.response.misc.minAge;
                future.set(result);
            }

            @Override
            protected void onError(TaskError e) {
                future.setException(e);
            }
        });

        return future;
    }

    /**
     * All conditions must hold: the response chain is non-null, the minimum version string is
     * non-empty, enableConsult is true, and the camera reports fast-camera support. Any null link
     * in the chain returns false instead of throwing.
     */
    private static boolean isConsultationSupported(DoNetworkManager manager) {
        return manager != null
                && manager.response != null
                && manager.response.misc != null
                && manager.response.misc.appVer != null
                && !TextUtils.isEmpty(manager.response.misc.appVer.minimum)
                && manager.response.enableConsult
                && CameraFeatures.supportsFastCamera();
    }

    /**
     * A separate type so that redirect's onFailure can tell an update-required failure apart from
     * every other failure.
     */
    private static class VersionNotSupportException extends Exception {
        VersionNotSupportException(String message) {
            super(message);
        }
    }

    /**
     * Each constant supplies two steps. putExtrasFromUri runs while createIntent builds the
     * intent, and navigate runs later in this activity, reading those same extras back from
     * getIntent(). Only the ordinal crosses the intent, so the order of the constants is the
     * contract between createIntent and fromOrdinal.
     */
    public enum RedirectPage {
        UNDEFINE {
            @Override
            void putExtrasFromUri(Intent intent, Uri uri) {
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                // Shows an error and sends the user home on OK; navigate itself does not finish
                // the activity.
                String message = PfCommon.getContext().getResources().getString(R.string.more_error);
                VideoConsultationUtility.showMessage(activity, message +
                                "\n Try to go an undefine page.",
                        (dialog, which) -> onUndefinedOk(activity, dialog, which));
            }

            private void onUndefinedOk(BaseFragmentActivity activity, DialogInterface dialog, int which) {
                ActivityHelper.navigateHome(activity);
            }
        },

        TILE {
            @Override
            void putExtrasFromUri(Intent intent, Uri uri) {
                // The values are copied as given, so a parameter missing from the link becomes a
                // null extra.
                String fromAppName = uri.getQueryParameter("SourceType");
                String fromAppScreenName = uri.getQueryParameter("SourceId");

                intent.putExtra("SourceType", fromAppName);
                intent.putExtra("SourceId", fromAppScreenName);
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                // createIntent writes TO_BA_PAGE only for TILE, and it defaults to false.
                final boolean toBaPage = activity.getIntent().getBooleanExtra("TO_BA_PAGE", false);

                // The event source is recorded only for the customer path, not for the BA-page
                // path.
                if (!toBaPage) {
                    YMKOneToOneConsultationEvent.setSource(activity.getIntent().getStringExtra("SourceType"),
                            activity.getIntent().getStringExtra("SourceId"));
                }

                // A logged-in user goes through redirectByAccount. A guest asking for the BA page
                // opens the consultation screen. Any other guest has the choice made by the brand
                // listing.
                final Long loginAccountId = AccountManager.getUserId();

                if (loginAccountId != null) {
                    redirectByAccount(activity, loginAccountId, toBaPage);
                } else if (toBaPage) {
                    ActivityHelper.openConsultation(activity, true);
                    activity.finish();
                } else {
                    // addDisposable ties the subscription to the activity, and the result is
                    // handled on the main thread because it starts activities.
                    activity.addDisposable(
                            DoNetworkBrand.listBrands(AccountManager.getLocale(), 0L, 2).toSingle()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            brands -> {
                                                // A null or empty brand list shows the network
                                                // message and leaves the activity open. Exactly one
                                                // brand opens the user screen directly, and any
                                                // larger count opens the consultation list.
                                                if (brands == null
                                                        || CollectionUtils.isEmpty(brands.getBrands())) {
                                                    VideoConsultationUtility.showNetworkNotAvailable(activity);
                                                } else {
                                                    if (brands.getBrands().size() == 1) {
                                                        activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class));
                                                    } else {
                                                        ActivityHelper.openConsultation(activity, false);
                                                    }
                                                    activity.finish();
                                                }
                                            },
                                            throwable -> {
                                                // On error the message is shown and the activity
                                                // finishes straight away, unlike the empty-list
                                                // case.
                                                VideoConsultationUtility.showNetworkNotAvailable(activity);
                                                activity.finish();
                                            }
                                    ));
                }
            }
        },

        INCOMING_CALL {
            @Override
            void putExtrasFromUri(Intent intent, Uri uri) {
                intent.putExtra("INCOMING_URI_FROM_PUSH", uri.toString());
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                final UserInfo account = AccountManager.getUserInfo();

                // Without a logged-in account an incoming call is dropped quietly.
                if (account == null) {
                    activity.finish();
                    return;
                }

                Logger2.logDebug("VideoConsultationRedirectActivity", "[LIFECYCLE]INCOMING_CALL.go()");
                Intent intent = activity.getIntent();
                // Requires the INCOMING_URI_FROM_PUSH extra that this page's putExtrasFromUri
                // stores; the call fields below are query parameters of that stored link.
                Uri uri = Uri.parse(intent.getStringExtra("INCOMING_URI_FROM_PUSH"));
                final String eventId = uri.getQueryParameter("event_id");
                final String joinToken = uri.getQueryParameter("join_token");
                final String consultId = uri.getQueryParameter("consult_id");
                final String callerName = uri.getQueryParameter("caller_name");

                long accountId = account.id;
                final String accountName = account.displayName;
                // The common caller fields are filled now, and the business-account fields are
                // added inside the zip once the BA query returns.
                final MeetingInfo.Builder meetingBuilder = new MeetingInfo.Builder()
                        .setAccountId(accountId)
                        .setAvatarUrl(AccountManager.getUserAvatar())
                        .setDisplayName(accountName)
                        .setCallId(eventId)
                        .setJoinToken(joinToken)
                        .setConsultId(consultId)
                        .setCallerName(callerName)
                        .setCallType(1);
                // Waits for both the BA status and the server time, does the work on the io
                // scheduler and delivers the result on the main thread. A null result, an inactive
                // BA or a missing server time throws, which sends the flow to the error consumer
                // and finishes the activity.
                Single.zip(
                        DoNetworkBA.queryIsBAWithCache(account.id, false).toSingle(),
                        DoNetworkMisc.fetchServerTime().toSingle(),
                        (isBAResultResult, serverTime) -> {
                            if (isBAResultResult == null
                                    || isBAResultResult.getResult() == null
                                    || !isBAResultResult.getResult().isActive()
                                    || serverTime == null)
                                throw new RuntimeException(
                                        "isBAResultResult == null" +
                                                " || isBAResultResult.get() == null" +
                                                " || !isBAResultResult.get().isActive()" +
                                                " || serverTime == null");

                            // The zipper changes the shared builder before build() runs on the
                            // main thread, so the BA fields are already set when the meeting is
                            // entered.
                            meetingBuilder
                                    .setBrandIds(isBAResultResult.getResult().getBrandIds())
                                    .setIsBusinessAccount(true);

                            DoNetworkBrand.ServiceHours serviceHours = isBAResultResult.getResult().getServiceHours();
                            // The Single's value is whether the server timestamp falls inside the
                            // BA's service hours, not the device clock.
                            return VideoConsultationUtility
                                    .isInServiceHours(serviceHours, serverTime.getTimestamp2());
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                inServiceHours -> {
                                    Logger2.logDebug("VideoConsultationRedirectActivity", "[LIFECYCLE]INCOMING_CALL.go() success");
                                    Logger2.logInfo("VideoConsultationRedirectActivity", "isPreviewMode: " + VideoConsultationUtility.getCurrentInstance().isPreviewMode());

                                    // Both conditions must hold to join; in every case the relay
                                    // activity finishes afterwards.
                                    if (inServiceHours && VideoConsultationUtility.shouldEnterMeeting()) {
                                        VideoConsultationUtility.enterMeeting(activity, meetingBuilder.build(), true);
                                    }
                                    activity.finish();
                                },
                                throwable -> {
                                    Logger2.logErrorMessage("VideoConsultationRedirectActivity", "INCOMING_CALL.go() error" + throwable);
                                    activity.finish();
                                }
                        );
            }
        },

        CALL_FROM_BC_BRAND {
            @Override
            void putExtrasFromUri(final Intent intent, Uri uri) {
                // Copies eight query parameters as strings under the same keys, so a missing
                // parameter becomes a null extra.
                final String brandId = uri.getQueryParameter("BrandId");
                final String brandName = uri.getQueryParameter("BrandName");
                final String BAServerId = uri.getQueryParameter("BrandServerId");
                final String brandAvatar = uri.getQueryParameter("BrandAvatar");
                final String brandActiveBA = uri.getQueryParameter("BrandActiveBA");
                final String feePerMin = uri.getQueryParameter("FeePerMin");
                final String previousPage = uri.getQueryParameter("PreviousPage");
                final String brandService = uri.getQueryParameter("BrandServiceHour");

                intent.putExtra("BrandId", brandId);
                intent.putExtra("BrandName", brandName);
                intent.putExtra("BrandServerId", BAServerId);
                intent.putExtra("BrandAvatar", brandAvatar);
                intent.putExtra("BrandActiveBA", brandActiveBA);
                intent.putExtra("BrandServiceHour", brandService);
                intent.putExtra("FeePerMin", feePerMin);
                intent.putExtra("PreviousPage", previousPage);
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                // Passes on every extra of the relay intent, including "page" and the back-target
                // flag, to the call screen.
                activity.startActivity(new Intent(activity, VideoConsultationCallFromBCActivity.class)
                        .putExtras(activity.getIntent()));
                activity.overridePendingTransition(R.anim.fade_in_faster, 0);
                activity.finish();
            }
        },

        CALL_FROM_BC_BA {
            @Override
            void putExtrasFromUri(final Intent intent, Uri uri) {
                final String BAId = uri.getQueryParameter("BAId");
                final String BAName = uri.getQueryParameter("BAName");
                final String brandId = uri.getQueryParameter("BrandId");
                final String BAAvatar = uri.getQueryParameter("BAAvatar");
                final String BAActiveBA = uri.getQueryParameter("BAIsActive");
                final String feePerMin = uri.getQueryParameter("FeePerMin");
                final String previousPage = uri.getQueryParameter("PreviousPage");

                intent.putExtra("BAId", BAId);
                intent.putExtra("BAName", BAName);
                intent.putExtra("BrandId", brandId);
                intent.putExtra("BAAvatar", BAAvatar);
                intent.putExtra("BAIsActive", BAActiveBA);
                intent.putExtra("FeePerMin", feePerMin);
                intent.putExtra("PreviousPage", previousPage);
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                // The seven string arguments are read back under the keys this page's
                // putExtrasFromUri wrote, in a fixed order.
                ActivityHelper.startBACall(
                        activity,
                        activity.getIntent().getStringExtra("BAId"),
                        activity.getIntent().getStringExtra("BAName"),
                        activity.getIntent().getStringExtra("BrandId"),
                        activity.getIntent().getStringExtra("BAAvatar"),
                        activity.getIntent().getStringExtra("BAIsActive"),
                        activity.getIntent().getStringExtra("FeePerMin"),
                        activity.getIntent().getStringExtra("PreviousPage"));

                activity.finish();
            }
        },

        CALLING_HISTORY {
            @Override
            void putExtrasFromUri(final Intent intent, Uri uri) {
                // setFlags replaces the flags createIntent copied from the request, so any flags
                // added through addFlags are dropped for this page and only
                // FLAG_ACTIVITY_CLEAR_TOP remains.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                final String backMain = uri.getQueryParameter("BackActivity");
                final String baInfo = uri.getQueryParameter("BAInfo");
                final String customerInfo = uri.getQueryParameter("CustomerInfo");

                ActivityHelper.putExtra(intent, "BackActivity", backMain);
                ActivityHelper.putExtra(intent, "BAInfo", baInfo);
                ActivityHelper.putExtra(intent, "CustomerInfo", customerInfo);
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                // Passes on all extras, including the three strings copied from the link.
                activity.startActivity(new Intent(activity, CallingHistoryActivity.class)
                        .putExtras(activity.getIntent()));
                activity.finish();
            }
        },

        PREVIEW {
            // The one key shared by both steps, so the id written from the link is the one read
            // during navigation.
            private final String KEY_ID = "Id";

            @Override
            void putExtrasFromUri(final Intent intent, Uri uri) {
                final String idValue = uri.getQueryParameter(KEY_ID);
                intent.putExtra(KEY_ID, idValue);
            }

            @Override
            void navigate(final BaseFragmentActivity activity) {
                String meetingId = activity.getIntent().getStringExtra(KEY_ID);
                // With no id, preview mode starts and the activity is not finished here.
                if (TextUtils.isEmpty(meetingId)) {
                    OneOnOnePreviewUtility.enterPreviewMode(activity);
                    return;
                }

                // The back target is stored on the relay's own intent before joinMeetingPreview
                // receives the activity.
                activity.getIntent().putExtra(
                        PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_INTENT),
                        LauncherActivity.class);
                OneOnOnePreviewUtility.joinMeetingPreview(activity, meetingId);
                activity.finish();
            }
        };

        /**
         * Linear scan over values(). An ordinal with no match, such as -1, returns UNDEFINE
         * instead of throwing as values()[ordinal] would.
         */
        static RedirectPage fromOrdinal(int ordinal) {
            for (RedirectPage page : values()) {
                if (page.ordinal() == ordinal) {
                    return page;
                }
            }
            return UNDEFINE;
        }

        /** The page of a consult link by its path, as AdvisorsFragment and BrandCallLauncher build them. */
        static RedirectPage fromLink(Uri uri) {
            // String.valueOf turns a null last segment into "null", so a link with no path reaches
            // the default branch instead of throwing. Only three pages can be reached from a link;
            // TILE, INCOMING_CALL and PREVIEW need createIntent.
            switch (String.valueOf(uri.getLastPathSegment())) {
                case "brand_call_from_bc_brand":
                    return CALL_FROM_BC_BRAND;
                case "brand_call_from_bc_ba":
                    return CALL_FROM_BC_BA;
                case "calling_history":
                    return CALLING_HISTORY;
                default:
                    return UNDEFINE;
            }
        }

        abstract void putExtrasFromUri(Intent intent, Uri uri);

        abstract void navigate(BaseFragmentActivity activity);
    }

    /**
     * Opens a busy session, then asks with caching whether the account is a BA. On success the
     * session is closed in finally, including the early return for the age prompt. On error it is
     * closed after the unsupported dialog is shown on the main thread.
     */
    private static void redirectByAccount(final BaseFragmentActivity activity, final Long loginAccountId, final boolean toBaPage) {
        final BusySession session = activity.openSession(0L, 0);

        DoNetworkBA.queryIsBAWithCache(loginAccountId, true).then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
            @Override
            protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResult) {
                try {
                    DoNetworkBA.IsBAResult baResult = isBAResult.getResult();
                    // A null IsBAResult means the account is not a BA, and only such accounts are
                    // checked against minAge. For example, with minAge 18 and a user age of 16,
                    // the prompt is shown and its OK opens the launcher in a cleared task.
                    if (baResult == null) {// not a ba
                        int userAge = AccountManager.getUserAge(new Date());
                        if (userAge < minAge) {
                            // The min_age_prompt format string receives minAge as its argument.
                            String message = String.format(activity.getString(R.string.min_age_prompt), minAge);
                            VideoConsultationUtility.showMessage(activity, message, (dialog, which) -> openLauncher(activity, dialog, which));
                            return;
                        }
                    }

                    final Intent intent;
                    if (baResult != null) {// ba
                        // A BA goes to the chat menu. A non-BA asking for the BA page is sent to
                        // the launcher in a cleared task, and anyone else opens the user screen.
                        intent = new Intent(activity, BAChatMenuActivity.class);
                    } else if (toBaPage) {
                        intent = new Intent(activity, LauncherActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent = new Intent(activity, VideoConsultationUserActivity.class);
                    }

                    activity.startActivity(intent);
                    activity.finish();
                } finally {
                    // Should close after navigation finished.
                    session.close();
                }
            }

            @Override
            protected void onError(TaskError taskError) {
                DoNetworkManager.getLogger().logError("VideoConsultationRedirectActivity", "[onError] isBA: " + taskError);
                // The dialog is shown through runOnMainThread, and the session is closed only
                // after it has been shown.
                PfCommon.runOnMainThread(() -> showUnsupportedAndClose(activity, session));
            }

            private void showUnsupportedAndClose(final BaseFragmentActivity activity, final BusySession session) {
                VideoConsultationRedirectActivity.showUnsupportedDialog(activity);
                session.close();
            }
        });
    }

    /**
     * The launcher replaces the whole task, and this relay activity also finishes.
     */
    private static void openLauncher(final BaseFragmentActivity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void showUnsupportedDialog(Activity activity) {
        // When the filter does not pass, no dialog is shown and this method does not finish the
        // activity.
        if (HangupFilters.forActivity(activity).pass()) {
            new AlertDialog.StyledBuilder(activity)
                    .useNoTitleStyle()
                    .setTitleRes(R.string.not_support_video_consultation)
                    .setOnDismissListener(dialog -> finishActivity(activity, dialog))
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onDialogConfirmed(activity, dialog, which))
                    .show();
        }
    }

    private static void finishActivity(Activity activity, DialogInterface dialog) {
        activity.finish();
    }

    private static void onDialogConfirmed(Activity activity, DialogInterface dialog, int which) {
        // Dismissing first triggers the finish from the dismiss listener, and the back target then
        // decides whether the user is also sent home.
        dialog.dismiss();

        Intent intent = activity.getIntent();
        // The flag comes from the link's query parameter through createIntent. When it is true the
        // activity only finishes, and otherwise the user also goes home.
        if (intent != null && intent.getBooleanExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), false)) {
            activity.finish();
        } else {
            ActivityHelper.navigateHome(activity);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit through finish, from any page, uses the fade-out animation.
        overridePendingTransition(0, R.anim.fade_out_faster);
    }

    public static void start(Context context, LaunchRequest request) {
        context.startActivity(createIntent(context, request));
    }

    /**
     * BACK_TARGET_FINISH is read from the link with Uri.getBooleanQueryParameter, which treats
     * "false" or "0" as false and any other value as true, and it defaults to false when there is
     * no link. The request's flags replace any flags the intent had.
     */
    public static Intent createIntent(Context context, LaunchRequest request) {
        boolean backTargetFinish = false;

        if (request.uri != null) {
            backTargetFinish = request.uri
                    .getBooleanQueryParameter(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), false);
        }

        Intent intent = new Intent(context, VideoConsultationRedirectActivity.class)
                .setFlags(request.flags)
                .putExtra(DisplayUtils.getString(R.string.BACK_TARGET_FINISH), backTargetFinish)
                .putExtra("page", request.page.ordinal());

        // TO_BA_PAGE is written only for TILE, so setToBaPage has no effect on other pages.
        if (request.page == RedirectPage.TILE) {
            intent.putExtra("TO_BA_PAGE", request.toBaPage);
        }

        // copy parameter to launch intent
        if (request.uri != null) {
            // Runs after the flags are set, so a page that calls setFlags here, as CALLING_HISTORY
            // does, overrides the request's flags.
            request.page.putExtrasFromUri(intent, request.uri);
        }

        return intent;
    }

    /**
     * Holds the builder's values in final fields and is read only by createIntent.
     */
    public static class LaunchRequest {
        final Uri uri;// entry point uri
        final RedirectPage page;// navigate to which page for this entry point
        final boolean toBaPage;
        final int flags;

        private LaunchRequest(Builder builder) {
            uri = builder.uri;
            page = builder.page;
            toBaPage = builder.toBaPage;
            flags = builder.flags;
        }

        public static class Builder {
            private final Uri uri;
            private final RedirectPage page;
            private boolean toBaPage;
            /**
             * Starts at FLAG_ACTIVITY_CLEAR_TOP, and addFlags only adds bits to it.
             */
            private int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;

            /**
             * @param uri  entry point uri
             * @param page navigate to which page for this entry point
             */
            public Builder(Uri uri, RedirectPage page) {
                // uri may be null; in that case no query parameters are copied and the back-target
                // flag stays false.
                this.uri = uri;
                this.page = page;
            }

            /**
             * Only valid for {@link RedirectPage#TILE}
             */
            public Builder setToBaPage(boolean toBaPage) {
                this.toBaPage = toBaPage;
                return this;
            }

            public Builder addFlags(int flags) {
                // Combines with OR, so adding FLAG_ACTIVITY_NEW_TASK gives CLEAR_TOP | NEW_TASK,
                // and the CLEAR_TOP default can never be removed here.
                this.flags |= flags;
                return this;
            }

            public LaunchRequest build() {
                return new LaunchRequest(this);
            }

        }
    }
}
