/*
 * Overrides the cart, free sample and more-info actions for SKU items. When WebPageDownloader
 * reports a downloaded QR code page, each action goes to launchSkuPage with that action's own URI;
 * otherwise the GenericItemAction behavior runs. launchSkuPage opens QRCodeWebViewActivity with a
 * QR URL built from the brand's QR code URL, if one is configured. Otherwise it falls back to an
 * ACTION_VIEW intent for the item's URI, with tracking fields added.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.GenericItemAction;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuUnit2;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.QRCodeWebViewActivity;

public class ConsultationSkuLauncher extends GenericItemAction {
    private static final String FEATURE_ROOM_SOURCE_TYPE = "feature_room";
    private static final String OPEN_BY_KEY_NAME = "openby";
    private static final String OPEN_BY_VALUE = "qrcode";

    @Override
    public void openCart(Activity activity, SkuUnit2.ItemHolder<?> holder) {
        if (ConsultationSkuLauncher.isQrCodeFlow()) {
            launchSkuPage(activity, holder, holder.getUri());
        } else {
            super.openCart(activity, holder);
        }
    }

    @Override
    public void openFreeSample(Activity activity, SkuUnit2.ItemHolder<?> holder) {
        if (ConsultationSkuLauncher.isQrCodeFlow()) {
            launchSkuPage(activity, holder, holder.getFreeSampleUri());
        } else {
            super.openFreeSample(activity, holder);
        }
    }

    @Override
    public void openMoreInfo(Activity activity, SkuUnit2.ItemHolder<?> holder) {
        if (ConsultationSkuLauncher.isQrCodeFlow()) {
            launchSkuPage(activity, holder, holder.getMoreInfoUri());
        } else {
            super.openMoreInfo(activity, holder);
        }
    }

    /**
     * The uri argument is used only in the fallback branch; the QR branch builds its URL from the
     * brand setting instead.
     */
    private static void launchSkuPage(Activity activity, SkuUnit2.ItemHolder<?> holder, URI uri) {
        if (ConsultationSkuLauncher.hasConsultationUrl()) {
            // buildUpon keeps any query already in the brand's QR code URL, and each
            // appendQueryParameter adds an encoded brand, store, guide, SKU or item value after
            // it.
            Uri.Builder builderUrl = Uri.parse(ConsultationModeUnit.getBrandSetting().getQrCodeUrl()).buildUpon();
            builderUrl.appendQueryParameter("BrandId", ConsultationModeUnit.getBrandSetting().getBrandId());
            builderUrl.appendQueryParameter("StoreId", ConsultationModeUnit.getStoreId());
            builderUrl.appendQueryParameter("guideId", ConsultationModeUnit.getBrandUrl());
            builderUrl.appendQueryParameter("skuGUID", holder.getSkuGuid());
            builderUrl.appendQueryParameter("itemGUID", holder.getItemGuid());
            String qrUrl = builderUrl.build().toString();
            String qrCodeBackgroundUrl = WebPageDownloader.getQrCodePagePath();
            activity.startActivity(new Intent(activity, QRCodeWebViewActivity.class)
                    .putExtra("HideTopBar", true)
                    .putExtra("QR_CODE_URL", qrUrl)
                    .putExtra("CONSULTANT_NAME", ConsultationModeUnit.getBrandName())
                    .putExtra("RedirectUrl", TextUtils.isEmpty(qrCodeBackgroundUrl) ? "" : "file://" + qrCodeBackgroundUrl)
                    .putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO",
                            (new YMKClickFeatureRoomPromotionButtonEvent.Builder(holder.getSkuGuid(), holder.getItemGuid(), "purchase"))
                                    .build().toJson()
                    ));
        } else {
            activity.startActivity(ConsultationSkuLauncher.buildViewIntent(holder, uri));
        }
    }

    /**
     * Builds the view intent in three steps: wrap the URI as an action URL if needed, append the
     * tracking fields, then convert the result with ActionUrlHelper.toActionUri.
     */
    private static Intent buildViewIntent(SkuUnit2.ItemHolder<?> holder, URI uri) {
        String actionUrl = normalizeUrl(uri);
        Uri fullUri = buildTrackedUri(holder, actionUrl);
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.toActionUri(fullUri));
    }

    private static Uri buildTrackedUri(SkuUnit2.ItemHolder<?> holder, String url) {
        return buildTrackedUriWithSource(holder, url, FEATURE_ROOM_SOURCE_TYPE);
    }

    /**
     * The source type, SKU guid, item guid and openby=qrcode are added as form fields, which
     * HttpRequest.buildUrl puts into the returned URL. buildTrackedUri always passes feature_room
     * as the source type.
     */
    private static Uri buildTrackedUriWithSource(SkuUnit2.ItemHolder<?> holder, String url, String sourceType) {
        String itemGuid = holder.getItemGuid();
        HttpRequest request = new HttpRequest(url);
        request.addFormField("SourceType", sourceType);
        request.addFormField("SkuId", holder.getSkuGuid());
        request.addFormField("SkuItemGuid", itemGuid);
        request.addFormField(OPEN_BY_KEY_NAME, OPEN_BY_VALUE);
        return Uri.parse(request.buildUrl());
    }

    /**
     * A URI whose scheme is not an action scheme becomes OPEN_URL_PREFIX followed by the whole URL
     * encoded, so the target travels as a single value. A URI with an action scheme is returned
     * unchanged.
     */
    private static String normalizeUrl(URI uri) {
        String urlStr = uri.toString();
        return !ActionUrlHelper.isActionUrlScheme(uri.getScheme()) ? ActionUrlHelper.OPEN_URL_PREFIX + UrlUtils.encode(urlStr) : urlStr;
    }

    /**
     * Depends only on whether the QR code page was downloaded. hasConsultationUrl separately
     * decides between the QR page and the fallback.
     */
    private static boolean isQrCodeFlow() {
        return WebPageDownloader.hasQrCodePage();
    }

    private static boolean hasConsultationUrl() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getQrCodeUrl());
    }
}
