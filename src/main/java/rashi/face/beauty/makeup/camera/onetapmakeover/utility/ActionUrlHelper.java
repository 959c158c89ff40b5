package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.Log;
import com.pf.common.utility.UrlUtils;

import java.util.List;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.BarcodeCamActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ShopCameraActivity;

/**
 * The app's action URLs: ymk://host/path?query. An action URL is opened by the activity of this
 * app whose intent filter takes it; any other URL is wrapped as ymk://action/openurl?Url=... and
 * opened by the activity that views it.
 */
public final class ActionUrlHelper {
    private static final String TAG = "ActionUrlHelper";

    public static final String SCHEME = "ymk";
    public static final String OPEN_URL_PREFIX = SCHEME + "://action/openurl?Url=";

    private static final String HOST_ACTION = "action";
    /** ymk://action_makeupcam/<type>?...: the item in the live camera. */
    private static final String HOST_MAKEUPCAM = "action_makeupcam";
    /** ymk://action/pickphoto/<type>?...: the item on a photo picked from the library. */
    private static final String ACTION_PICK_PHOTO = "pickphoto";
    private static final String ACTION_TRY_MAKEUPCAM_LOOKS = "trymakeupcamlooks";
    private static final String ACTION_SHOP_MAKEUP_CAM = "shopmakeupcam";
    private static final String ACTION_BARCODE = "barcode_v2";
    /** The hosts of the photo picker's and the looks camera's links (ymk://action_pickphoto/<type>?..., ymk://action_trymakeupcamlooks/?Guid=...). */
    private static final String HOST_PICK_PHOTO = "action_pickphoto";
    private static final String HOST_TRY_MAKEUPCAM_LOOKS = "action_trymakeupcamlooks";
    /** ymk://action/promotionpage?PageId=...: a brand's promotion page, kept offline by its id. */
    private static final String ACTION_PROMOTION_PAGE = "promotionpage";
    /** ymk://redirect/?RedirectUrl=...: a page wrapped as a link of the app (CloudAlbumDetailActivity's purchase link). */
    private static final String HOST_REDIRECT = "redirect";
    /** ymk://action_consult/...: a video call with a beauty advisor. */
    private static final String HOST_CONSULT = "action_consult";

    /**
     * What an action URL needs from the device.
     */
    public enum ActionType {
        CAMERA,
        VIDEO,
        OTHER,
        PARSE_FAILED
    }

    /**
     * The highest "version" an action URL may carry; links from a newer makeup format need an
     * upgrade.
     */
    private static final float SUPPORTED_VERSION = 1.0F;

    private ActionUrlHelper() {
    }

    /**
     * Thrown when an action URL was made for a newer version of the app.
     */
    public static class IllegalVersionException extends RuntimeException {
        IllegalVersionException(String url) {
            super("Action URL needs a newer version: " + url);
        }
    }

    public static boolean isActionUrlScheme(String scheme) {
        return SCHEME.equalsIgnoreCase(scheme);
    }

    public static boolean isActionUrl(String url) {
        return !TextUtils.isEmpty(url) && isActionUrlScheme(Uri.parse(url).getScheme());
    }

    /**
     * An action URL stays as it is; any other URL is wrapped into an open-URL action.
     */
    public static Uri toActionUri(Uri uri) {
        return isActionUrlScheme(uri.getScheme()) ? uri : Uri.parse(OPEN_URL_PREFIX + UrlUtils.encode(uri.toString()));
    }

    /** Whether the URL opens a promotion page (ymk://action/promotionpage?PageId=...). */
    public static boolean isPromotionPageActionUrl(String url) {
        if (!isActionUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        return HOST_ACTION.equalsIgnoreCase(uri.getHost()) && !segments.isEmpty()
                && ACTION_PROMOTION_PAGE.equalsIgnoreCase(segments.get(0));
    }

    /**
     * The folder name that a downloaded page of the name is kept under: the name with each character
     * a file name cannot hold replaced by '_'.
     */
    public static String toFolderName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** The page id a promotion page action URL names. */
    public static String getPromotionPageId(String url) {
        return Uri.parse(url).getQueryParameter("PageId");
    }

    /**
     * Adds "name=value" to the URL's query, before any fragment.
     */
    public static String appendQuery(String url, String query) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(query)) {
            return url;
        }
        int hash = url.indexOf('#');
        String head = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        String separator = head.indexOf('?') < 0 ? "?" : (head.endsWith("?") || head.endsWith("&") ? "" : "&");
        return head + separator + query + fragment;
    }

    /**
     * Opens the URL and shows the unsupported-link message when it can't be opened.
     */
    public static void openActionUrl(String url, Activity activity, Intent sourceIntent) {
        try {
            startActivityByActionUrl(url, activity, sourceIntent);
        } catch (Throwable t) {
            Log.e(TAG, "openActionUrl failed: " + url, t);
            showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                    (dialog, which) -> dialog.dismiss());
        }
    }

    /**
     * Starts the activity that the URL names. The open-URL action opens its Url, a redirect link its RedirectUrl; an action
     * link goes under the host of its screen (actionScreenHost); other action URLs go to the activity of this app (other than the caller) that takes them, with the source
     * intent's extras; any other URL is viewed by whichever app takes it.
     *
     * @throws IllegalVersionException when the link's version is newer than this app reads
     * @throws ActivityNotFoundException when nothing takes the URL
     */
    public static void startActivityByActionUrl(String url, Activity activity, Intent sourceIntent) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("empty action URL");
        }
        Uri uri = Uri.parse(url);
        if (!isActionUrlScheme(uri.getScheme())) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
        checkVersion(uri, url);
        if (isOpenUrl(uri) || HOST_REDIRECT.equalsIgnoreCase(uri.getHost())) {
            String target = getQueryParameterIgnoreCase(uri, isOpenUrl(uri) ? "Url" : "RedirectUrl");
            if (TextUtils.isEmpty(target)) {
                throw new IllegalArgumentException("open URL action without Url: " + url);
            }
            startActivityByActionUrl(target, activity, sourceIntent);
            return;
        }
        String screenHost = actionScreenHost(uri);
        if (screenHost != null) {
            List<String> segments = uri.getPathSegments();
            Uri.Builder builder = uri.buildUpon().authority(screenHost).path("");
            for (String segment : segments.subList(1, segments.size())) {
                builder.appendPath(segment);
            }
            startActivityByActionUrl(builder.build().toString(), activity, sourceIntent);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName());
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        if (startCamera(uri, activity, intent)) {
            return;
        }
        List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : handlers) {
            if (info.activityInfo != null && !info.activityInfo.name.equals(activity.getClass().getName())) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                activity.startActivity(intent);
                return;
            }
        }
        throw new ActivityNotFoundException("No activity takes " + url);
    }

    /**
     * The cameras that action links name: ymk://action/shopmakeupcam/<type or look>?... (the
     * consultation history's try-it) opens the shop camera on the link, ymk://action/barcode_v2?...
     * (the barcode's back link) the barcode camera with the link's query (format, CustomerID...).
     */
    private static boolean startCamera(Uri uri, Activity activity, Intent intent) {
        List<String> segments = uri.getPathSegments();
        if (!HOST_ACTION.equalsIgnoreCase(uri.getHost()) || segments.isEmpty()) {
            return false;
        }
        if (ACTION_SHOP_MAKEUP_CAM.equalsIgnoreCase(segments.get(0))) {
            activity.startActivity(intent.setClass(activity, ShopCameraActivity.class));
            return true;
        }
        if (ACTION_BARCODE.equalsIgnoreCase(segments.get(0))) {
            for (String name : uri.getQueryParameterNames()) {
                intent.putExtra(name, uri.getQueryParameter(name));
            }
            activity.startActivity(intent.setClass(activity, BarcodeCamActivity.class));
            return true;
        }
        return false;
    }

    /**
     * The host that the screen taking an action link (ymk://action/<action>/<path>?...) takes it
     * under, or null: a pick-photo link the photo picker's, a looks-camera link the looks camera's,
     * an item's try-it link the makeup camera's; a try-makeup-collection link goes by its
     * editMode, "Edit" on a picked photo, else in the looks camera.
     */
    private static String actionScreenHost(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!HOST_ACTION.equalsIgnoreCase(uri.getHost()) || segments.isEmpty()) {
            return null;
        }
        switch (segments.get(0).toLowerCase(Locale.US)) {
            case ACTION_PICK_PHOTO:
                return HOST_PICK_PHOTO;
            case ACTION_TRY_MAKEUPCAM_LOOKS:
                return HOST_TRY_MAKEUPCAM_LOOKS;
            case "tryit":
                return HOST_MAKEUPCAM;
            case "trymakeupcollection":
            case "trymkcollection":
                return "Edit".equalsIgnoreCase(getQueryParameterIgnoreCase(uri, "editMode")) ? HOST_PICK_PHOTO : HOST_TRY_MAKEUPCAM_LOOKS;
            default:
                return null;
        }
    }

    /**
     * Opens a try-makeup-collection link in the given edit mode ("Live" or "Edit").
     */
    public static void launchTryMakeupCollection(Activity activity, Uri uri, String editMode, Intent sourceIntent) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!"editMode".equalsIgnoreCase(name)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        builder.appendQueryParameter("editMode", editMode);
        startActivityByActionUrl(builder.build().toString(), activity, sourceIntent);
    }

    /**
     * The live camera and a video call need a camera; a URL without a scheme and host can't be
     * read.
     */
    public static ActionType parseActionType(String url) {
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return ActionType.PARSE_FAILED;
        }
        if (!isActionUrlScheme(uri.getScheme())) {
            return ActionType.OTHER;
        }
        String host = uri.getHost();
        List<String> segments = uri.getPathSegments();
        String action = segments.isEmpty() ? "" : segments.get(0);
        if (HOST_MAKEUPCAM.equalsIgnoreCase(host)
                || (HOST_ACTION.equalsIgnoreCase(host) && (ACTION_TRY_MAKEUPCAM_LOOKS.equalsIgnoreCase(action)
                        || "tryit".equalsIgnoreCase(action)))) {
            return ActionType.CAMERA;
        }
        if (HOST_CONSULT.equalsIgnoreCase(host)) {
            return ActionType.VIDEO;
        }
        return ActionType.OTHER;
    }

    /**
     * Opens the item of a makeup-cam or pick-photo link on a photo from the library.
     */
    public static void launchPhotoLibrary(Activity activity, Uri uri, Intent sourceIntent) {
        List<String> path = itemPath(uri);
        Uri.Builder builder = uri.buildUpon().authority(HOST_ACTION).path(ACTION_PICK_PHOTO);
        for (String segment : path) {
            builder.appendPath(segment);
        }
        startActivityByActionUrl(builder.build().toString(), activity, sourceIntent);
    }

    /**
     * Opens the item of a makeup-cam or pick-photo link in the live camera.
     */
    public static void launchTakePhoto(Activity activity, Uri uri, Intent sourceIntent) {
        List<String> path = itemPath(uri);
        Uri.Builder builder = uri.buildUpon().authority(HOST_MAKEUPCAM).path("");
        for (String segment : path) {
            builder.appendPath(segment);
        }
        startActivityByActionUrl(builder.build().toString(), activity, sourceIntent);
    }

    /**
     * The item's type path of a link: after ymk://action/pickphoto, or the whole path otherwise.
     */
    private static List<String> itemPath(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (HOST_ACTION.equalsIgnoreCase(uri.getHost()) && !segments.isEmpty() && ACTION_PICK_PHOTO.equalsIgnoreCase(segments.get(0))) {
            return segments.subList(1, segments.size());
        }
        return segments;
    }

    public static void showMessageDialog(Activity activity, int messageId, DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, onOk)
                .setCancelable(false)
                .show();
    }

    private static boolean isOpenUrl(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return "action".equalsIgnoreCase(uri.getHost()) && !segments.isEmpty() && "openurl".equalsIgnoreCase(segments.get(0));
    }

    private static void checkVersion(Uri uri, String url) {
        String version = getQueryParameterIgnoreCase(uri, "version");
        if (TextUtils.isEmpty(version)) {
            return;
        }
        try {
            if (Float.parseFloat(version) > SUPPORTED_VERSION) {
                throw new IllegalVersionException(url);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "unreadable version in " + url);
        }
    }

    private static String getQueryParameterIgnoreCase(Uri uri, String name) {
        if (uri.isOpaque()) {
            return null;
        }
        for (String key : uri.getQueryParameterNames()) {
            if (key.equalsIgnoreCase(name)) {
                return uri.getQueryParameter(key);
            }
        }
        return null;
    }
}
