/*
 * Turns the cart, free-sample, more-info and detail requests for a SKU item into activity
 * launches. Cart, free sample and more info do nothing when their URI is null or empty. Otherwise
 * buildIntent yields either the consultation page or an ACTION_VIEW of an action URL carrying
 * SourceType, SkuId and SkuItemGuid fields; the caller adds the promotion-button event JSON and
 * starts it. The cart tries two web-shop routes before that path, and detail hands the SKU ids
 * straight to Intents.openProduct.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.DiscoverWebShopActivity;
import com.torletro.beautycircle.controller.activity.PfWebShopActivity;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlUtils;

import java.net.URI;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.SkuTemplateUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SponsorConsultActivity;

public class GenericItemAction implements ItemAction {

    @Override
    public void openCart(Activity act, SkuUnit2.ItemHolder<?> item) {
        // The guard keeps the later getUri() calls from reaching a null URI.
        if (!isValidUri(item.getUri())) {
            return;
        }

        // This is the intent that started the hosting activity; only its ShopCameraMode extra is
        // read, to pick the second branch.
        Intent intent = act.getIntent();
        // The shop check runs first, so a shop URL with purchase allowed opens PfWebShopActivity
        // even when the caller is in shop-camera mode.
        if (item.isShopUrl() && item.isPurchaseAllowed()) {
            // Launch PfWebShopActivity
            Intent shopIntent = new Intent(act, PfWebShopActivity.class);
            HttpRequest httpRequest = new HttpRequest(item.getUri().toString());
            shopIntent.putExtra("RedirectUrl", httpRequest.buildUrl());
            act.startActivity(shopIntent);
        } else if (intent != null && intent.getBooleanExtra("ShopCameraMode", false)) {
            // Back to DiscoverWebShopActivity
            URI uri = item.getUri();

            // A URI with no query string starts nothing in this branch.
            if (!TextUtils.isEmpty(uri.getQuery())) {
                // The RedirectUrl query field wins; only when it is empty is the whole URI
                // normalized and decoded and used instead.
                String url = new HttpRequest(uri.toString()).getFormField("RedirectUrl");

                if (TextUtils.isEmpty(url)) {
                    url = UrlUtils.decode(UrlUtils.normalizeUrl(uri.toString()));
                }

                // If both the query field and the decoded URI are empty, no page opens.
                if (!TextUtils.isEmpty(url)) {
                    Intent shopIntent = new Intent(act, DiscoverWebShopActivity.class);
                    shopIntent.putExtra("RedirectUrl", url);
                    // The caller's SourceType is copied, and ShopCameraMode is set again on the
                    // new intent.
                    shopIntent.putExtra("SourceType", intent.getStringExtra("SourceType"));
                    shopIntent.putExtra("ShopCameraMode", true);
                    act.startActivity(shopIntent);
                }
            }
        } else {
            // Passing false means a cart URI of any scheme is still sent as a view intent and never goes
            // to the consultation page.
            Intent newIntent = buildIntent(act, item, item.getUri(), false);

            // The event carries the SKU GUID, the item GUID and the action name, and takes its
            // feature from the sub type in the SKU metadata.
            YMKClickFeatureRoomPromotionButtonEvent event = new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getSkuItem().getItemGuid(), "purchase")
                    .setEventFeature(SkuTemplateUtils.findSubType(item.getSkuMetadata().getSubType()).getEventFeature())
                    .build();
            newIntent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", event.toJson());

            // resolveActivity is asked of the application's package manager; when nothing matches,
            // the log shows null.
            Log.d("FABRIC_173212_TAG", "GenericItemAction openShoppingCart - intent.resolveActivity" + "" + newIntent.resolveActivity(Globals.getInstance().getPackageManager()));
            act.startActivity(newIntent);
        }
    }

    @Override
    public void openFreeSample(Activity act, SkuUnit2.ItemHolder<?> item) {
        if (!isValidUri(item.getFreeSampleUri())) {
            return;
        }

        Intent intent = buildIntent(act, item, item.getFreeSampleUri(), false);

        YMKClickFeatureRoomPromotionButtonEvent event = new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getSkuItem().getItemGuid(), "free_sample")
                .setEventFeature(SkuTemplateUtils.findSubType(item.getSkuMetadata().getSubType()).getEventFeature())
                .build();
        intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", event.toJson());

        act.startActivity(intent);
    }

    @Override
    public void openMoreInfo(Activity act, SkuUnit2.ItemHolder<?> item) {
        if (!isValidUri(item.getMoreInfoUri())) {
            return;
        }

        // Passing true means a more-info URI without the action URL scheme opens the consultation page
        // instead of a view intent.
        Intent intent = buildIntent(act, item, item.getMoreInfoUri(), true);

        YMKClickFeatureRoomPromotionButtonEvent event = new YMKClickFeatureRoomPromotionButtonEvent.Builder(item.getSkuGuid(), item.getSkuItem().getItemGuid(), "more_info")
                .setEventFeature(SkuTemplateUtils.findSubType(item.getSkuMetadata().getSubType()).getEventFeature())
                .build();
        intent.putExtra("FEATURE_ROOM_PROMOTE_BUTTON_INFO", event.toJson());
        act.startActivity(intent);
    }

    @Override
    public void openDetail(Activity act, SkuUnit2.ItemHolder<?> item) {
        // Unlike the other actions, the detail page opens without the null-or-empty check.
        Intents.openProduct(act, item.getSkuId(), item.getSkuItem().getItemGuid(), true, null, null, null);
    }

    /**
     * Example: a more-info http URI is not an action scheme, so the consultation page opens; the
     * same URI from the cart or free sample becomes a view intent instead.
     */
    private static Intent buildIntent(Activity act,
                                      SkuUnit2.ItemHolder<?> item,
                                      URI url,
                                      boolean isMoreInfo) {
        // More info without an action URL opens the consultation page instead
        boolean isNonWebUrl = url == null || !ActionUrlHelper.isActionUrlScheme(url.getScheme());
        // setPackage limits either intent to this app's own package.
        return ((isMoreInfo && isNonWebUrl)
                ? buildConsultIntent(act, item)
                : buildViewIntent(item, url))
                .setPackage(act.getPackageName());
    }

    private static Intent buildViewIntent(SkuUnit2.ItemHolder<?> item, URI url) {
        // Wrapping comes before tracking, so the tracking fields land on the outer action URL, not
        // on the encoded inner one.
        String normalized = toSchemeUrl(url);
        Uri data = buildTrackedUri(item, normalized);
        return new Intent(Intent.ACTION_VIEW, ActionUrlHelper.toActionUri(data));
    }

    /**
     * Example: a plain web URL becomes OPEN_URL_PREFIX followed by its encoded form, while a URL
     * already in the action scheme is returned unchanged.
     */
    private static String toSchemeUrl(URI url) {
        String urlString = url.toString();
        String scheme = url.getScheme();
        // A URL that is not an action URL is wrapped into one
        if (!ActionUrlHelper.isActionUrlScheme(scheme)) {
            // The URI is encoded before it is appended after OPEN_URL_PREFIX, so the result is a
            // single action URL.
            return ActionUrlHelper.OPEN_URL_PREFIX + UrlUtils.encode(urlString);
        }
        return urlString;
    }

    private static Uri buildTrackedUri(SkuUnit2.ItemHolder<?> item, String srcUrl) {
        return buildTrackedUriWithSource(item, srcUrl, "feature_room");
    }

    private static Uri buildTrackedUriWithSource(SkuUnit2.ItemHolder<?> item, String srcUrl, String sourceType) {
        final String skuItemGuid = item.getSkuItem().getItemGuid();
        String url = srcUrl;
        // In the YMK flavor, a URL containing both the shop host and "product" gets openby=shop
        // appended before the tracking fields are added.
        if (PackageUtils.isYmkFlavor() && srcUrl.contains("youcamshop.com") && srcUrl.contains("product")) {
            url += "&openby=shop";
        }
        // The three tracking fields are added as form fields, and buildUrl yields the final string
        // that Uri.parse reads.
        HttpRequest request = new HttpRequest(url);
        request.addFormField("SourceType", sourceType);
        request.addFormField("SkuId", item.getSkuGuid());
        request.addFormField("SkuItemGuid", skuItemGuid);
        return Uri.parse(request.buildUrl());
    }

    /**
     * The consultation page gets a SkuTryItUrl built from the item's try-it base URL and SKU GUID,
     * with the item's source type passed for both of the last two arguments.
     */
    private static Intent buildConsultIntent(Activity activity, SkuUnit2.ItemHolder<?> item) {
        return new Intent(activity, SponsorConsultActivity.class)
                .putExtra("URL_CONTENT", new SkuTemplateUtils.SkuTryItUrl(item.getTryItBaseUrl(), item.getSkuGuid(), item.getSourceType(), item.getSourceType()));
    }

    /**
     * Both a null URI and one whose string form is empty count as invalid.
     */
    private boolean isValidUri(URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }
}
