/*
 * Shares images and videos to WeChat chats or the timeline through the WeChat open SDK. Images are
 * sent directly as a local file path with a small thumbnail. A video is first uploaded, and the
 * returned URL plus a frame thumbnail are wrapped in a ShareResult. On the main thread that
 * thumbnail is center-cropped to 150x150 and sent, either as a video object for the timeline or as
 * a webpage link carrying the encoded URL for chats. While the upload runs, a busy dialog is
 * shown, and pressing back disposes the upload.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.service.VideoShareUploader;
import com.torletro.beautycircle.utility.UriUtils;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ViewHost;
import ui.dialogs.BackPressListener;

public class WeChatShareHelper {

    /**
     * Creates and registers a fresh API object on every call; the thumbnail is rescaled to 150x150
     * again even though handleVideoResult already produced that size.
     */
    private static void sendVideoMessage(final Context context, final String videoUrl, Bitmap betterBitmap, boolean timelineMode) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, ShareActionProvider.WECHAT_APP_ID, true);
        api.registerApp(ShareActionProvider.WECHAT_APP_ID);
        WXMediaMessage.IMediaObject videoObject;
        try {
            // Timeline shares carry the raw video URL, while chat shares carry a webpage link with
            // the URL percent-encoded as UTF-8. If encoding fails, the error is logged and nothing
            // is sent.
            videoObject = timelineMode ? buildVideoMessage(videoUrl) : buildWebpageMessage(videoUrl);
        } catch (UnsupportedEncodingException e) {
            Log.e("WeChatShareHelper", "", e);
            return;
        }

        final Bitmap thumbnail = Bitmap.createScaledBitmap(betterBitmap, 150, 150, true);
        WXMediaMessage msg = new WXMediaMessage(videoObject);
        msg.thumbData = BitmapUtils.toByteArray(thumbnail, true);
        msg.title = Globals.getAppContext().getString(R.string.create_my_look);
        msg.description = Globals.getAppContext().getString(R.string.share_wechat_video_description);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp makes each request's transaction string distinct from earlier
        // ones.
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        if (timelineMode)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else
            req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    /**
     * Resolving the file path happens before the busy session opens, and requireNonNull throws if
     * the uri has no path. The activity must be a BaseFragmentActivity.
     */
    static void shareVideo(final Activity activity, final Uri uri, final boolean toTimeline) {
        Log.d("WeChatShareHelper", "startShareVideoToWeChat(): fileSize = " +
                new File(Objects.requireNonNull(FileUtils2.getPath(activity, uri))).length());
        final ViewHost busySession = (ViewHost) ((BaseFragmentActivity) activity).openDefaultSession();
        // Upload, then map the URL to a ShareResult, then switch to the main thread for the result
        // or error handler. doFinally closes the busy session on success, on error and on dispose.
        final Disposable disposable =
                VideoShareUploader.uploadFileAndGetUrl(uri, activity)
                .map(url -> buildVideoResult(uri, url))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe((Consumer<ShareResult>) result ->
                    handleVideoResult(toTimeline, activity, result),
                            (Consumer<Throwable>) WeChatShareHelper::handleShareError);
        busySession.setEnabled(true);
        // The dialog is shown after subscribing, so the back handler always has a disposable to
        // cancel.
        busySession.showDialog((BackPressListener) () -> cancelOnBackPressed(disposable, activity));
    }

    /**
     * A null or empty URL becomes a failed result; otherwise the thumbnail is read from the source
     * uri.
     */
    private static ShareResult buildVideoResult(Uri uri, String url) throws Exception {
        Log.infoCode(new Object[]{"Result:", url});
        return TextUtils.isEmpty(url) ?
                new ShareResult(false, null, null, null, null) :
                new ShareResult(true, null, null, url, UriUtils.getThumbnail(Globals.getAppContext(), uri));
    }

    /**
     * Square thumbnails are scaled straight to 150x150. For a 300x200 source, ratio = max(0.5,
     * 0.75) = 0.75, giving a 225x150 scale, then a crop at x = (225-150)/2 = 37, y = 0. The
     * max(150, ...) keeps float truncation from leaving a side below 150.
     */
    private static void handleVideoResult(boolean toTimeline, Activity activity, ShareResult result)
            throws Exception {
        if (result.success) {
            final Bitmap srcThumbnail = result.thumbnail;
            Bitmap targetThumbnail;
            if (srcThumbnail.getWidth() == srcThumbnail.getHeight()) {
                targetThumbnail = Bitmap.createScaledBitmap(srcThumbnail, 150, 150, true);
            } else {
                float ratio = Math.max(150 / (float) srcThumbnail.getWidth(), 150 / (float) srcThumbnail.getHeight());
                Bitmap scaledThumbnail = Bitmap.createScaledBitmap(srcThumbnail, Math.max(150, (int) (srcThumbnail.getWidth() * ratio)), Math.max(150, (int) (srcThumbnail.getHeight() * ratio)), true);
                targetThumbnail = Bitmap.createBitmap(scaledThumbnail, Math.max((scaledThumbnail.getWidth() - 150) / 2, 0), Math.max((scaledThumbnail.getHeight() - 150) / 2, 0), 150, 150);
            }
            // Chat shares get the video badge drawn at the thumbnail's top-left corner; timeline
            // shares do not.
            if (!toTimeline) {
                Bitmap videoBadge = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ico_share_video);
                new Canvas(targetThumbnail).drawBitmap(videoBadge, 0, 0, null);
            }
            sendVideoMessage(activity, result.url, targetThumbnail, toTimeline);
        } else {
            Toasts.showText((CharSequence) Globals.getAppContext().getString(R.string.more_error));
        }
    }

    private static void handleShareError(Throwable throwable)
            throws Exception {
        Log.e("WeChatShareHelper", "Error", throwable);
        Toasts.showText((CharSequence) Globals.getAppContext().getString(R.string.more_error));
    }

    /**
     * Disposing stops the upload and fires doFinally, which closes the busy session. The back
     * press is then forwarded to the activity, and false is returned to the listener.
     */
    private static boolean cancelOnBackPressed(Disposable disposable, Activity activity) {
        Log.d("WeChatShareHelper", "OnBackPressed when busySession is showing");
        disposable.dispose();
        activity.onBackPressed();
        return false;
    }

    /**
     * uri.getPath() is used as a file path, so a content uri will not point at a real file here.
     * If the sampled thumbnail cannot be decoded, the message is sent without thumbData.
     */
    static void shareImage(final Activity activity, final Uri uri, boolean toTimeline) {
        final IWXAPI api = WXAPIFactory.createWXAPI(activity, ShareActionProvider.WECHAT_APP_ID, true);
        api.registerApp(ShareActionProvider.WECHAT_APP_ID);

        String filePath = uri.getPath();

        WXImageObject imgObj = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        final Bitmap thumbnail = BitmapUtils.decodeSampledBitmap(filePath, 150, 150, 1920 * 1440, false);

        imgObj.setImagePath(filePath);
        if (thumbnail != null)
            msg.thumbData = BitmapUtils.toByteArray(thumbnail, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        if (toTimeline)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else
            req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);

    }

    private static WXMediaMessage.IMediaObject buildWebpageMessage(String videoUrl) throws UnsupportedEncodingException {
        WXWebpageObject object = new WXWebpageObject();
        object.webpageUrl = "https://www.video-share.example/wechat/video/?app=ymk&videoUrl=" + URLEncoder.encode(videoUrl, "UTF-8");
        return object;
    }

    private static WXMediaMessage.IMediaObject buildVideoMessage(String videoUrl) {
        final WXVideoObject object = new WXVideoObject();
        object.videoUrl = videoUrl;
        return object;
    }

    /**
     * Outcome of a video upload. handleVideoResult reads url and thumbnail only when success is
     * true.
     */
    public static final class ShareResult {
        final Uri sourceUri;
        final Uri targetUri;
        final String url;
        final Bitmap thumbnail;
        final boolean success;

        public ShareResult(boolean success, Uri sourceUri, Uri targetUri, String url, Bitmap thumbnail) {
            this.sourceUri = sourceUri;
            this.targetUri = targetUri;
            this.url = url;
            this.thumbnail = thumbnail;
            this.success = success;
        }
    }
}
