/*
 * Connects a web store page shown in a web view with the app's billing, download, preview and
 * deep-link handling. The page sends an action name and a Uri into handleWebAction, which reads
 * query parameters through DeeplinkParser and runs the matching flow: item lookups, billing
 * queries, purchases, restores, previews, deletions or navigation. Each flow replies by calling
 * notifyListeners with an action name and a Model payload that carries the eid from the request,
 * so a listener must be registered before it can receive replies. The URL builders take their base
 * addresses from the live init response, or from the copy of it kept in preferences. Purchase and
 * restore replies are sent only after collection panels and item metadata have been rebuilt on the
 * database scheduler.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.torletro.uma.UMAUniqueID;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.renvivel.billing.BillingCallbacks;
import com.renvivel.model.Model;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.PfCommon;
import com.pf.common.json.JsonUtils;
import com.pf.common.json.TypeMarker;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkErrorUtils;
import com.pf.common.utility.Toasts;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.internal.observers.ConsumerSingleObserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.PopupSubscribeEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.CollectionInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.Value;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.AppUpdateResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.PhotoQuality;
import rashi.face.beauty.makeup.camera.onetapmakeover.setting.StoreProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RedirectLinkController;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.RegionUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.AppInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.BCEventAppRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.BCEventItemInfoRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.FreeTryResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.IapItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.IapPurchase;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.InitObject;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadAppInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadDeeplinkPreviewInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadDownload;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadIapPurchase;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadIapRestore;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadIapState;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadItemInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PayloadPreviewInfoRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.PidList;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.SubscribedList;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.TemplateVerList;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.TrialDay;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPStruct.UseItemResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.IAPWebViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LivePreviewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.CameraFeatures;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.LiveCategoryCtrl;

/**
 * Has only static members, so every caller shares one listener set and one set of builders.
 */
public final class IAPWebStoreHelper {

    private static final String TAG = "IAPWebStoreHelper";

    /**
     * buildPathUrl appends a path segment only when the requested path exactly matches one of
     * these entries. Matching is case-sensitive, so "HD" adds no segment but the query parameters
     * are still added.
     */
    private static final List<String> allowedPaths = ImmutableList.of(
            "makeupcollection",
            "hd",
            "watermarkvideo",
            "watermarkphoto",
            "adfree",
            "selectphoto",
            "savephoto",
            "popup"
    );

    /**
     * Status strings sent in download payloads and purchase results. reportPurchase compares a
     * purchase's status against successValue to decide between the "yes" and "no" subscribe
     * events.
     */
    private static String successValue = "success";
    private static String failValue = "fail";

    /**
     * Every reply from this class goes to each listener in this set. Because it is a set, adding
     * the same listener twice still delivers each event to it only once.
     */
    private static final HashSet<IapEventListener> listeners = new HashSet<>();

    /**
     * Feature types that may open in the live camera. useItem checks membership here to set
     * liveSupported. When a feature type is absent, DeeplinkUrlBuilder sends the user to the photo
     * picker path instead.
     */
    private static final List<SkuBeautyMode.FeatureType> supportedFeatures = ImmutableList.of(
            LiveCategoryCtrl.LiveCategory.HAIR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_LINER.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYELASHES.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_SHADOW.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.LIP_COLOR.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.BLUSH.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.EYE_CONTACT.getFeatureType(),
            LiveCategoryCtrl.LiveCategory.FOUNDATION.getFeatureType());

    /**
     * Maps a known source to a store path segment. For example, "click_photo_watermark" gives the
     * base URL plus "/watermarkphoto?utm_source=click_photo_watermark&lang=…&appversion=…". An
     * unknown source adds only utm_source. A null or empty source adds neither. Returns null when
     * no IAP base URL can be resolved.
     */
    public static String buildEntryUrl(String source) {
        final String baseUrl = resolveBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        // The whole base URL is set as an already-encoded path, with no scheme or authority, so
        // build().toString() gives the base URL followed by the appended segments and the query.
        builder.encodedPath(baseUrl);

        if(!TextUtils.isEmpty(source)) {
            switch (source) {
                case "setting_photo_watermark":
                case "click_photo_watermark":
                    builder.appendPath("watermarkphoto");
                    break;
                case "setting_video_watermark":
                case "remove_video_watermark":
                    builder.appendPath("watermarkvideo");
                    break;
                case "setting_photo_quality":
                    builder.appendPath("hd");
                    break;
                default:
                    break;
            }

            if (!TextUtils.isEmpty(source)) {
                builder.appendQueryParameter("utm_source", source);
            }
        }

        // Every builder here except buildLookUrl adds this same pair: "lang" gets
        // Value.getDeviceId() and "appversion" gets Value.getAppVersion().
        builder.appendQueryParameter("lang", Value.getDeviceId());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Unlike buildEntryUrl, the path comes from the caller but must be in allowedPaths, and
     * utm_source is added whether or not a source was given. For example, path "hd" with source
     * "banner" gives base/hd?utm_source=banner&lang=…&appversion=….
     */
    public static String buildPathUrl(String path, String source) {
        final String baseUrl = resolveBaseUrl(false);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);

        if(!TextUtils.isEmpty(path) && allowedPaths.contains(path)) {
                builder.appendPath(path);
        }

        builder.appendQueryParameter("utm_source", source);
        builder.appendQueryParameter("lang", Value.getDeviceId());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Uses the store base URL (resolveBaseUrl(true)) rather than the IAP one. A non-empty guid
     * adds two segments, "MakeupCollection/<guid>". openDeeplink uses the result as the page to
     * return to after a deep link.
     */
    public static String buildCollectionItemUrl(String collectionGuid) {
        final String baseUrl = resolveBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);

        if (!TextUtils.isEmpty(collectionGuid)) {
            builder.appendPath("MakeupCollection").appendPath(collectionGuid);
        }
        builder.appendQueryParameter("lang", Value.getDeviceId());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Builds a fixed listing URL, base/type/MakeupCollection plus lang and appversion, from the
     * store base URL.
     */
    public static String buildTypeUrl() {
        final String baseUrl = resolveBaseUrl(true);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);
        builder.appendPath("type");
        builder.appendPath("MakeupCollection");

        builder.appendQueryParameter("lang", Value.getDeviceId());
        builder.appendQueryParameter("appversion", Value.getAppVersion());
        return builder.build().toString();
    }

    /**
     * Picks one of four addresses from the init info. A true flag selects storeUrl, or
     * storeTestbedUrl on the testbed. A false flag selects iapUrl, or iapTestbedUrl on the
     * testbed. With no live init response it falls back to the JSON saved in preferences. Any
     * failure there, such as a missing or malformed saved response, makes it return null, which
     * every builder treats as "no URL".
     */
    public static String resolveBaseUrl(boolean cached) {
        AppUpdateResponse initResult = YMKInitDomainHandler.getInitResponse();
        if (null == initResult) {
            try {
                JSONObject json = new JSONObject(PreferenceHelper.getInitResponse());
                final AppUpdateResponse.Info info = new AppUpdateResponse.Info(json.optJSONObject("info"));

                if (cached) {
                    return YMKNetworkAPI.isTestbed() ? info.storeTestbedUrl : info.storeUrl;
                } else {
                    return YMKNetworkAPI.isTestbed() ? info.iapTestbedUrl : info.iapUrl;
                }
            } catch (Throwable e) {
                return null;
            }
        } else {
            // Each call that sees a live init response saves it again. This keeps the preferences
            // copy current for later calls made when the live response is absent.
            PreferenceHelper.setInitResponse(initResult.toJsonString());
            if (cached) {
                return YMKNetworkAPI.isTestbed() ? initResult.getInfo().storeTestbedUrl : initResult.getInfo().storeUrl;
            } else {
                return YMKNetworkAPI.isTestbed() ? initResult.getInfo().iapTestbedUrl : initResult.getInfo().iapUrl;
            }
        }
    }

    /**
     * Uses the deep-link base address. Only the types "MakeupCollection" and "Look" add the type
     * and guid segments. Any other type gives the bare base URL with only the lang parameter; no
     * appversion is added here.
     */
    public static String buildLookUrl(String type, String guid) {
        final String baseUrl = resolveDeeplinkBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(baseUrl);

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "MakeupCollection":
                case "Look":
                    builder.appendPath(type).appendPath(guid);
                    break;
                default:
                    break;
            }
        }

        builder.appendQueryParameter("lang", Value.getDeviceId());
        return builder.build().toString();
    }

    /**
     * Same live-then-saved lookup as resolveBaseUrl, but it returns deeplinkUrl or
     * deeplinkTestbedUrl. It also returns null when the saved JSON cannot be parsed.
     */
    public static String resolveDeeplinkBaseUrl() {
        AppUpdateResponse initResult = YMKInitDomainHandler.getInitResponse();
        if (null == initResult) {
            try {
                JSONObject json = new JSONObject(PreferenceHelper.getInitResponse());
                final AppUpdateResponse.Info info = new AppUpdateResponse.Info(json.optJSONObject("info"));

                return YMKNetworkAPI.isTestbed() ? info.deeplinkTestbedUrl : info.deeplinkUrl;
            } catch (Throwable e) {
                return null;
            }
        } else {
            PreferenceHelper.setInitResponse(initResult.toJsonString());
            return YMKNetworkAPI.isTestbed() ? initResult.getInfo().deeplinkTestbedUrl : initResult.getInfo().deeplinkUrl;
        }
    }

    /**
     * Dispatches one action from the web page. action must not be null, because switching on a
     * null String throws NullPointerException. Actions in the outer switch need no parsed
     * parameters. Every other action gets a parser bound to the Uri, and the inner switch decides
     * which parameters to read. Unrecognised actions are ignored and get no reply.
     */
    public static void handleWebAction(Activity activity, String action, Uri uri, IAPUtils iapUtils,
                                        RedirectLinkController redirectLinkController) {
        switch (action) {
            case "web_ready":
                notifyListeners("", action, (Model) null);
                break;
            case "layout":
                // The topbar flag defaults to true when it is absent. It is sent to listeners as
                // the text "true" or "false" in the first argument, not as a Model.
                boolean topBar = uri.getBooleanQueryParameter("topbar", true);
                notifyListeners(String.valueOf(topBar), action, (Model) null);
                break;
            case "action_back":
                notifyListeners("", action, (Model) null);
                break;
            case "action_skip":
                notifyListeners("", action, (Model) null);
                break;
            case "action_redirect":
                // parseRedirectUrl leaves the URL null when the parameter is missing, so nothing
                // opens in that case.
                DeeplinkParser parser = new DeeplinkParser().setUri(uri).parseRedirectUrl();

                if (!TextUtils.isEmpty(parser.getRedirectUrl())) {
                    redirectLinkController.openPrivacyOrTerms(activity, parser.getRedirectUrl());
                }
                break;
            default:
                parser = new DeeplinkParser().setUri(uri);

                switch (action) {
                    case "action":
                        handleDeeplink(activity, uri);
                        break;
                    case "app_info":
                        parser.parseEid();
                        sendAppInfo(parser.getEid());
                        break;
                    case "item_info":
                        // Item info reads the JSON list from the "ids" parameter. preview_info and
                        // delete_item below put their "guid" and "item" parameters into the same
                        // ids slot.
                        parser.parseEid().parseIds("ids").parseType();
                        loadCollectionItems(parser.getIds(), parser.getType(), parser.getEid(), iapUtils);
                        break;
                    case "preview_info":
                        parser.parseEid().parseIds("guid").parseType();
                        openCollectionPreview(parser.getIds(), parser.getType(), parser.getEid());
                        break;
                    case "delete_item":
                        parser.parseEid().parseIds("item").parseType();
                        deleteItem(parser.getIds(), parser.getType(), parser.getEid());
                        break;
                    case "iap_state":
                        parser.parseEid();
                        sendIapState(parser);
                        break;
                    case "iap_info":
                        parser.parseEid().parseIds("ids");
                        queryIapInfo(parser, iapUtils);
                        break;
                    // "restore" is read first so that it can steer the request. When it is true,
                    // the restore path runs with isAutoRestore set, which meets the precondition
                    // that restorePurchases checks.
                    case "iap_purchase":
                        parser.parseEid()
                                .parseRestore()
                                .parseIds("item")
                                .parseItem("target")
                                .parseSourceType();

                        // Records the source type before branching, so it is set whichever path
                        // follows.
                        PopupSubscribeEvent.setSource(parser.getSourceType());

                        if (parser.isRestore()) {
                            restorePurchases(parser, iapUtils, activity, true, redirectLinkController);
                        } else {
                            // The new PurchaseContext takes a snapshot of premium and subscribed
                            // state at this moment, before billing starts. Its pid list is what a
                            // successful purchase later reports and refreshes.
                            purchaseItem(parser, iapUtils, activity,
                                    new PurchaseContext());
                        }
                        break;
                    case "iap_restore":
                        parser.parseEid().parseIds("item");
                        restorePurchases(parser, iapUtils, activity, false, redirectLinkController);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Needs a non-null payload with sub items, a guid, and the action type "MakeupCollection";
     * otherwise it returns without any reply. eid and actionType are stored on the metadata so
     * that the asynchronous callbacks can address their download event. The check result is
     * delivered on the main thread.
     */
    public static void downloadItem(ItemMetaData metaData, String eid, String actionType) {

        if (TextUtils.isEmpty(metaData.guid)
                || CollectionUtils.isEmpty(metaData.payload.subItems)
                || TextUtils.isEmpty(actionType)) {
            return;
        }

        if (!MakeupCollectionActionType.equals(actionType)) {
            return;
        }

        metaData.eid = eid;
        metaData.actionType = actionType;

        CollectionDownloader.checkDownloaded(metaData.payload, metaData.type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ConsumerSingleObserver<>(
                        (b) -> {
                            onDownloadResult(metaData, b);
                        },
                        (e) -> {
                            onDownloadError(metaData, e);
                        }
                ));
    }

    /**
     * Compared against action and item types throughout. It holds the same text as the
     * MakeupCollection constant further down.
     */
    private static final String MakeupCollectionActionType = "MakeupCollection";

    /**
     * @see #downloadItem(ItemMetaData, String, String)
     */
    private static void onDownloadResult(ItemMetaData metaData, Boolean b) throws Exception {
        // true becomes a success download event and false a fail event, under the metadata's own
        // actionType.
        Log.d(TAG, "downloadItem success: " + b);

        if (b) {
            sendDownloadEvent(metaData, true, metaData.actionType);
        } else {
            sendDownloadEvent(metaData, false, metaData.actionType);
        }
    }

    /**
     * @see #downloadItem(ItemMetaData, String, String)
     */
    private static void onDownloadError(ItemMetaData metaData, Throwable e) throws Exception {
        // An error is also reported, as fail, so the page gets exactly one download reply either
        // way.
        Log.e(TAG, "downloadItem error: ", e);
        sendDownloadEvent(metaData, false, metaData.actionType);
    }

    /**
     * Opens the sub item attached to a use request. An sku apiType (compared ignoring case) goes
     * through an SKU deep link. A looks type reuses or relaunches try-makeup. Any other type
     * becomes a makeup-item deep link. Requests without a guid, a type, the MakeupCollection type
     * or a sub item are dropped silently.
     */
    public static void useItem(Activity activity, UseItemResponse response) {
        if (TextUtils.isEmpty(response.guid)
                || TextUtils.isEmpty(response.type)) {
            return;
        }

        if (!MakeupCollectionActionType.equals(response.type)) {
            return;
        }

        // Check subItem
        if (response.subItem == null) {
            return;
        }

        SubItemInfo subItemInfo = response.subItem;
        final String toType = subItemInfo.apiType;
        final String deeplinkType = subItemInfo.type;

        final DeeplinkUrlBuilder urlBuilder = new DeeplinkUrlBuilder();

        if (ApiType.SKU.getValue().equalsIgnoreCase(toType)) {
            // SKU types are resolved with valueOfDeepLinkType, while makeup items use
            // valueOfMakeupItemType further down. The same kind of string goes through different
            // lookups depending on apiType.
            final boolean liveSupported = supportedFeatures.contains(BeautyMode.valueOfDeepLinkType(deeplinkType).getFeatureType());
            openDeeplink(
                    activity,
                    new SkuDeeplinkRequest(subItemInfo.skuGUID, subItemInfo.skuItemGUID, deeplinkType, liveSupported).accept(urlBuilder),
                    response);
        } else {
            final MakeupMode makeupMode = MakeupMode.fromType(deeplinkType);
            if (makeupMode == MakeupMode.LOOKS) {
                // For looks, the launching intent decides the route. If the activity has no
                // intent, nothing happens.
                Intent intent = activity.getIntent();
                if (intent != null) {
                    String tryMakeupCollection = intent.getStringExtra("TRY_MAKEUP_COLLECTION");
                    final String editMode = intent.getStringExtra("editMode");
                    // When the activity was itself opened for try-makeup, that original collection
                    // URI is relaunched. Only editMode "Edit" keeps edit mode; any other non-empty
                    // value becomes "Live". It returns early so that no second launch happens.
                    if (!TextUtils.isEmpty(tryMakeupCollection) && !TextUtils.isEmpty(editMode)) {
                        if (!"Edit".equals(editMode)) {
                            ActionUrlHelper.launchTryMakeupCollection(activity, Uri.parse(tryMakeupCollection), "Live", intent);
                        } else {
                            ActionUrlHelper.launchTryMakeupCollection(activity, Uri.parse(tryMakeupCollection), "Edit", intent);
                        }
                        return;
                    }
                    if (!TextUtils.isEmpty(editMode) && editMode.equals("Edit")) {
                        // The pending deep-link flag is cleared before the editor is opened with
                        // the template, which carries the look guid, the LOOKS mode and the
                        // collection guid.
                        DownloadUseUtils.setDeepLinkPending(false);

                        final DownloadUseUtils.UseTemplate template =
                                new DownloadUseUtils.UseTemplate(subItemInfo.guid, MakeupMode.LOOKS, BeautyMode.UNDEFINED,
                                        true, response.guid);

                        // The local intent variable now points to the editor intent. The
                        // activity's own intent is not needed after this.
                        intent = ActivityHelper.createEditViewIntent((Context) activity);
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", template);
                        activity.startActivity(intent);
                    } else {
                        // Without edit mode, a live try-makeup URL is built from the collection
                        // guid and the look guid, then launched together with the current intent.
                        final Uri deeplinkUri = Uri.parse(new TryMakeupRequest(response.guid, subItemInfo.guid, true).accept(urlBuilder));
                        ActionUrlHelper.launchTryMakeupCollection(activity, deeplinkUri, "Live", intent);
                    }
                }
            } else {
                final BeautyMode beautyMode = BeautyMode.valueOfMakeupItemType(deeplinkType);
                final boolean liveSupported = supportedFeatures.contains(beautyMode.getFeatureType());
                openDeeplink(
                        activity,
                        new UseItemRequest(subItemInfo.guid, beautyMode, liveSupported).accept(urlBuilder),
                        response);
            }
        }
    }

    /**
     * isPattern chooses "Look", otherwise "MakeupCollection", as the preview type. The face image
     * path travels in the TRY_MAKEUP_COLLECTION extra. Request code 1205 matches openLivePreview,
     * so the caller's result handler sees both launches the same way.
     */
    public static void startLivePreview(Activity activity, String faceImagePath, String currentCollectionGuid,
                                        boolean isPattern, String utmSource) {
        Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        if (isPattern) {
            intent.putExtra("LIVE_PREVIEW_TYPE", "Look");
        } else {
            intent.putExtra("LIVE_PREVIEW_TYPE", MakeupCollection);
        }
        intent.putExtra("TRY_MAKEUP_COLLECTION", faceImagePath);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", currentCollectionGuid);
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        intent.putExtra("UTM_SOURCE", utmSource);
        activity.startActivityForResult(intent, 1205);
    }

    public static void showFreeTry(Activity activity, FreeTryResponse response) {
        openLivePreview(activity, response.item, response.itemGUID);
    }

    private static final String MakeupCollection = "MakeupCollection";

    /**
     * If the caller is the web view activity, it receives the metadata and is unregistered before
     * the preview starts. The success download event is sent right after launch, and so only to
     * the listeners that remain.
     */
    private static void openLivePreview(Activity activity, ItemMetaData metaData, String itemGuid) {
        Intent intent;
        if (activity instanceof IAPWebViewActivity) {
            ((IAPWebViewActivity) activity).setItemMeta(metaData);
            removeListener((IapEventListener) activity);
        }

        // Unlike startLivePreview, the type and collection guid come from the metadata, and the
        // metadata itself is attached as a string extra alongside the item guid.
        intent = buildLivePreviewIntent(activity, metaData, itemGuid);

        activity.startActivityForResult(intent, 1205);
        sendDownloadEvent(metaData, true, metaData.actionType);
    }

    private static Intent buildLivePreviewIntent(Activity activity, ItemMetaData metaData, String itemGuid) {
        final Intent intent = new Intent(activity, LivePreviewActivity.class);
        intent.putExtra("LIVE_PREVIEW_MODE", true);
        intent.putExtra("LIVE_PREVIEW_TYPE", metaData.type);
        intent.putExtra("LIVE_PREVIEW_COLLECTION_GUID", metaData.guid);
        intent.putExtra("LIVE_PREVIEW_ITEM_GUID", itemGuid);
        intent.putExtra("LIVE_PREVIEW_ITEM_METADATA", metaData.toString());
        intent.putExtra(Globals.getInstance().getResources().getString(R.string.BACK_TARGET_FINISH), true);
        return intent;
    }

    /**
     * Builds reply metadata from the response, using its type both as the item type and as the
     * action type. Only a launch that does not throw sends the success event. On failure the user
     * sees the unsupported-link dialog and no event is sent.
     */
    private static void openDeeplink(Activity activity, String url, UseItemResponse response) {

        ItemMetaData metaData = new ItemMetaData();
        metaData.eid = response.eid;
        metaData.guid = response.guid;
        metaData.type = response.type;
        metaData.actionType = response.type;

        try {
            if (activity instanceof IAPWebViewActivity) {
                ((IAPWebViewActivity) activity).setItemMeta(metaData);
                removeListener((IapEventListener) activity);
            }

            // The store page for this collection is attached as the back-target intent. Leaving
            // the deep-linked screen can then return to the store instead of finishing.
            final String urlDeep = buildCollectionItemUrl(response.guid);
            Intent intent = ActivityHelper.createWebStoreIntent(activity, urlDeep);

            ActionUrlHelper.startActivityByActionUrl(url, activity, new Intent().putExtra(activity
                            .getString(R.string.BACK_TARGET_INTENT), intent));

        } catch (Throwable t) {
            Log.d(TAG, "openDeeplinkUrl ActionUrlHelper.startActivityByActionUrl failed", t);
            // The dialog is posted to the main thread because this catch may run on whatever
            // thread invoked useItem.
            PfCommon.runOnMainThread(() -> showUnsupportedDialog(activity));
            return;
        }

        sendDownloadEvent(metaData, true, metaData.actionType);
    }

    private static void showUnsupportedDialog(Activity activity) {
        ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * Reports a guid and a success or fail status under metaData.actionType. The same method
     * therefore answers "MakeupCollection" downloads and "delete_item" results. actionType must be
     * non-null, since switching on a null String throws.
     */
    private static void sendDownloadEvent(ItemMetaData metaData, boolean b, String actionType) {
        final BCEventAppRequest request = new BCEventAppRequest();

        switch (actionType) {
            case MakeupCollectionActionType:
                break;
        }

        request.eid = metaData.eid;
        request.payload = new PayloadDownload(metaData.guid, b ? successValue : failValue);
        notifyListeners("", metaData.actionType, request);
    }

    /**
     * Replies to app_info with device and app details plus the init object. The init object may be
     * null when neither a live nor a saved init response can be read.
     */
    private static void sendAppInfo(String eid) {
        final PayloadAppInfo payloadAppInfo = new PayloadAppInfo();
        payloadAppInfo.appInfo = buildAppInfo();
        payloadAppInfo.initObj = buildInitObject();

        final BCEventAppRequest request = new BCEventAppRequest();
        request.eid = eid;
        request.payload = payloadAppInfo;
        notifyListeners("", "app_info", request);
    }

    /**
     * Parses the "ids" JSON into metadata and skips null entries. concatMapSingle resolves
     * download status for one item at a time and keeps input order, and toList gathers the
     * results. The billing lookup and reply then run on the main thread.
     */
    private static void loadCollectionItems(String parserIds, String parserType, String parserEid, IAPUtils iapUtils) {
        final List<ItemMetaData> itemMetaDataList = Model.listFromJson(ItemMetaData.class, parserIds);
        final Collection<ItemMetaData> collection = Collections2.filter(itemMetaDataList, IAPWebStoreHelper::isItemPresent);

        Observable
                .fromIterable(collection)
                .concatMapSingle((metaData) -> prepareItem(parserType, metaData))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxConsumers.of((infoList) -> onItemsLoaded(parserEid, iapUtils, parserType, infoList)));
    }

    private static boolean isItemPresent(ItemMetaData metaData) {
        return metaData != null;
    }


    /**
     * @see #loadCollectionItems(String, String, String, IAPUtils)
     */
    private static SingleSource<ItemMetaData> prepareItem(String parserType, ItemMetaData metaData) throws Exception {
        // Every item takes the request's type before its status lookup, because getDownloadStatus
        // returns an empty status when type is empty.
        metaData.type = parserType;
        return getDownloadStatus(metaData).map((download) -> setDownloadState(metaData, download));
    }

    /**
     * @see #prepareItem(String, ItemMetaData)
     */
    private static ItemMetaData setDownloadState(ItemMetaData metaData, String download) throws Exception {
        // Changes the same metadata object and returns it, so the list built later holds the
        // original instances with download filled in.
        metaData.download = download;
        return metaData;
    }

    /**
     * @see #loadCollectionItems(String, String, String, IAPUtils)
     */
    private static void onItemsLoaded(String eid, IAPUtils iapUtils, String type, List<ItemMetaData> infoList) throws Exception {
        purchaseItems(infoList, eid, iapUtils, type);
    }

    /**
     * Needs both ids and a type of "MakeupCollection" or "Look". Looks are loaded with
     * fromCallable and no subscribeOn, so the lookup runs on the calling thread. Collections come
     * from the panel data source. Both report on the main thread.
     */
    private static void openCollectionPreview(String ids, String type, String eid) {
        if (TextUtils.isEmpty(ids) || TextUtils.isEmpty(type)) {
            return;
        }

        if (!(MakeupCollection.equals(type) || "Look".equals(type))) {
            return;
        }

        if (MakeupMode.fromType(type) == MakeupMode.LOOKS) {
            Single.fromCallable(() -> PanelDataCenter.getLookItem(ids))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxConsumers.of((primitiveItem) -> previewPrimitiveItem(eid, primitiveItem)));
        } else {
            PanelDataCenter.getCollection(ids)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxConsumers.of((collectionInfo) -> previewCollection(eid, collectionInfo)));
        }
    }

    /**
     * @see #openCollectionPreview(String, String, String)
     */
    private static void previewPrimitiveItem(String eid, YMKPrimitiveData.PrimitiveResult primitiveItem) throws Exception {
        // A single look is reported as one item with the first one selected. Its title comes from
        // the look's info.
        ItemMetaData metaData = new ItemMetaData();
        //noinspection ConstantConditions
        metaData.contentTitle = primitiveItem.getInfo().getTitle();
        metaData.itemSize = 1;
        metaData.selectedIndex = 0;
        sendPreviewInfo(metaData, eid);
    }

    /**
     * @see #openCollectionPreview(String, String, String)
     */
    private static void previewCollection(String eid, CollectionInfo collectionInfo) throws Exception {
        // The collection's stored meta JSON is parsed into a Payload. itemSize is the count of its
        // sub items; for example, 5 sub items give itemSize 5 with selectedIndex 0.
        final Payload payload = JsonUtils.GSON.fromJson(collectionInfo.getCollectionMeta(), Payload.class);
        final ItemMetaData metaData = new ItemMetaData();
        metaData.contentTitle = payload.title;
        metaData.itemSize = payload.subItems.size();
        metaData.selectedIndex = 0;
        sendPreviewInfo(metaData, eid);
    }

    private static void handleDeeplink(Activity activity, Uri uri) {
        // Billing is not supported in China
        if (StoreProvider.CURRENT.isChina()) {
            ActionUrlHelper.showMessageDialog(activity, R.string.bc_live_coin_billing_not_support, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
        } else {
            // Check deeplink is correct
            final List<String> segments = uri.getPathSegments();
            // Only a Uri whose first path segment equals the host_iap_page string is launched.
            // Anything else, including a Uri with no segments, gets the unsupported-link dialog.
            if (!CollectionUtils.isEmpty(segments) &&
                    activity.getString(R.string.host_iap_page).equals(segments.get(0))) {
                try {
                    ActionUrlHelper.startActivityByActionUrl(uri.toString(), activity, activity.getIntent());
                } catch (Throwable t) {
                    Log.d(TAG, "handleDeeplink ActionUrlHelper.startActivityByActionUrl failed", t);
                    ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
                }
            } else {
                ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
            }
        }
    }

    /**
     * @see #handleWebAction(Activity, String, Uri, IAPUtils, RedirectLinkController)
     */
    private static void sendPreviewInfo(ItemMetaData metaData, String eid) {
        final PayloadPreviewInfoRequest request = new PayloadPreviewInfoRequest();

        request.eid = eid;
        request.payload = new PayloadDeeplinkPreviewInfo(metaData.contentTitle, metaData.itemSize, metaData.selectedIndex);
        notifyListeners("", "preview_info", request);
    }

    /**
     * findItem parses ids as one metadata object. Setting actionType to "delete_item" makes the
     * reply go out under that action. The type check ignores case here, unlike the equals checks
     * elsewhere. Other types get an immediate fail reply, and unparseable ids get no reply at all.
     * The lint suppression covers the Disposable that subscribe returns and that is not kept.
     */
    @SuppressLint("CheckResult")
    private static void deleteItem(String ids, String type, String eid) {
        ItemMetaData metaData = findItem(ids, type, eid);
        if (metaData != null) {
            metaData.actionType = "delete_item";
            if (MakeupCollectionActionType.equalsIgnoreCase(type)) {
                PanelDataCenter.deleteCollection(metaData.guid)
                        .subscribe(() -> onDeleteSuccess(metaData),
                                (e) -> onDeleteError(metaData, e));
            } else {
                sendDownloadEvent(metaData, false, metaData.actionType);
            }
        }
    }

    /**
     * @see #deleteItem(String, String, String)
     */
    private static void onDeleteSuccess(ItemMetaData metaData) throws Exception {
        sendDownloadEvent(metaData, true, metaData.actionType);
    }

    /**
     * @see #deleteItem(String, String, String)
     */
    private static void onDeleteError(ItemMetaData metaData, Throwable e) throws Exception {
        Log.e(TAG, "deleteItem guid= " + metaData.guid, e);
        sendDownloadEvent(metaData, false, metaData.actionType);
    }

    /**
     * Returns null when the JSON does not parse. Otherwise it stamps the request's type and eid
     * onto the object so that later replies are addressed correctly.
     */
    private static ItemMetaData findItem(String ids, String type, String eid) {
        ItemMetaData metaData = Model.fromJson(ItemMetaData.class, ids);
        if (metaData == null) {
            return null;
        }

        metaData.type = type;
        metaData.eid = eid;
        return metaData;
    }

    /**
     * Produces the download text sent to the page: "" for an item with no type, "downloaded" or
     * "not" for a MakeupCollection according to the panel data, and "not" for every other type.
     */
    public static Single<String> getDownloadStatus(ItemMetaData itemMetaData) {
        if (TextUtils.isEmpty(itemMetaData.type)) {
            return Single.just("");
        }

        return isDownloaded(itemMetaData).map((downloaded) -> toStatusText(downloaded));
    }

    /**
     * @see #getDownloadStatus(ItemMetaData)
     */
    private static String toStatusText(final Boolean downloaded) throws Exception {
        return downloaded ? "downloaded" : "not";
    }

    /**
     * Only collections are looked up; any other type counts as not downloaded without a query.
     */
    private static Single<Boolean> isDownloaded(ItemMetaData itemMetaData) {
        if (MakeupCollectionActionType.equals(itemMetaData.type)) {
            return PanelDataCenter.isCollectionDownloaded(itemMetaData.guid);
        }

        return Single.just(false);
    }

    /**
     * @see #loadCollectionItems(String, String, String, IAPUtils)
     */
    private static void purchaseItems(List<ItemMetaData> itemMetaDataList, final String eid,
                                      IAPUtils iapUtils, final String type) {
        // collectPurchaseIds already marks every item purchased for premium users and then returns
        // an empty list. So billing is queried only for non-premium users who have at least one
        // pid.
        final ArrayList<String> purchaseIdList = collectPurchaseIds(itemMetaDataList);

        if (!CollectionUtils.isEmpty(purchaseIdList) && !IAPInfo.getInstance().isPremium()) {
            iapUtils.queryInventory(
                    purchaseIdList,
                    new BillingCallbacks.QueryCallback() {

                        @Override
                        public void onReceived(Map<String, BillingCallbacks.ProductInfo> detailsMap,
                                               Map<String, BillingCallbacks.PurchaseInfo> purchaseMap) {
                            // A pid present in the purchase map marks the first item carrying that
                            // pid as purchased. The break means later items with the same pid are
                            // not updated.
                            for (Map.Entry<String, BillingCallbacks.PurchaseInfo> entry : purchaseMap.entrySet()) {
                                for (ItemMetaData metaData : itemMetaDataList) {
                                    if (TextUtils.equals(metaData.pid, entry.getKey())) {
                                        metaData.purchase = true;
                                        break;
                                    }
                                }
                            }

                            // Amount, price and expiry are copied onto the matching item.
                            // buildItemInfoPayloads sends only guid, download and purchase, so
                            // these fields stay on the metadata.
                            for (Map.Entry<String, BillingCallbacks.ProductInfo> entry : detailsMap.entrySet()) {
                                for (ItemMetaData metaData : itemMetaDataList) {
                                    if (TextUtils.equals(metaData.pid, entry.getKey())) {
                                        metaData.amount = entry.getValue().getAmount();
                                        metaData.price = entry.getValue().getPrice();
                                        metaData.expiredDate = entry.getValue().getExpiredDate();
                                        break;
                                    }
                                }
                            }

                            sendItemInfo(itemMetaDataList, eid);
                        }

                        @Override
                        public void onFail(BillingCallbacks.ResultCode error) {
                            // On billing failure the unenriched list is still sent, so the page
                            // always gets an item_info reply.
                            sendItemInfo(itemMetaDataList, eid);
                        }
                    });
        } else {
            sendItemInfo(itemMetaDataList, eid);
        }
    }

    /**
     * @see #purchaseItems(List, String, IAPUtils, String)
     */
    private static void sendItemInfo(List<ItemMetaData> itemMetaDataList, String eid) {
        final BCEventItemInfoRequest request = new BCEventItemInfoRequest();
        request.eid = eid;
        request.payload = buildItemInfoPayloads(itemMetaDataList);
        notifyListeners("", "item_info", request);
    }

    private static List<PayloadItemInfo> buildItemInfoPayloads(List<ItemMetaData> itemMetaDataList) {
        List<PayloadItemInfo> payloads = new ArrayList<>();
        for (ItemMetaData itemMetaData : itemMetaDataList) {
            payloads.add(new PayloadItemInfo
                    (itemMetaData.guid, itemMetaData.download, itemMetaData.purchase));
        }
        return payloads;
    }

    /**
     * Collects the device and app fields the page asks for in app_info. In the China store
     * buildType is "CN" and iap is false. Elsewhere buildType is left unset and iap is true.
     * templateVer holds the string form of a one-entry list pairing MakeupCollection with 4.0.
     */
    private static AppInfo buildAppInfo() {
        final Globals globals = Globals.getInstance();
        final AppInfo info = new AppInfo();
        info.appversion = Value.getAppVersion();
        info.hwid = Value.getLaunchId(globals);
        info.lang = Value.getDeviceId();
        info.country = RegionUtils.getCountryCode();
        info.model = Value.model;
        info.phoneid = Value.getPushToken();
        info.platform = "Android";
        info.product = "One Tap Makeover";
        info.resolution = Value.getScreenSize(globals);
        info.sr = Value.getSrNumber(globals);
        info.timezone = Value.getTimeZoneId();
        info.vendor = Value.manufacturer;
        info.version = "1.0";
        info.versiontype = "for Android";
        info.umaId = UMAUniqueID.getId(globals);
        info.osversion = Build.VERSION.SDK_INT;

        if (StoreProvider.CURRENT.isChina()) {
            info.buildType = "CN";
            info.iap = false;
        } else {
            info.iap = true;
        }
        info.hd = PhotoQuality.isHdAvailable();
        info.subscribeVer = "2.0";

        List<TemplateVerList> templateVerList = new ArrayList<>();
        templateVerList.add(new TemplateVerList(MakeupCollection, Float.valueOf("4.0").floatValue()));
        info.templateVer = templateVerList.toString();

        info.videoRecord = CameraFeatures.isHighEndDevice();
        info.adUnitContetVer = "7.0";
        return info;
    }

    /**
     * With a live init response, fields are copied one by one and the current country code is
     * added. Otherwise the saved JSON is mapped straight onto InitObject. Any exception there
     * returns null.
     */
    private static InitObject buildInitObject() {
        AppUpdateResponse initResult = YMKInitDomainHandler.getInitResponse();
        if(initResult == null) {
            try {
                JSONObject json = new JSONObject(PreferenceHelper.getInitResponse());
                return Model.fromJsonObject(InitObject.class, json);
            } catch (Exception e) {
                return null;
            }
        } else {
            InitObject initObject = new InitObject();
            initObject.status = initResult.getStatus().toString();
            initObject.adDomain = initResult.getAdDomain();
            initObject.adTestbedDomain = initResult.getAdTestbedDomain();
            initObject.feedbackdomain = initResult.getFeedbackDomain();
            initObject.feedbacktestbeddomain = initResult.getFeedbackTestbedDomain();
            initObject.productiondomain = initResult.getProductionDomain();
            initObject.testbeddomain = initResult.getTestbedDomain();
            initObject.appVersion = initResult.getAppVersion();
            initObject.sendFeedback = initResult.getSendFeedback();
            initObject.countryCode = RegionUtils.getCountryCode();
            initObject.adHours = initResult.getAdHours();
            initObject.heServerDomain = initResult.getHeServerDomain();
            initObject.amazonCDNDomain = initResult.getAmazonCdnDomain();
            initObject.allowNotifyEndHour = initResult.getAllowNotifyEndHour();
            initObject.allowNotifyStartHour = initResult.getAllowNotifyBeginHour();
            initObject.pollMins = initResult.getPollMins();
            initObject.perfectcorpdomain = initResult.getRenvivelDomain();
            initObject.perfectcorptestbeddomain = initResult.getRenvivelTestbedDomain();
            return initObject;
        }
    }

    /**
     * The state is built premium first, then subscribed, each read at reply time.
     */
    private static void sendIapState(DeeplinkParser parser) {
        final PayloadIapState state = new PayloadIapState(
                IAPInfo.getInstance().isPremium(),
                IAPInfo.getInstance().isSubscribed());

        final BCEventAppRequest request = new BCEventAppRequest();
        request.eid = parser.getEid();
        request.payload = state;
        notifyListeners("", "iap_state", request);
    }

    /**
     * @see #handleWebAction(Activity, String, Uri, IAPUtils, RedirectLinkController)
     */
    private static void queryIapInfo(DeeplinkParser parser, final IAPUtils iapUtils) {
        // Like purchaseItems, but an empty pid list ends with an iap_error message instead of item
        // info. For a premium user collectPurchaseIds returns an empty list, so this path always
        // ends in iap_error for them.
        final List<ItemMetaData> webStoreItems =
                Model.listFromJson(ItemMetaData.class, parser.getIds());
        final ArrayList<String> pidList = collectPurchaseIds(webStoreItems);
        if (CollectionUtils.isEmpty(pidList)) {
            notifyListeners("[getIapInfo] getPurchaseIdList is empty",
                    "iap_error", (Model) null);
            return;
        }

        iapUtils.queryInventory(
                pidList,
                new BillingCallbacks.QueryCallback() {

                    @Override
                    public void onReceived(Map<String, BillingCallbacks.ProductInfo> map,
                                           Map<String, BillingCallbacks.PurchaseInfo> map1) {
                        // Only the first item per pid is updated, as in purchaseItems. The reply
                        // goes out as iap_info with the same guid, download and purchase payload.
                        for (Map.Entry<String, BillingCallbacks.PurchaseInfo> entry : map1.entrySet()) {
                            for (ItemMetaData metaData : webStoreItems) {
                                if (TextUtils.equals(metaData.pid, entry.getKey())) {
                                    metaData.purchase = true;
                                    break;
                                }
                            }
                        }

                        for (Map.Entry<String, BillingCallbacks.ProductInfo> entry : map.entrySet()) {
                            for (ItemMetaData itemMetaData : webStoreItems) {
                                if (TextUtils.equals(itemMetaData.pid, entry.getKey())) {
                                    itemMetaData.amount = entry.getValue().getAmount();
                                    itemMetaData.price = entry.getValue().getPrice();
                                    itemMetaData.expiredDate = entry.getValue().getExpiredDate();
                                    break;
                                }
                            }
                        }

                        final BCEventItemInfoRequest request = new BCEventItemInfoRequest();
                        request.eid = parser.getEid();
                        request.payload = buildItemInfoPayloads(webStoreItems);
                        notifyListeners("", "iap_info", request);
                    }

                    @Override
                    public void onFail(BillingCallbacks.ResultCode resultCode) {
                        // The billing result code is appended to the error text that goes in the
                        // first listener argument.
                        notifyListeners("[queryIapInfo] fail" + resultCode,
                                "iap_error", (Model) null);
                    }
                });
    }

    /**
     * Checks premium state for each item. For premium users every item is marked purchased and no
     * ids are collected. Otherwise each non-empty pid is added in order, and duplicates are kept.
     */
    private static ArrayList<String> collectPurchaseIds(List<ItemMetaData> list) {
        final ArrayList<String> pidList = new ArrayList<>();
        for (ItemMetaData metaData : list) {
            if (IAPInfo.getInstance().isPremium()) {
                // Premium users count as having purchased every item
                metaData.purchase = true;
            } else {
                if (!TextUtils.isEmpty(metaData.pid)) {
                    pidList.add(metaData.pid);
                }
            }
        }
        return pidList;
    }

    /**
     * Starts from the page's subscribed list in the parsed ids, or an empty one, and appends the
     * stored subscribed pid when it is non-empty. For example, page pids a and stored pid b give
     * a, b.
     */
    private static SubscribedList buildSubscribedList(String pid, DeeplinkParser parser) {
        SubscribedList subscribedList = Model.fromJson(SubscribedList.class, parser.getIds());
        if (subscribedList == null) {
            subscribedList = new SubscribedList();
        }
        if (subscribedList.subscribe == null) {
            subscribedList.subscribe = new ArrayList<>();
        }
        if (!TextUtils.isEmpty(pid)) {
            subscribedList.subscribe.add(new IapItem(pid));
        }

        return subscribedList;
    }

    @SuppressLint("CheckResult")
    private static void restorePurchases(DeeplinkParser parser,
                                         IAPUtils iapUtils,
                                         Activity activity,
                                         boolean isAutoRestore,
                                         RedirectLinkController redirectLinkController) {
        // The auto-restore route may only be entered when the parsed request asked for restore.
        // Any other combination throws.
        if (isAutoRestore && !parser.isRestore()) {
            throw new RuntimeException("Don't need to restore and call wrong function");
        }

        final String subscribedPid = IAPPreferences.getSubscribedId();
        final SubscribedList subscribedList = buildSubscribedList(subscribedPid, parser);
        // A set removes duplicates, so a pid sent by the page that is also the stored one is
        // counted once. If no usable pid remains, the restore fails at once with no network call.
        final Set<String> subscribedPidJs = new HashSet<>();
        for (IapItem iapItem : subscribedList.subscribe) {
            if (!TextUtils.isEmpty(iapItem.pid)) {
                subscribedPidJs.add(iapItem.pid);
            }
        }

        if (subscribedPidJs.isEmpty()) {
            showRestoreError(parser, activity, isAutoRestore);
        } else {
            MakeupApi.fetchIdList()
                    .map(new io.reactivex.functions.Function<ArrayList<String>, ArrayList<String>>() {
                        @Override
                        public ArrayList<String> apply(final ArrayList<String> itemPidList) throws Exception {
                            // Merges the fetched id list into the known pids. For example, {a}
                            // plus fetched [a, c] becomes the list [a, c], whose order is not
                            // fixed because it comes from a HashSet.
                            subscribedPidJs.addAll(itemPidList);
                            return new ArrayList<>(subscribedPidJs);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<ArrayList<String>>() {
                        @Override
                        public void accept(ArrayList<String> pidList) throws Exception {
                            purchaseWithIds(parser, pidList, iapUtils, activity, isAutoRestore, redirectLinkController);
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showRestoreError(parser, activity, isAutoRestore);
                        }
                    });
        }
    }

    private static void purchaseWithIds(DeeplinkParser parser,
                                        ArrayList<String> pidList,
                                        IAPUtils iapUtils,
                                        Activity activity,
                                        boolean isAutoRestore,
                                        RedirectLinkController redirectLinkController) {
        // Subscription state is captured before billing setup so that the callback can tell
        // whether setup dropped an existing subscription.
        final boolean isSubscribed = IAPInfo.getInstance().isSubscribed();
        iapUtils.setupBilling(true, pidList, new BillingCallbacks.QueryCallback() {
            @Override
            public void onReceived(Map<String, BillingCallbacks.ProductInfo> skuMap,
                                   Map<String, BillingCallbacks.PurchaseInfo> purchaseMap) {
                // If the user was subscribed before setup but is not afterwards, the page gets a
                // restore reply with state (true, false) and an empty item list, and the
                // subscription page opens.
                if (isSubscribed && !IAPInfo.getInstance().isSubscribed()) {
                    finishRestore(new PayloadIapState(true, false), new ArrayList<>(), parser, activity);
                    redirectLinkController.openSubscriptionPage(activity);
                    return;
                }

                // A non-empty purchase map counts as a restored purchase. Success reports state
                // (false, true) with each product id. No purchases reports (true, false) with a
                // null item list, which leaves the activity result unset.
                boolean isSuccess = !purchaseMap.isEmpty();
                if (isSuccess) {
                    ArrayList<IapItem> iapItems = new ArrayList<>();
                    for (BillingCallbacks.PurchaseInfo purchase : purchaseMap.values()) {
                        iapItems.add(new IapItem(purchase.getProductId()));
                    }

                    finishRestore(new PayloadIapState(!isSuccess, isSuccess), iapItems, parser, activity);
                } else {
                    finishRestore(new PayloadIapState(!isSuccess, isSuccess), null, parser, activity);
                }
            }

            @Override
            public void onFail(BillingCallbacks.ResultCode code) {
                showRestoreError(parser, activity, isAutoRestore);
            }
        });
    }

    private static void showRestoreError(DeeplinkParser parser, Activity activity, boolean isAutoRestore) {
        // Chooses the server-unavailable message when the network is up and the no-network message
        // otherwise.
        Toasts.showResource(NetworkErrorUtils.isNetworkAvailable() ? R.string.network_server_not_available : R.string.network_not_available);

        // A fresh snapshot supplies the current premium and subscribed state and the stored pid
        // for the reply. The auto route, which purchase failures also use, replies through
        // finishPurchase with no purchase. Otherwise it replies as a restore.
        final PurchaseContext context = new PurchaseContext();
        if (isAutoRestore) {
            finishPurchase(null, null, context.iapState, parser, activity);
        } else {
            finishRestore(context.iapState, context.pidList.pids, parser, activity);
        }
    }

    private static void purchaseItem(DeeplinkParser parser,
                                     IAPUtils iapUtils, Activity activity, PurchaseContext context) {
        // The same "target" JSON is parsed twice, once for the pid and once for the trial day
        // count.
        final IapItem iapItem = Model.fromJson(IapItem.class,
                parser.getItem());
        TrialDay tryDays = Model.fromJson(TrialDay.class,
                parser.getItem());

        // A missing item or pid is reported like a failed purchase, through the auto path, so the
        // page still gets an iap_purchase reply.
        if (iapItem == null || TextUtils.isEmpty(iapItem.pid)) {
            showRestoreError(parser, activity, true);
            Log.d(TAG, "Purchase fail. Parse Error.");
            return;
        }

        // Throws NullPointerException if the target JSON yields no TrialDay. The value is only
        // clamped for logging.
        int trialDay = clampDays(Objects.requireNonNull(tryDays).getTrialDay().intValue());
        iapUtils.launchPurchase(activity, iapItem.pid, true, new BillingCallbacks.PurchaseCallback() {

            @Override
            public void onPurchased(BillingCallbacks.PurchaseInfo purchase) {
                // Premium state is refreshed with the pids captured in the PurchaseContext when
                // the request arrived, not with the product just bought. The reply then carries a
                // success status with state (false, false).
                Globals.getInstance().getPremium().refresh(context.pidList.pids);
                finishPurchase(new IapPurchase(purchase.getProductId(), successValue),
                        context.pidList, new PayloadIapState(false, false), parser, activity);

                Log.d(TAG, "Purchase billing success! trial days: " + trialDay);
            }

            @Override
            public void onCancel() {
                // A cancelled purchase sends nothing back to the page.
                Log.d(TAG, "Purchase billing cancel");
            }

            @Override
            public void onError(BillingCallbacks.ResultCode code) {
                showRestoreError(parser, activity, true);
                Log.d(TAG, "Purchase fail. Billing ResultCode: " + code.getValue());
            }
        });
    }

    /**
     * Keeps the trial length within 0 to 366 days. For example, -3 becomes 0, 400 becomes 366 and
     * 7 stays 7.
     */
    private static int clampDays(final int trialDay) {
        if (trialDay < 0) {
            return 0;
        }
        if (trialDay > 366) {
            return 366;
        }
        return trialDay;
    }

    /**
     * The first argument carries plain text such as the layout flag or an error message, and the
     * Model carries structured replies. Because the HashSet iterator is fail-fast, a listener must
     * not add or remove listeners from inside onEvent.
     */
    private static void notifyListeners(String payload, String action, Model model) {
        for (IapEventListener listener : listeners) {
            listener.onEvent(payload, action, model);
        }
    }

    /**
     * The combined listing is built right away, on the calling thread. Only the Rx chain runs on
     * the database scheduler. Each payload's collection is updated in order, the guids are
     * gathered, and then the guids and item metadata are saved before completion.
     */
    private static Completable buildPurchaseFlow() {
        final IAPListingHelper.CombinedListing listing = IAPListingHelper.buildCombinedListing();
        final Collection<Payload> payloads = listing.getPayloads();
        final Map<String, MakeupItemMetadata> metadataMap = listing.getMetadataMap();

        return Observable
                .fromIterable(payloads)
                .concatMapSingle(IAPWebStoreHelper::ensureCollectionPanel)
                .toList()
                .flatMapCompletable((componentStates) -> saveMakeupItemMetadata(metadataMap, componentStates))
                .subscribeOn(YmkDatabase.scheduler);
    }

    /**
     * @see #buildPurchaseFlow()
     * @see IAPListingHelper#buildCombinedListing()
     */
    private static SingleSource<String> ensureCollectionPanel(Payload payload) throws Exception {
        // andThen emits the guid only after the collection update completes, so toList receives
        // guids of updated collections only.
        return PanelDataCenter.updateCollection(payload).andThen(Single.just(payload.collectionGUID));
    }

    /**
     * Saves the collected guids in order. The metadata is stored as a map from guid to JSON text,
     * serialized again by Gson, so each value is a JSON string inside the outer object. Null
     * metadata entries are skipped.
     */
    private static CompletableSource saveMakeupItemMetadata(Map<String, MakeupItemMetadata> metadataMap, List<String> componentStates) throws Exception {
        PreferenceHelper.setCollectionGuids(componentStates);

        Map<String, String> jsonMap = new HashMap<>();
        for (String guid : metadataMap.keySet()) {
            MakeupItemMetadata metadata = metadataMap.get(guid);
            if (metadata != null) {
                jsonMap.put(guid, metadata.toJson().toString());
            }
        }

        PreferenceHelper.setItemMetadataJson(JsonUtils.GSON.toJson(jsonMap));
        return Completable.complete();
    }

    /**
     * The reply waits until the panel rebuild finishes and is then sent on the main thread.
     */
    private static void finishPurchase(final IapPurchase purchase,
                                       final PidList pidList,
                                       final PayloadIapState iapState,
                                       final DeeplinkParser parser,
                                       final Activity activity) {
        buildPurchaseFlow()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers.subscriber(() -> reportPurchase(purchase, activity, parser, pidList, iapState)));
    }

    /**
     * @see #finishPurchase(IapPurchase, PidList, PayloadIapState, DeeplinkParser, Activity)
     * @see #purchaseItem(DeeplinkParser, IAPUtils, Activity, PurchaseContext)
     */
    private static void reportPurchase(IapPurchase purchase,
                                       Activity activity,
                                       DeeplinkParser parser,
                                       PidList pidList,
                                       PayloadIapState iapState) throws Exception {
        // A non-null purchase must have a non-null status. Only a success status sets RESULT_OK
        // and sends the "yes" event with its pid. A null purchase, as from showRestoreError, sends
        // "no".
        if (purchase != null && purchase.status.equals(successValue)) {
            activity.setResult(Activity.RESULT_OK);
            new PopupSubscribeEvent.PopupSubscribeBuilder("yes", purchase.pid).send();
        } else {
            new PopupSubscribeEvent.PopupSubscribeBuilder("no", null).send();
        }

        final BCEventAppRequest request = new BCEventAppRequest();
        request.eid = parser.getEid();
        request.payload = new PayloadIapPurchase(purchase, pidList, iapState);
        notifyListeners("", "iap_purchase", request);
    }

    private static void finishRestore(final PayloadIapState iapState,
                                      final ArrayList<IapItem> items,
                                      final DeeplinkParser parser,
                                      final Activity activity) {
        buildPurchaseFlow()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RxSchedulers.subscriber(() -> reportRestore(items, activity, parser, iapState)));
    }

    /**
     * @see #finishRestore(PayloadIapState, ArrayList, DeeplinkParser, Activity)
     */
    private static void reportRestore(ArrayList<IapItem> items,
                                      Activity activity,
                                      DeeplinkParser parser,
                                      PayloadIapState iapState) throws Exception {
        // Any non-null list sets RESULT_OK, including the empty list from the downgrade path in
        // purchaseWithIds. A null list leaves the result unchanged.
        if (items != null) {
            activity.setResult(Activity.RESULT_OK);
        }
        final BCEventAppRequest request = new BCEventAppRequest();
        request.eid = parser.getEid();
        request.payload = new PayloadIapRestore(items, iapState);
        notifyListeners("", "iap_restore", request);
    }

    /**
     * Null is ignored, and set semantics make repeated adds harmless.
     */
    public static void addListener(IapEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(IapEventListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Built from page JSON and filled in as it moves through a flow. download holds "downloaded",
     * "not" or "". eid and actionType decide where and under what action its reply goes. itemSize
     * and selectedIndex are used only for preview replies.
     */
    public static class ItemMetaData extends Model {
        public String guid;
        public String type;
        public String download;
        public boolean purchase;
        public String pid;
        public String price;
        public String expiredDate;
        public String amount;
        public Payload payload;
        public ThumbnailInfo thumbnail;
        public String eid;
        public String contentTitle;
        public String actionType;

        public long lastModified;
        public int itemSize;
        public int selectedIndex;
        public int months;
    }

    public static class DownloadItemMetadata extends Model {
        public String guid;
        public String download;
        public String price;
        public String expiredDate;
        public boolean purchase;
        public long lastModified;
        public Payload payload;
        public ThumbnailInfo thumbnail;
    }

    @TypeMarker
    public static class Payload extends Model {
        public String collectionGUID;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;
        public List<SubItemInfo> subItems;

        /**
         * Linear scan that returns the first sub item whose guid matches, or null. subItems must
         * be non-null.
         */
        public SubItemInfo findSubItem(CharSequence guid) {
            for (SubItemInfo subItem : subItems) {
                if (TextUtils.equals(subItem.guid, guid)) {
                    return subItem;
                }
            }
            return null;
        }
    }

    /**
     * Each value is compared ignoring case against the apiType strings from collection data.
     */
    public enum ApiType {
        MAKEUP_ITEM("makeupitem"),
        SKU("sku");

        private final String value;

        ApiType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    @TypeMarker
    public static class SubItemInfo extends Model {
        public String apiType;
        public String guid;
        public String type;
        public String title;
        public String description;
        public ThumbnailInfo thumbnail;

        public String categoryName;
        public String skuGUID;
        public String skuItemGUID;
    }

    @TypeMarker
    public static class ThumbnailInfo extends Model {
        public String list;
        public String viewPage;
    }

    public static class CategorizedItems {
        public List<String> skus = new ArrayList<>();
        public List<String> looks = new ArrayList<>();
        public List<String> categoryItems = new ArrayList<>();
        public List<String> otherItems = new ArrayList<>();
    }

    /**
     * Sorts sub items by apiType. sku adds its sku guid to skus. makeupitem adds looks to looks,
     * and a known beauty mode goes to categoryItems or otherItems depending on
     * CategoryType.isCategory. Undefined beauty modes and other apiTypes are dropped, so the lists
     * can hold fewer entries than the input.
     */
    public static CategorizedItems categorizeItems(Iterable<rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.SubItemInfo> subItems) {
        final CategorizedItems ret = new CategorizedItems();
        for (rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup2.SubItemInfo item : subItems) {
            if (ApiType.SKU.getValue().equalsIgnoreCase(item.getApiType())) {
                ret.skus.add(item.getSkuGuid());
            } else if (ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(item.getApiType())) {
                if (MakeupMode.fromType(item.getType()) == MakeupMode.LOOKS) {
                    ret.looks.add(item.getGuid());
                } else {
                    if (BeautyMode.valueOfMakeupItemType(item.getType()) != BeautyMode.UNDEFINED) {
                        if (CategoryType.isCategory(CategoryType.fromBeautyMode(BeautyMode.valueOfMakeupItemType(item.getType())))) {
                            ret.categoryItems.add(item.getGuid());
                        } else {
                            ret.otherItems.add(item.getGuid());
                        }
                    }
                }
            }
        }
        return ret;
    }

    @FunctionalInterface
    private interface DeeplinkRequest {

        String accept(DeeplinkVisitor visitor);

        interface DeeplinkVisitor {

            String visitTryMakeup(TryMakeupRequest request);

            String visitUseItem(UseItemRequest request);

            String visitSku(SkuDeeplinkRequest request);
        }
    }

    /**
     * Carries the SKU guids, the sub item's type used as a path segment, and whether the live
     * camera applies.
     */
    private static class SkuDeeplinkRequest implements DeeplinkRequest {

        private final String skuGuid;
        private final String skuItemGuid;
        private final String type;
        private final boolean liveSupported;

        SkuDeeplinkRequest(String skuGuid, String skuItemGuid, final String type, boolean liveSupported) {
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.type = type;
            this.liveSupported = liveSupported;
        }

        @Override
        public String accept(DeeplinkVisitor visitor) {
            return visitor.visitSku(this);
        }
    }

    /**
     * Carries a makeup item guid and its beauty mode, which decides both the path segment and the
     * guid parameter name.
     */
    private static class UseItemRequest implements DeeplinkRequest {
        private final String itemGuid;
        private final BeautyMode mode;
        private final boolean liveSupported;

        UseItemRequest(String guid, BeautyMode mode, final boolean liveSupported) {
            this.itemGuid = guid;
            this.mode = mode;
            this.liveSupported = liveSupported;
        }

        @Override
        public String accept(DeeplinkVisitor visitor) {
            return visitor.visitUseItem(this);
        }
    }

    /**
     * Carries the collection guid and look guid for a try-makeup link. live chooses the editMode
     * value.
     */
    private static class TryMakeupRequest implements DeeplinkRequest {
        private String guid;
        private final String lookGuid;
        private final boolean live;

        TryMakeupRequest(String guid, String lookGuid, boolean live) {
            this.guid = guid;
            this.lookGuid = lookGuid;
            this.live = live;
        }

        @Override
        public String accept(DeeplinkVisitor visitor) {
            return visitor.visitTryMakeup(this);
        }
    }

    private static class DeeplinkUrlBuilder implements DeeplinkRequest.DeeplinkVisitor {

        @Override
        public String visitTryMakeup(TryMakeupRequest request) {
            // Always uses the action host with the tryMakeupCollection path. guid is added only
            // when non-empty, LkGuid is always added, and the fixed version parameters go last.
            final Uri.Builder baseBuilder = new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.action));

            baseBuilder.path(ResourceUtils.getString(R.string.tryMakeupCollection));
            if(!TextUtils.isEmpty(request.guid)) {
                baseBuilder.appendQueryParameter("guid", request.guid);
            }
            baseBuilder.appendQueryParameter("LkGuid", request.lookGuid);
            baseBuilder.appendQueryParameter("editMode", request.live ? "Live" : "Edit");
            baseBuilder.appendQueryParameter("MkVer", "38.0");
            baseBuilder.appendQueryParameter("CoVer", "4.0");

            return baseBuilder.build().toString();
        }

        @Override
        public String visitUseItem(UseItemRequest request) {
            // Live-capable items start at the makeup camera host with no path. Others start at the
            // action host with the photo picker path. Either way the deep-link type segment and
            // guid are appended after that.
            final Uri.Builder builder = baseBuilder(request.liveSupported);

            // Without live support, open the photo picker instead
            if (!request.liveSupported) {
                builder.path(ResourceUtils.getString(R.string.a_pickphoto));
            }

            final String guidParamName;
            final BeautyMode mode = request.mode;
            // Palette-based modes pass the guid as PaletteGuid and all others as PatternGuid.
            if (DownloadUseUtils.UseTemplate.usesPalette(mode)) {
                guidParamName = "PaletteGuid";
            } else {
                guidParamName = "PatternGuid";
            }

            final String path = mode.getDeepLinkType();
            // With an empty deep-link type, no segment or guid is added, so the URL stops at the
            // host or the picker path.
            if (!TextUtils.isEmpty(path)) {
                builder.appendPath(path).appendQueryParameter(guidParamName, request.itemGuid);
            } else {
                Log.d(TAG, "useItem deepLinkType is null");
            }

            return builder.build().toString();
        }

        @Override
        public String visitSku(SkuDeeplinkRequest request) {
            // Same host choice as visitUseItem. The sub item type becomes the last path segment,
            // followed by both SKU guids.
            final Uri.Builder baseBuilder = baseBuilder(request.liveSupported);

            // Without live support, open the photo picker instead
            if (!request.liveSupported) {
                baseBuilder.path(ResourceUtils.getString(R.string.a_pickphoto));
            }

            baseBuilder
                    .appendPath(request.type)
                    .appendQueryParameter("SkuGuid", request.skuGuid)
                    .appendQueryParameter("SkuItemGuid", request.skuItemGuid);

            return baseBuilder.build().toString();
        }

        private static Uri.Builder baseBuilder(boolean isLiveMode) {
            return isLiveMode ? makeupCamBuilder() : actionBuilder();
        }

        private static Uri.Builder actionBuilder() {
            return new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.action));
        }

        private static Uri.Builder makeupCamBuilder() {
            return new Uri.Builder()
                    .scheme(ResourceUtils.getString(R.string.appscheme))
                    .authority(ResourceUtils.getString(R.string.host_makeupcam));
        }
    }

    /**
     * Reads one query parameter per parse call and stores it for the getters, which return null
     * for fields never parsed. setUri must be called first. A missing parameter makes
     * URLDecoder.decode throw; the field then becomes "", or null for the redirect URL.
     */
    private static class DeeplinkParser {
        Uri uri;

        private String eid;
        private String ids;
        private String type;
        private String sourceType;
        private String item;
        private String redirectUrl;
        private boolean restore;

        public DeeplinkParser setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public String getEid() {
            return eid;
        }

        public String getIds() {
            return ids;
        }

        String getType() {
            return type;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getItem() {
            return item;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public boolean isRestore() {
            return restore;
        }

        private DeeplinkParser parseEid() {
            try {
                eid = URLDecoder.decode(uri.getQueryParameter("eid"), "UTF-8");
            } catch (Exception e) {
                eid = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseIds(String key) {
            try {
                ids = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                ids = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseItem(String key) {
            try {
                item = URLDecoder.decode(uri.getQueryParameter(key), "UTF-8");
            } catch (Exception e) {
                item = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseType() {
            try {
                type = URLDecoder.decode(uri.getQueryParameter("type"), "UTF-8");
            } catch (Exception e) {
                type = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseRedirectUrl() {
            try {
                redirectUrl = URLDecoder.decode(uri.getQueryParameter("RedirectUrl"), "UTF-8");
            } catch (Exception e) {
                redirectUrl = null;
                Log.infoCode(e);
            }
            return this;
        }

        private DeeplinkParser parseSourceType() {
            try {
                sourceType = URLDecoder.decode(uri.getQueryParameter("SourceType"), "UTF-8");
            } catch (Exception e) {
                sourceType = "";
                e.printStackTrace();
            }
            return this;
        }

        private DeeplinkParser parseRestore() {
            // A missing "restore" parameter reads as false.
            restore = uri.getBooleanQueryParameter("restore", false);
            return this;
        }
    }

    /**
     * Captures subscribed and premium state once, at construction. Each true flag adds one entry
     * built from the stored subscribed pid, so both true gives two entries.
     */
    public static class PurchaseContext {
        final boolean subscribed;
        final boolean iapEnabled;
        PayloadIapState iapState;
        PidList pidList;

        PurchaseContext() {
            subscribed = IAPInfo.getInstance().isSubscribed();
            iapEnabled = IAPInfo.getInstance().isPremium();
            iapState = new PayloadIapState(iapEnabled, subscribed);

            pidList = new PidList();
            if (subscribed) {
                pidList.pids.add(new IapItem(IAPPreferences.getSubscribedId()));
            }

            if (iapEnabled) {
                pidList.pids.add(new IapItem(IAPPreferences.getSubscribedId()));
            }
        }
    }

    /**
     * Receives every reply. eid holds the text argument of notifyListeners, action names the
     * reply, and data is the Model payload or null.
     */
    public interface IapEventListener {
        void onEvent(final String eid, final String action, final Model data);
    }
}
