/*
 * Shares a look as a free-gift event post, reusing the contest share task's token handling,
 * addSubImage and buildLookUrl. shareFreeGift requests an account token. The inherited onSuccess
 * stores the token and calls the overridden prepareLook, which exports the look details. Upload
 * and share follow as in the contest task, except that the contest-event check is dropped. The
 * post is tagged with the event id instead of a contest id.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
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
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;

public class FreeGiftUnit {
    public static void shareFreeGift(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
        // No busy session is opened and no contest info is fetched here; the token request alone
        // starts the flow.
        AccountManager.requestAccountToken(activity, new FreeGiftShareTask(activity, lookGuid, lookType));
    }

    /**
     * The inherited onSuccess stores the token and then dispatches to this class's prepareLook, so
     * each of the three steps below replaces the contest version.
     */
    static class FreeGiftShareTask extends ContestUnit.ContestLookShareTask {
        private FreeGiftShareTask(Activity activity, String lookGuid, PanelDataCenter.LookType lookType) {
            super(activity, lookGuid, lookType);
        }

        @Override // rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.ContestUnit.ContestLookShareTask
        protected void prepareLook() {
            // The filter is checked before a session is opened; if the activity fails it, nothing
            // is exported and no session needs closing.
            if (HangupFilters.forActivity(this.activity).pass()) {
                final BusySession session = ((BaseFragmentActivity) this.activity).openDefaultSession();
                FutureUtils.attach(LookDetailExporter.exportLookDetails(this.lookGuid, this.lookType, this.activity, KernelAccess.getEditData()), HangupFilters.wrapCallback(HangupFilters.forActivity(this.activity), new DefaultFutureCallback<LookDetailExporter.ExportResult>() {
                    @Override
                    public void onSuccess(LookDetailExporter.ExportResult exportResult) {
                        handleExportResult(exportResult);
                    }

                    public void handleExportResult(LookDetailExporter.ExportResult exportResult) {
                        FreeGiftShareTask.this.lookTemplate = exportResult;
                        // Unlike the contest task, being a contest event does not skip the upload;
                        // only the feature flag or a default look lead to sharing the plain image.
                        if (ContestUnit.isFeatureEnabled() || ContestUnit.isDefaultLook(FreeGiftShareTask.this.lookGuid)) {
                            FreeGiftShareTask.this.shareLook((Uri) null);
                        } else {
                            FreeGiftShareTask.this.uploadLookEffect();
                        }
                    }

                    public void onFailure(Throwable t) {
                        Log.e("FreeGiftUnit", "makeLookPost", t);
                    }

                    @Override
                    public void cleanup() {
                        session.close();
                    }
                }));
            }
        }

        @Override // rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.ContestUnit.ContestLookShareTask
        protected void uploadLookEffect() {
            FileMetadata fileMetadata = new FileMetadata();
            // lookTemplate is set by handleExportResult before this runs, so the exported template
            // is what gets attached and uploaded.
            NetworkFile.FileAttachment attachment = NetworkFile.createAttachment(this.lookTemplate.template, fileMetadata);
            if (attachment != null) {
                NetworkFile.uploadFile(this.accountToken, NetworkFile.FileType.LookEffect, attachment).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                    @Override // com.pf.common.utility.PromisedTask
                    public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadFileResult) {
                        // A null upload result ends the chain silently; a result passes its
                        // originalUrl to this class's shareLook.
                        if (uploadFileResult != null) {
                            FreeGiftShareTask.this.shareLook(uploadFileResult.originalUrl);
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

        @Override // rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.ContestUnit.ContestLookShareTask
        protected void shareLook(Uri uri) {
            String imageUri;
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
            // The event id must parse as an int: "42" gives eventId 42, while a non-numeric id is
            // logged and eventId keeps the value ShareInParam starts with.
            try {
                shareInParam.eventId = Integer.parseInt(eventInfo.getEventId());
            } catch (Exception e) {
                Log.e("FreeGiftUnit", "eventID =" + eventInfo.getEventId() + " parse to int failed");
            }
            // As in the contest task, only an uploaded look gains the detail sub-images and look
            // URL and becomes a YMK_LOOK post.
            if (uri != null) {
                addSubImage(shareInParam, this.lookTemplate.lookDetailsPath);
                addSubImage(shareInParam, this.lookTemplate.productDetailsPath);
                shareInParam.extLookUrl = buildLookUrl(uri);
                shareInParam.postType = "YMK_LOOK";
            }
            shareInParam.categoryType = "SELFIE";
            // Neither contestId nor backToLauncher is set, so both keep the values ShareInParam
            // starts with.
            shareInParam.noResizeSubPost = true;
            Intents.openShareIn(this.activity, null, shareInParam);
        }
    }
}
