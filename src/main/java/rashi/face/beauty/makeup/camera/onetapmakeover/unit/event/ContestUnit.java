/*
 * Turns a made-up look into a post for a contest, either through the event's collage share dialog
 * or through an account-token flow. startContestShare fetches the contest info for the event named
 * in the activity's intent and copies its post description into a replacement intent. Its cleanup
 * step then calls launchContestFlow, which decides between the dialog and loginThenShare. After
 * the token arrives, ContestLookShareTask exports the look details, uploads the look effect file
 * when required, and calls shareLook. shareLook builds the share parameters from the intent
 * extras, the event info and the export result, then opens the share screen.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.model.Contest;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkContest;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.futures.CleanupFutureCallback;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.LookDetailExporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.TemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.SessionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.SaveMyLookCollageShareDialog;

public class ContestUnit {
    /**
     * Process-wide flag shared by every caller of the getter and setter below, with no
     * per-activity scoping.
     */
    private static boolean photoContest;

    /**
     * The activity must implement SessionProvider, or the cast throws ClassCastException; the
     * session opened here stays open until the fetch's cleanup runs.
     */
    public static void startContestShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionProvider) activity).openSession(0L, 0);
        fetchEventContestInfo(activity, new DefaultFutureCallback<Contest.ContestInfoResult>() {
            @Override
            public void onSuccess(Contest.ContestInfoResult contestInfoResult) {
                // A fresh intent carries over every old extra and adds the description, so the
                // description is later found under "ContestDescription" by shareLook.
                if (contestInfoResult != null && contestInfoResult.result != null) {
                    Intent newIntent = new Intent();
                    newIntent.putExtras(activity.getIntent()).putExtra("ContestDescription", contestInfoResult.result.descriptionForPost);
                    activity.setIntent(newIntent);
                }
            }

            // A failed fetch is ignored: cleanup still launches the flow, and the description
            // remains whatever the intent already held.
            @Override
            public void onFailure(Throwable e) {
            }

            // The flow is started from cleanup rather than onSuccess, so it runs after success and
            // after failure alike, and only then is this session closed.
            @Override
            public void cleanup() {
                launchContestFlow(activity, lookGuid, lookType);
                session.close();
            }
        });
    }

    /**
     * Everything between opening and closing this session runs synchronously; the dialog and the
     * token request continue asynchronously after it closes.
     */
    private static void launchContestFlow(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionProvider) activity).openSession(0L, 0);
        if (isContestEvent(activity)) {
            EventUnit.refreshEventView();
            EventUnit.showSaveMyLookDialog(activity, lookType, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EventUnit.clearCollageCache();
                }
            });
        } else {
            loginThenShare(activity, lookGuid, lookType);
        }
        session.close();
    }

    /**
     * The busy session outlives this call and stays open until the activity is destroyed, because
     * the token request and the export complete asynchronously.
     */
    public static void loginThenShare(final Activity activity, final String lookGuid, final PanelDataCenter.LookType lookType) {
        final BusySession session = ((SessionProvider) activity).openSession(0L, 0);
        // Releases the busy session once the watcher fires.
        new ActivityLifecycleWatcher(activity) {
            @Override
            protected void onDestroyed() {
                // Unregistering first means this one-shot watcher gets no further callbacks after
                // it has closed the session.
                this.unregisterCallbacks();
                session.close();
            }
        };
        AccountManager.requestAccountToken(activity, new ContestLookShareTask(activity, lookGuid, lookType));
    }

    /**
     * True only when the intent's event is of type BC_CONTEST and also has a collage; a contest
     * event without a collage takes the login path.
     */
    private static boolean isContestEvent(Activity activity) {
        EventUnit.Event eventInfo = EventUnit.getEventInfo(activity.getIntent());
        return eventInfo.getType() == EventUnit.Event.Type.BC_CONTEST && eventInfo.hasCollage();
    }

    /** Whether the contest being entered takes photos only: such entries share just the image. */
    public static boolean isPhotoContest() {
        return photoContest;
    }

    public static void setPhotoContest(boolean photoContest) {
        ContestUnit.photoContest = photoContest;
    }

    public static boolean isFeatureEnabled() {
        return KernelAccess.getEditData().isShareFeatureEnabled();
    }

    /**
     * Null, empty or "default_original_looks" in any letter case counts as default; for example
     * "Default_Original_Looks" returns true.
     */
    public static boolean isDefaultLook(String lookGuid) {
        if (TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid)) {
            return true;
        }
        return false;
    }

    public static void fetchContestInfo(Fragment fragment, long contestId, CleanupFutureCallback<Contest.ContestInfoResult> cleanupFutureCallback) {
        // The callback is wrapped in a filter bound to the fragment, so its delivery depends on
        // that fragment's state.
        FutureUtils.attach(requestContestInfo(contestId), HangupFilters.wrapCallback(HangupFilters.forFragment(fragment), cleanupFutureCallback));
    }

    private static void fetchEventContestInfo(Activity activity, CleanupFutureCallback<Contest.ContestInfoResult> cleanupFutureCallback) {
        EventUnit.Event eventInfo = EventUnit.getEventInfo(activity.getIntent());
        // No contest id means no network request; the callback's onFailure and cleanup are called directly.
        if (TextUtils.isEmpty(eventInfo.getFirstShareTo().getId())) {
            cleanupFutureCallback.onFailure(new Throwable("activity no Event or no contest id"));
            cleanupFutureCallback.cleanup();
        } else {
            // A non-empty id is parsed as a long, so an id of "123" queries contest 123.
            FutureUtils.attach(requestContestInfo(Long.parseLong(eventInfo.getFirstShareTo().getId())), HangupFilters.wrapCallback(HangupFilters.forActivity(activity), cleanupFutureCallback));
        }
    }

    /**
     * Adapts the PromisedTask query to a ListenableFuture. onDone or onError completes the future.
     */
    private static ListenableFuture<Contest.ContestInfoResult> requestContestInfo(long contestId) {
        // A raw SettableFuture is used, so the cast in onDone is the only check on the result's
        // type.
        final SettableFuture future = SettableFuture.create();
        NetworkContest.queryContestInfo(Long.valueOf(contestId)).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object obj) {
                handleResult((Contest.ContestInfoResult) obj);
            }

            protected void handleResult(Contest.ContestInfoResult contestInfoResult) {
                future.set(contestInfoResult);
            }

            @Override
            public void onError(int errorCode) {
                super.onError(errorCode);
                // The error code ends up in the exception message, so code 5 gives
                // "queryContestInfo error 5".
                future.setException(new Throwable("queryContestInfo error " + errorCode));
            }
        });
        return future;
    }

    /**
     * Fields fill in a fixed order: accountToken when the token arrives, then lookTemplate after
     * the export. uploadLookEffect and shareLook read both, so they must run only after
     * prepareLook's export succeeds.
     */
    public static class ContestLookShareTask implements AccountManager.AccountCallback {
        protected final Activity activity;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;
        protected String accountToken;
        protected LookDetailExporter.ExportResult lookTemplate;

        protected ContestLookShareTask(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }

        @Override
        public void onSuccess(String token) {
            // The token is stored before prepareLook because uploadLookEffect later sends it with
            // the upload.
            this.accountToken = token;
            prepareLook();
        }

        @Override
        public void onFail() {
            // On failure or cancel the token is only logged; no export or share happens.
            Log.d("BCContestUnit", "Get AccountToken Fail");
        }

        @Override
        public void onCancel() {
            Log.d("BCContestUnit", "Get AccountToken Cancel");
        }

        protected void prepareLook() {
            // The activity must be a BaseFragmentActivity; the session is closed in cleanup
            // whatever the export outcome.
            final BusySession session = ((BaseFragmentActivity) this.activity).openDefaultSession();
            FutureUtils.attach(LookDetailExporter.exportLookDetails(this.lookGuid, this.lookType, this.activity, KernelAccess.getEditData()), HangupFilters.wrapCallback(HangupFilters.forActivity(this.activity), new DefaultFutureCallback<LookDetailExporter.ExportResult>() {
                @Override
                public void onSuccess(LookDetailExporter.ExportResult exportResult) {
                    handleExportResult(exportResult);
                }

                public void handleExportResult(LookDetailExporter.ExportResult exportResult) {
                    ContestLookShareTask.this.lookTemplate = exportResult;
                    // The upload is skipped, and the post shares only the image, when the activity
                    // is a contest event with a collage, the share feature is enabled, or the look
                    // is the default. Otherwise the look effect is uploaded first so the post can
                    // carry its download URL.
                    if (ContestUnit.isContestEvent(ContestLookShareTask.this.activity) || ContestUnit.isFeatureEnabled() || ContestUnit.isDefaultLook(ContestLookShareTask.this.lookGuid)) {
                        ContestLookShareTask.this.shareLook((Uri) null);
                    } else {
                        ContestLookShareTask.this.uploadLookEffect();
                    }
                }

                public void onFailure(Throwable t) {
                    Log.e("BCContestUnit", "makeLookPost", t);
                }

                @Override
                public void cleanup() {
                    session.close();
                }
            }));
        }

        protected void uploadLookEffect() {
            // Empty metadata is attached; if no attachment can be built, the method returns
            // without uploading or sharing.
            FileMetadata fileMetadata = new FileMetadata();
            NetworkFile.FileAttachment attachment = NetworkFile.createAttachment(this.lookTemplate.template, fileMetadata);
            if (attachment != null) {
                NetworkFile.uploadFile(this.accountToken, NetworkFile.FileType.LookEffect, attachment).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                    @Override // com.pf.common.utility.PromisedTask
                    public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadFileResult) {
                        // A null upload result ends the chain without sharing; otherwise the
                        // uploaded file's originalUrl becomes the Uri that turns the post into a
                        // look post.
                        if (uploadFileResult != null) {
                            ContestLookShareTask.this.shareLook(uploadFileResult.originalUrl);
                        }
                        return uploadFileResult;
                    }

                    @Override // com.pf.common.utility.PromisedTask
                    public void onError(int errorCode) {
                        super.onError(errorCode);
                    }
                });
            }
        }

        protected void shareLook(Uri uri) {
            long contestId;
            String imageUri;
            // Title and image come first from intent extras, falling back to the event's default
            // post title and to the exported image URL when the extras are empty.
            EventUnit.Event eventInfo = EventUnit.getEventInfo(this.activity.getIntent());
            String imageUriExtra = this.activity.getIntent().getStringExtra("ImageURI");
            String titleExtra = this.activity.getIntent().getStringExtra("ContestTitle");
            String descriptionExtra = this.activity.getIntent().getStringExtra("ContestDescription");
            ShareInActivity.ShareInParam shareInParam = new ShareInActivity.ShareInParam();
            if (TextUtils.isEmpty(titleExtra)) {
                titleExtra = eventInfo.getDefaultPostTitle();
            }
            shareInParam.title = titleExtra;
            shareInParam.description = descriptionExtra;
            if (TextUtils.isEmpty(imageUriExtra)) {
                imageUri = this.lookTemplate.imageUrl;
            } else {
                imageUri = imageUriExtra;
            }
            shareInParam.imageUri = imageUri;
            shareInParam.subImageUriList = new ArrayList();
            shareInParam.postType = "NORMAL";
            // Only an uploaded look adds the look and product detail images and the look URL, and
            // switches the post type from NORMAL to YMK_LOOK.
            if (uri != null) {
                addSubImage(shareInParam, this.lookTemplate.lookDetailsPath);
                addSubImage(shareInParam, this.lookTemplate.productDetailsPath);
                shareInParam.extLookUrl = buildLookUrl(uri);
                shareInParam.postType = "YMK_LOOK";
            }
            shareInParam.categoryType = "SELFIE";
            // A missing or malformed contest id falls back to 0.
            try {
                contestId = Long.valueOf(eventInfo.getFirstShareTo().getId()).longValue();
            } catch (Throwable t) {
                contestId = 0;
            }
            shareInParam.contestId = contestId;
            shareInParam.noResizeSubPost = true;
            shareInParam.backToLauncher = true;
            Intents.openShareIn(this.activity, null, shareInParam);
        }

        protected String buildLookUrl(Uri uri) {
            String prefix;
            if (!this.lookTemplate.purchased) {
                return "ymk://action_getShareLook/?version=" + TemplateUtils.MAKEUP_VERSION + "&guid=" + this.lookGuid + "&downloadurl=" + Uri.encode(uri.toString());
            } else if (!TextUtils.isEmpty(this.lookTemplate.purchaseToken)) {
                prefix = "ymk://action/tryMKCollection?guid=" + this.lookTemplate.purchaseToken + "&";
            } else {
                prefix = "ymk://action/tryMKCollection?";
            }
            String url = prefix + "LkGuid=" + this.lookGuid + "&MkVer=" + TemplateUtils.MAKEUP_VERSION + "&CoVer=4.0";
            if (uri != null) {
                return url + "&DlUrl=" + Uri.encode(uri.toString());
            }
            return url;
        }

        protected static void addSubImage(ShareInActivity.ShareInParam shareInParam, String path) {
            // Empty or null paths are skipped, so a look without product details adds only one
            // sub-image.
            if (!TextUtils.isEmpty(path)) {
                shareInParam.subImageUriList.add(Uri.parse(path).toString());
            }
        }
    }
}
