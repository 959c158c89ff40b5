/*
 * Shows the details of a selected SKU in a product panel: selling and original prices, brand, item
 * and product names, and a series or customer logo. bindSku cancels any earlier load and link,
 * resolves the SKU item on the database scheduler, and hands the result to bindProduct on the main
 * thread to fill the views. When a brand name exists, bindProduct also registers a deep-link URI
 * through the Tracker, and it then picks a logo from path maps kept in preferences. The static
 * download methods are what fill those path maps. loadDisposable and indexingHandle carry the
 * current selection's pending load and link between calls, and setOrientation changes which name
 * views later binds write into.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.YmkDatabase;
import rashi.face.beauty.makeup.camera.onetapmakeover.tracking.Tracker;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.CustomerListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuInfo2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku.SkuLabel;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.CustomerLogoFetcher;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ModifiedDateCacheUtils;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SkuItemLookup;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

import w.OutlineTextView;

/**
 * Every view field stays null when the activity layout has no R.id.product_item_info; the show,
 * hide and visibility methods check itemInfoView for that case.
 */
public class ProductItemInfoUnit {

    private static final String TAG = "ProductItemInfoUnit";

    private final View itemInfoView;
    private final BeautyMode beautyMode;
    /**
     * Created in initIndexer only when the panel exists, so it is null for a layout without the
     * panel.
     */
    private Tracker productLinkIndexer;
    private TextView sellingPriceView;
    private TextView originalPriceView;
    private TextView brandNameView;
    private OutlineTextView itemNameView;
    private OutlineTextView productNameView;
    private TextView productNameMeasuredView;
    private ImageView logoView;
    private ImageView seriesLogoView;
    /**
     * Session for the link that is registered now; registerLink replaces it and unregisterLink
     * cancels it and sets it back to null.
     */
    private Tracker.TrackingEvent indexingHandle;
    /**
     * The lookup started by the latest bindSku; disposing it stops an older result from
     * overwriting the views or registering a link for a selection that has since changed.
     */
    private Disposable loadDisposable;

    private final String packageUriPrefix;

    private View textInfoView;

    /**
     * Looks views up only inside the panel; without the panel, no view is found, no indexer is
     * created and no outline style is applied.
     */
    public ProductItemInfoUnit(@NonNull final BeautyMode beautyMode, @NonNull final View activityView) {
        this.beautyMode = beautyMode;
        this.packageUriPrefix = "android-app://" + Globals.getInstance().getApplicationContext().getPackageName() + "/ymk/action/pickphoto/";

        itemInfoView = activityView.findViewById(R.id.product_item_info);
        if (itemInfoView != null) {
            textInfoView = itemInfoView.findViewById(R.id.product_text_info);
            sellingPriceView = (TextView) itemInfoView.findViewById(R.id.product_selling_price);
            originalPriceView = (TextView) itemInfoView.findViewById(R.id.product_original_price);
            if (originalPriceView != null) {
                // OR-ing in the strike-through flag keeps the view's other paint flags, so the
                // original price is always drawn crossed out.
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
            itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
            productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
            productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);

            logoView = (ImageView) itemInfoView.findViewById(R.id.product_logo);
            seriesLogoView = (ImageView) itemInfoView.findViewById(R.id.product_series_logo);

            initIndexer();

            // The style is applied to the name views found here; setOrientation later swaps in
            // other name views and does not apply it again.
            if (ConsultationModeUnit.hasLuxuryPage()) {
                applyOutlineStyle();
            }
        }
    }

    /**
     * A zero radius and a transparent colour remove any text shadow, and then a 2px black outline
     * is drawn around both name views; both views must have been found in the layout.
     */
    private void applyOutlineStyle() {
        final float STROKE_WIDTH = 2.0F;
        final float SHADOW_RADIUS = 0.0F;
        final float SHADOW_DX = 0.0F;
        final float SHADOW_DY = 0.0F;

        productNameView.setAlpha(1.0F);
        productNameView.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, Color.TRANSPARENT);
        productNameView.setOutlineWidth(STROKE_WIDTH);
        productNameView.setOutlineColor(Color.BLACK);

        itemNameView.setAlpha(1.0F);
        itemNameView.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, Color.TRANSPARENT);
        itemNameView.setOutlineWidth(STROKE_WIDTH);
        itemNameView.setOutlineColor(Color.BLACK);
    }

    /**
     * Only clears the tracker; a pending load is disposed only by reset or the next bindSku.
     */
    public void release() {
        stopIndexer();
    }

    private void initIndexer() {
        productLinkIndexer = Tracker.create();

        productLinkIndexer.flush();
    }

    private void stopIndexer() {
        if (null != productLinkIndexer) {
            productLinkIndexer.clear();
        }
    }

    /**
     * Builds the item's deep link and submits it; for feature type "lipstick", SKU "S1" and item
     * "I1" the URI is the prefix plus
     * "lipstick?SkuGuid=S1&SkuItemGuid=I1&SourceType=appindexing&SourceId=S1".
     */
    private void registerLink(@NonNull final String name, @NonNull final String featureType, @NonNull final String skuGuid, @NonNull final String skuItemGuid) {
        final Uri uri = Uri.parse(
                packageUriPrefix
                        + featureType
                        + "?SkuGuid=" + skuGuid
                        + "&SkuItemGuid=" + skuItemGuid
                        + "&SourceType=appindexing"
                        + "&SourceId=" + skuGuid);

        // Replaces indexingHandle, so the previous link must be cancelled first; bindSku does this
        // before starting a load.
        indexingHandle = productLinkIndexer.openSession(
                uri,
                name,
                "");

        if (null != productLinkIndexer) {
            productLinkIndexer.submit(indexingHandle);
        }
    }

    /**
     * Does nothing when no link is registered, so reset and bindSku can both call it in any order.
     */
    private void unregisterLink() {
        if ((null != productLinkIndexer)
                && (null != indexingHandle)) {
            productLinkIndexer.cancel(indexingHandle);
            indexingHandle = null;
        }
    }

    /**
     * Uses VISIBLE and INVISIBLE rather than GONE here and in the hide methods, so the panel keeps
     * its layout space while hidden.
     */
    private void showTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isTextInfoVisible() {
        return textInfoView != null && textInfoView.getVisibility() == View.VISIBLE;
    }

    public void hideTextInfo() {
        if (textInfoView != null) {
            textInfoView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isItemInfoVisible() {
        return itemInfoView != null && itemInfoView.getVisibility() == View.VISIBLE;
    }

    public void showItemInfo() {
        if (itemInfoView != null) {
            // The text block can be hidden on its own through hideTextInfo, so it is shown again
            // before the panel itself.
            showTextInfo();
            itemInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void hideItemInfo() {
        if (itemInfoView != null) {
            itemInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops the bound SKU: its link is cancelled and the item info hidden until the next bindSku.
     */
    public void reset() {
        // Disposing the load first keeps a late result from filling the views or registering a
        // link after the reset.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        unregisterLink();
        hideItemInfo();
    }

    /**
     * Fills the panel from a network product response instead of the local lookup; it sets no item
     * name, link or logo. An empty formattedOriginalPrice hides both prices, even if a selling
     * price is present. Prices are hidden with INVISIBLE here, while bindProduct uses GONE.
     */
    public void bindResponse(QueryProductBySkuResponse resp) {
        if (sellingPriceView != null && originalPriceView != null) {

            if (TextUtils.isEmpty(resp.formattedOriginalPrice)) {
                originalPriceView.setVisibility(View.INVISIBLE);
                sellingPriceView.setVisibility(View.INVISIBLE);
            } else {
                // The original price is shown only for a discounted product; otherwise only the
                // selling price is visible.
                if (resp.isDiscounted()) {
                    originalPriceView.setText(resp.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.INVISIBLE);
                }
                sellingPriceView.setText(resp.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(resp.brandName)) {
            brandNameView.setText(resp.brandName);
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        // The response has no item name, so any name left from an earlier bindProduct is removed.
        itemNameView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(resp.productName)) {
            // The measured view gets the same text but stays INVISIBLE, so it takes part in layout
            // at the text's size without being drawn.
            productNameMeasuredView.setText(resp.productName);
            productNameMeasuredView.setVisibility(View.INVISIBLE);

            productNameView.setText(resp.productName);
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }
    }

    /** The panel's selection changed: shows the item of the SKU. */
    public void update(@NonNull final String skuGuid, @NonNull final String skuItemGuid) {
        bindSku(skuGuid, skuItemGuid);
    }

    public void setSelection(@NonNull final String skuGuid, @NonNull final String skuItemGuid) {
        bindSku(skuGuid, skuItemGuid);
    }

    /** Shows the bound item's info again. */
    public void refresh() {
        showItemInfo();
    }

    /**
     * Order matters: the old link is cancelled and the old load disposed before the new load
     * starts, so only the latest selection can bind. The lookup runs on YmkDatabase.scheduler, and
     * results are observed on the main thread because bindProduct touches views.
     */
    public void bindSku(@NonNull final String skuGuid, @NonNull final String skuItemGuid) {
        unregisterLink();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }

        // load product asynchronously
        loadDisposable = Single.fromCallable((Callable<SkuItemLookup.ResolvedSku>) () -> loadProduct(skuItemGuid))
                .subscribeOn(YmkDatabase.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(RxConsumers.of((resolvedSku -> bindLoadedProduct(skuGuid, skuItemGuid, resolvedSku))));
    }

    @NonNull
    private SkuItemLookup.ResolvedSku loadProduct(@NonNull final String skuItemGuid) throws Exception {
        // load product synchronously
        return SkuItemLookup.resolve(beautyMode, skuItemGuid);
    }

    private void bindLoadedProduct(@NonNull final String skuGuid, @NonNull final String skuItemGuid, @NonNull final SkuItemLookup.ResolvedSku productInfo) throws Exception {
        bindProduct(skuGuid, skuItemGuid, productInfo);
    }

    /**
     * The prices come from VideoConsultationUtility's product for this item guid, not from
     * productInfo, and with no such product both prices are GONE. The brand, item and product
     * names come from productInfo, and each one is hidden with GONE when it is empty.
     */
    private void bindProduct(@NonNull final String skuGuid, @NonNull final String skuItemGuid, @NonNull final SkuItemLookup.ResolvedSku productInfo) {

        if (sellingPriceView != null && originalPriceView != null) {
            QueryProductBySkuResponse skuItemProduct = VideoConsultationUtility.getCurrentInstance().getSkuItemProduct(skuItemGuid);

            if (skuItemProduct != null) {
                if (skuItemProduct.isDiscounted()) {
                    originalPriceView.setText(skuItemProduct.formattedOriginalPrice);
                    originalPriceView.setVisibility(View.VISIBLE);
                } else {
                    originalPriceView.setVisibility(View.GONE);
                }

                sellingPriceView.setText(skuItemProduct.formattedSellingPrice);
                sellingPriceView.setVisibility(View.VISIBLE);
            } else {
                originalPriceView.setVisibility(View.GONE);
                sellingPriceView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(productInfo.getBrandName())) {
            brandNameView.setText(productInfo.getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(productInfo.getItemName())) {
            itemNameView.setText(productInfo.getItemName());
            itemNameView.setVisibility(View.VISIBLE);
        } else {
            itemNameView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(productInfo.getProductName())) {
            productNameMeasuredView.setText(productInfo.getProductName());
            productNameMeasuredView.setVisibility(View.INVISIBLE);

            productNameView.setText(productInfo.getProductName());
            productNameView.setVisibility(View.VISIBLE);
        } else {
            productNameMeasuredView.setVisibility(View.GONE);
            productNameView.setVisibility(View.GONE);
        }

        // A link is registered only when a brand exists; its name joins brand and product with a
        // space, so brand "B" and product "P" give "B P".
        if (!TextUtils.isEmpty(productInfo.getBrandName())) {
            registerLink(productInfo.getBrandName() + " " + productInfo.getProductName(), productInfo.getFeatureType()
                    , skuGuid, skuItemGuid);
        }

        // The logo is chosen last, from the item's metadata.
        bindSeriesLogo(productInfo.getMetadata());
    }

    /**
     * The consultation flag chooses both the series type and which stored path map is read: the
     * quick-launch map or the general preference map. A found series path shows the series logo
     * and hides the customer logo. In consultation mode the series image is still set but its view
     * stays INVISIBLE. Without a series path, the customer logo is looked up by customer id in the
     * saved customer logo map.
     */
    private void bindSeriesLogo(@NonNull SkuMetadata metadata) {
        CustomerLogoFetcher.SkuSeriesType seriesType = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled()
                ? CustomerLogoFetcher.SkuSeriesType.CONSULTATION
                : CustomerLogoFetcher.SkuSeriesType.GENERAL;

        String seriesId = QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled()
                ? QuickLaunchPreferenceHelper.QuickLaunchState.getSkuSeriesLocalPathMap()
                : PreferenceHelper.getSkuSeriesLocalPathMap();
        String seriesLogoUri = CustomerLogoFetcher.getSkuSeriesImagePath(seriesType, metadata.getSourceCustomerId(), seriesId);

        if (seriesLogoView != null && !TextUtils.isEmpty(seriesLogoUri)) {
            seriesLogoView.setImageURI(Uri.parse(seriesLogoUri));
            seriesLogoView.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchState.isConsultationEnabled() ? View.INVISIBLE : View.VISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        } else if (logoView != null) {
            String uri = CustomerLogoFetcher.getImagePath(CustomerLogoFetcher.Type.GENERAL, metadata.getCustomerId(), PreferenceHelper.getCustomerLogoLocalPathMap());
            logoView.setImageURI(Uri.parse(uri));
            logoView.setVisibility(View.VISIBLE);
            seriesLogoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs only while no customer logo map is saved, since a non-empty stored map returns at once.
     * Customers are parsed from the cached customer status JSON and their general logos are
     * downloaded. On success the encoded id-to-path map is saved for bindSeriesLogo to read. A
     * failure saves nothing, so the next call tries the download again.
     */
    public static void downloadCustomerLogos() {
        // Skip when customer logo paths are already saved

        if (!TextUtils.isEmpty(PreferenceHelper.getCustomerLogoLocalPathMap())) {
            return;
        }

        // With no cached JSON there are no customers to fetch, so the call only logs and returns.
        JSONObject cached = ModifiedDateCacheUtils.CUSTOMER_STATUS.getCachedJson();

        if (null == cached) {
            Log.e(TAG, "downloadCustomerLogos json object null");
            return;
        }

        Collection<SkuInfo2> customers = CustomerListResponse.parseCustomers(cached);

        if (customers.isEmpty()) {
            return;
        }

        FutureUtils.attach(CustomerLogoFetcher.downloadCustomerLogos(CustomerLogoFetcher.Type.GENERAL, customers, ConsultationModeUnit.DownloadFailureListener.DEFAULT), new FutureCallback<CustomerLogoFetcher.IdLocalPathMap>() {
            @Override
            public void onSuccess(@Nullable CustomerLogoFetcher.IdLocalPathMap localPathMap) {
                onLogoMapLoaded(localPathMap);
            }

            public void onLogoMapLoaded(@NonNull CustomerLogoFetcher.IdLocalPathMap localPathMap) {
                PreferenceHelper.setCustomerLogoLocalPathMap(CustomerLogoFetcher.encodeIdLocalPathMap(localPathMap));
            }

            @Override
            public void onFailure(@NonNull Throwable t) {

            }
        });
    }

    /**
     * For each customer info response, series logo files whose image has changed are deleted and
     * the new logos are downloaded, and the new paths are merged into the saved map. The work is
     * subscribed on the io scheduler, and Completable.fromFuture waits on each download future
     * there.
     */
    public static Completable downloadSeriesLogos(@NonNull Iterable<SkuMetadata> skuMetadataCollection) {
        return CustomerLogoFetcher.fetchLogoResponses(skuMetadataCollection)
                .flatMapCompletable(new Function<CustomerInfoResponse, CompletableSource>() {
                    @Override
                    public CompletableSource apply(@NonNull CustomerInfoResponse response) throws Exception {
                        return createSeriesLogoCompletable(response);
                    }

                    public CompletableSource createSeriesLogoCompletable(CustomerInfoResponse response) {
                        // Null or empty responses complete normally, so one bad response does not
                        // end the flatMap for the others.
                        if (null == response) {
                            Log.e(TAG, "downloadSkuSeriesLogos response null");
                            return Completable.complete();
                        }

                        Collection<SkuLabel> customers = response.getCustomerInfos();

                        if (customers.isEmpty()) {
                            Log.e(TAG, "downloadSkuSeriesLogos customer is empty");
                            return Completable.complete();
                        }

                        // Stale files are removed before the download, and their entries in the
                        // path map are then replaced by the merge.
                        deleteStaleSeriesLogos(customers);

                        return Completable.fromFuture(FutureUtils.attach(CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.GENERAL, customers), new FutureCallback<CustomerLogoFetcher.SkuSeriesIdLocalPathMap>() {
                            @Override
                            public void onSuccess(@Nullable CustomerLogoFetcher.SkuSeriesIdLocalPathMap localPathMap) {
                                onSeriesLogosLoaded(localPathMap);
                            }

                            public void onSeriesLogosLoaded(@NonNull CustomerLogoFetcher.SkuSeriesIdLocalPathMap localPathMap) {
                                Log.d(TAG, "downloadSeriesLogos success");

                                // Merging rather than replacing keeps series missing from this
                                // response; saved {A:a1, B:b1} with new {B:b2} becomes {A:a1,
                                // B:b2}.
                                if (!CollectionUtils.isEmpty(localPathMap)) {
                                    CustomerLogoFetcher.SkuSeriesIdLocalPathMap savedLocalPathMap = CustomerLogoFetcher.decodeSkuSeriesLocalPathMap(PreferenceHelper.getSkuSeriesLocalPathMap());
                                    savedLocalPathMap.putAll(localPathMap);
                                    PreferenceHelper.setSkuSeriesLocalPathMap(CustomerLogoFetcher.encodeSkuSeriesLocalPathMap(savedLocalPathMap));
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Throwable t) {
                                Log.d(TAG, "downloadSeriesLogos failed", t);
                            }
                        }));
                    }

                    // The saved image URL map is keyed by customer title. When the stored value
                    // differs from the customer's current code, the file at that title's saved
                    // local path is deleted. An empty saved map means no logos were recorded, so
                    // nothing is deleted.
                    private void deleteStaleSeriesLogos(@NonNull Iterable<SkuLabel> customers) {
                        CustomerLogoFetcher.SkuSeriesIdImageUrlMap savedIdImageUrlMap = CustomerLogoFetcher.decodeSkuSeriesImageUrlMap(PreferenceHelper.getSkuSeriesImageUrlMap());

                        if (savedIdImageUrlMap.isEmpty()) {
                            return;
                        }

                        CustomerLogoFetcher.SkuSeriesIdLocalPathMap savedIdlocalPathMap = CustomerLogoFetcher.decodeSkuSeriesLocalPathMap(PreferenceHelper.getSkuSeriesLocalPathMap());

                        for (SkuLabel customer : customers) {
                            String itemId = savedIdImageUrlMap.get(customer.getTitle());

                            // A null value means this title was never saved, so there is no old
                            // file to remove.
                            if (itemId != null && !itemId.equals(customer.getCode())) {

                                String itemPath = savedIdlocalPathMap.get(customer.getTitle());

                                if (!TextUtils.isEmpty(itemPath)) {

                                    File file = new File(itemPath);

                                    if (file.exists()) {
                                        file.delete();
                                    }

                                }
                            }
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * 1 selects the landscape-90 views, 3 the landscape-270 views, and 2 or any other value the
     * portrait views; exactly one of the three text containers is made visible. Only the name
     * views are swapped, so textInfoView and the price and logo views stay as the constructor
     * found them. Any Throwable, such as a missing id or a failed cast, is logged, and fields
     * assigned before it keep their new values.
     */
    public void setOrientation(int orientation) {
        if (itemInfoView != null) {
            try {
                switch (orientation) {
                    case 1:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_90);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_90);
                        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_90);
                        this.productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_90);
                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.VISIBLE);
                        break;
                    // Case 3 still matches 3 even though it follows default, because a switch
                    // jumps by label and not by order.
                    case 2:
                    default:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name);
                        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name);
                        this.productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view);
                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.VISIBLE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                        break;
                    case 3:
                        brandNameView = (TextView) itemInfoView.findViewById(R.id.product_brand_name_landscape_270);
                        itemNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_item_name_landscape_270);
                        productNameView = (OutlineTextView) itemInfoView.findViewById(R.id.product_name_landscape_270);
                        this.productNameMeasuredView = (TextView) itemInfoView.findViewById(R.id.product_name_measured_view_landscape_270);
                        itemInfoView.findViewById(R.id.product_text_info).setVisibility(View.GONE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_270).setVisibility(View.VISIBLE);
                        itemInfoView.findViewById(R.id.product_text_info_landscape_90).setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                Log.d(TAG, "", e);
            }

        }
    }
}
