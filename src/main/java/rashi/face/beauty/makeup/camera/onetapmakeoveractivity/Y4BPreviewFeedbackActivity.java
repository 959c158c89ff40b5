/*
 * Sends feedback as an HTML mail request: attachments are uploaded one at a time to get their
 * URLs, then one send request carries a GMT-stamped subject and an HTML table of the description,
 * links and device details. Work runs on an io thread and results come back on the main thread,
 * where success shows a dialog whose OK button returns RESULT_OK and closes the page, and failure
 * logs and shows a toast. Two fields keep state across sends: the upload chain, cached so a retry
 * reuses finished uploads, and the send subscription, disposed in onDestroy.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.uma.UMAUniqueID;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils2;
import com.torletro.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.pf.common.utility.Toasts;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.UrlResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

import ui.dialogs.AlertDialog;

public final class Y4BPreviewFeedbackActivity extends PreviewFeedbackActivity {
    /**
     * Subscription of the latest send, kept so onDestroy can stop it.
     */
    private Disposable sendDisposable;
    /**
     * Cached upload result shared by later sends; null until the first send with attachments, and
     * null again after an upload error.
     */
    private Single<List<String>> attachmentUploads;

    @Override
    protected void sendFeedback(String feedbackRes, final NetworkFeedback.FeedbackParam param) {
        // The send request starts only after the upload Single emits its list of URLs.
        // doOnSubscribe sits below subscribeOn, so handleSendProgress runs on the thread calling
        // sendFeedback, before the work moves to io.
        sendDisposable = uploadAttachments(param)
                .flatMapCompletable(uploadedAttachments -> createSendTask(param, uploadedAttachments))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::handleSendProgress)
                .subscribe(this::showSendSuccessDialog, Y4BPreviewFeedbackActivity::showSendFailure);
    }

    private static CompletableSource createSendTask(NetworkFeedback.FeedbackParam param, List uploadedAttachments) throws Exception {
        // An empty email becomes the empty string for the sender; the response itself is dropped,
        // so only completion or error reaches the subscriber.
        return new MakeupApi.FetchCollectionItems(StringUtils2.isEmpty(param.email) ? "" : param.email,
                Collections.singleton("feedback@mail.example"),
                buildSubjectLine(),
                buildFeedbackHtml(param, uploadedAttachments))
                .toObservable().ignoreElement();
    }

    private void showSendSuccessDialog() throws Exception {
        new AlertDialog.StyledBuilder(this)
                .setPositiveButton(R.string.bc_dialog_button_ok, this::onSendSuccessDialogClick)
                .setTitleRes(R.string.bc_feedback_title_send_ok)
                .setMessageRes(R.string.bc_feedback_dialog_send_ok)
                .show();
    }

    private void onSendSuccessDialogClick(DialogInterface d, int which) {
        // The result is set before the page is closed, and FeedbackSentHandler is told about the
        // send afterwards.
        setResult(RESULT_OK);
        closePage();
        com.renvivel.utility.FeedbackSentHandler.handle(com.renvivel.utility.ContextUtils.from(getApplicationContext()));
    }

    private static void showSendFailure(Throwable error) throws Exception {
        // Failure leaves the page open; if the uploads had succeeded and only the send failed, the
        // next try reuses the cached URL list without uploading again.
        Log.e("Y4BPreviewFeedbackActivity", "send feedback failed", error);
        Toasts.showResource(R.string.bc_feedback_message_send_fail);
    }

    private Single<List<String>> uploadAttachments(NetworkFeedback.FeedbackParam param) {
        final ArrayList<NetworkFile.FileAttachment> attachments = param.attachments;
        // Null or empty attachments skip uploading and send with no URLs, leaving the cache
        // untouched.
        if (CollectionUtils.isEmpty(attachments)) {
            return Single.just(Collections.emptyList());
        }

        // Later sends from this activity reuse the upload chain built on the first call, unless
        // that chain failed, in which case the next send builds a new one. A reused chain
        // keeps its attachment list, so attachments passed later are ignored here.
        if (attachmentUploads == null) { // cache the upload result
            // concatMap uploads one file at a time and keeps input order, so URL i belongs to
            // attachment i, which buildAttachmentsHtml relies on; cache runs the uploads once for
            // the first subscriber and replays the list to later ones.
            attachmentUploads = Observable.fromIterable(attachments)
                    .concatMap(Y4BPreviewFeedbackActivity::uploadAttachment)
                    .toList()
                    .doOnError(error -> attachmentUploads = null)
                    .cache();
        }
        return attachmentUploads;
    }

    private static ObservableSource<String> uploadAttachment(NetworkFile.FileAttachment attachment) throws Exception {
        // A null path throws here, failing the whole chain and clearing the cache through
        // doOnError; each upload response is reduced to its URL.
        return new MakeupApi.UploadFileWithParams(new File(Objects.requireNonNull(attachment.path)), true, "UserFeedback", "Y4B_Android").toObservable()
                .toObservable()
                .map(UrlResponse::getUrl);
    }

    private static String buildFeedbackHtml(NetworkFeedback.FeedbackParam param, List<String> attachmentUrls) {
        StringBuilder sb = new StringBuilder();
        // Each row is a label cell and a value cell, and only the description and link cells are
        // HTML-encoded. The Uma-ID row sits inside an HTML comment, so it is in the body but not
        // displayed; OS Version is the SDK level number, so 34 is shown as 34.
        sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\"></head><body><style type=\"text/css\"><!--.e12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:12px;line-height:15px}.eb12{font-family:\"Arial\",\"Helvetica\",\"sans-serif\";font-size:14px;line-height:18px;font-weight:bold}--></style><div><table width=\"100%\" border=\"1\" cellspacing=\"1\" cellpadding=\"1\" class=\"e12\"><tbody>")
                .append(String.format("<tr><td class=\"e12\">Feedback</td><td style=\"word-break:break-word\">%s</td></tr>", buildAttachmentsHtml(param, attachmentUrls)))
                .append(String.format("<tr><td class=\"e12\">Product</td><td>%s</td></tr>", PackageUtils.isYmk4bFlavor() ? "One Tap Makeover" : param.product))
                .append("<tr><td class=\"e12\">Version Type</td><td>for Android</td></tr>") // for android
                .append(String.format("<tr><td class=\"e12\">APP Version</td><td>%s</td></tr>", Value.getAppVersion()))
                .append(String.format("<tr><td class=\"e12\">Time zone</td><td>%s</td></tr>", param.timeZone))
                .append("<tr><td class=\"e12\">Platform</td><td>Android</td></tr>") // for android
                .append(String.format("<tr><td class=\"e12\">OS Version</td><td>%s</td></tr>", String.valueOf(Build.VERSION.SDK_INT)))
                .append(String.format("<tr><td class=\"e12\">SR</td><td>%s</td></tr>", param.sr))
                .append(String.format("<tr><td class=\"e12\">Language</td><td>%s</td></tr>", param.language))
                .append(String.format("<tr><td class=\"e12\">Vendor</td><td>%s</td></tr>", param.vendor))
                .append(String.format("<tr><td class=\"e12\">Model</td><td>%s</td></tr>", param.model))
                .append(String.format("<tr><td class=\"e12\">Screen Resolution</td><td>%s</td></tr>", param.screenResolution))
                .append("<!--")
                .append(String.format("<tr><td class=\"e12\">Uma-ID</td><td>%s</td></tr>", param.umaId))
                .append("-->")
                .append(String.format("<tr><td class=\"e12\">Code Name</td><td>%s</td></tr>", param.codeName))
                .append(String.format("<tr><td class=\"e12\">Rooted</td><td>%s</td></tr>", param.rooted))
                .append("</tbody></table></div></body></html>");
        return sb.toString();
    }

    private static String buildAttachmentsHtml(NetworkFeedback.FeedbackParam param, List<String> attachmentUrls) {
        StringBuilder sb = new StringBuilder(StringUtils2.isEmpty(param.description) ? "" : TextUtils.htmlEncode(param.description));
        // Links are written only when every attachment has a URL: three attachments and three URLs
        // give three Attach File lines after the description, while differing counts leave only
        // the description.
        if (param.attachments != null && attachmentUrls.size() == param.attachments.size()) {
            for (int i = 0; i < attachmentUrls.size(); i++) {
                sb.append(String.format("<br>Attach File : <a href=\"%s\" target=\"_blank\">%s</a>",
                        TextUtils.htmlEncode(String.valueOf(attachmentUrls.get(i))),
                        TextUtils.htmlEncode(String.valueOf(param.attachments.get(i).fileName))));
            }
        }
        return sb.toString();
    }

    private static String buildSubjectLine() {
        // The subject ends with a minute-precision GMT timestamp in year-month-day_hour-minute
        // form, then an underscore and the device ID from UMAUniqueID.
        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
        return String.format("[Feedback][Y4B][Android] %s_%s", SDF.format(new Date()), UMAUniqueID.getId(PfCommon.getContext()));
    }

    @Override protected void onDestroy() {
        // Disposing stops any pending upload or send, so its callbacks no longer reach this
        // destroyed activity.
        super.onDestroy();
        Disposable disposable = this.sendDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
