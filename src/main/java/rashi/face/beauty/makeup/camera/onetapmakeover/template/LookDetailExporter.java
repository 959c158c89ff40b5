/*
 * Builds the share package for a look: the main image, optional product and details images, a
 * template and the purchase state, all gathered in one ExportResult. exportLookDetails chains
 * these async steps in order: purchase status, loading the bitmap, ExportAsyncFunction writing the
 * images, then template creation on the AsyncTask pool. Each step writes into the same
 * ExportResult, and the final future returns it. The other static helpers name the output files in
 * the share folder. They also render sections of a DetailAdapter by inflating a layout, adding
 * bound rows and drawing it to a bitmap scaled to 1080 pixels wide.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.ChainableFuture;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Lists2;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.ViewChain;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.editview.savemylook.DetailAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.ContestUnit;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.SampleImageHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPInfo;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap.IAPUtils;

public class LookDetailExporter {

    /**
     * makeupState is used only for the premium purchase lookup. A USERMADE lookType turns on
     * sample image export and the EDIT support mode in the template.
     */
    public static ListenableFuture<ExportResult> exportLookDetails(
            final String lookId,
            final PanelDataCenter.LookType lookType,
            final Activity activity,
            MakeupState makeupState) {
        final ExportResult result = new ExportResult();
        final String defaultSampleName = SampleImageHelper.getDefaultSampleName();

        ListenableFuture<IAPUtils.PurchaseStatus> purchaseFuture;
        // Non-premium users skip the lookup and get IAPUtils.defaultStatus at once.
        if (IAPInfo.getInstance().isPremium()) {
            purchaseFuture = IAPUtils.getPurchaseStatus(makeupState);
        } else {
            purchaseFuture = Futures.immediateFuture(IAPUtils.defaultStatus);
        }

        return ChainableFuture.wrap(purchaseFuture)
                .transformOn((Function<IAPUtils.PurchaseStatus, IAPUtils.PurchaseStatus>) purchaseStatus -> {
                    result.purchased = Objects.requireNonNull(purchaseStatus).purchased;
                    result.purchaseToken = purchaseStatus.collectionGuid;
                    return purchaseStatus;
                }, CallingThread.ANY)
                .transformAsync((AsyncFunction<IAPUtils.PurchaseStatus, Bitmap>) purchaseStatus ->
                        Stylist.getInstance().loadBitmap(HangupFilters.forActivity(activity), false))
                .transformAsync(
                        new ExportAsyncFunction(activity, result, lookId, lookType, defaultSampleName))
                .transformAsync(new AsyncFunction<String, ExportResult>() {
                    @Override
                    public ListenableFuture<ExportResult> apply(final String imageUrl) throws Exception {
                        // Default contest looks get no template; their incoming imageUrl is null.
                        if (ContestUnit.isDefaultLook(lookId)) {
                            return Futures.immediateFuture(result);
                        } else {
                            // The ListenableFutureTask is both the job run on
                            // AsyncTask.THREAD_POOL_EXECUTOR and the future returned, so the chain
                            // completes when the template is built.
                            ListenableFutureTask<ExportResult> future = ListenableFutureTask.create(
                                    new Callable<ExportResult>() {
                                        @Override
                                        public ExportResult call() throws Exception {
                                            // imageUrl is the thumbnail path from
                                            // ExportAsyncFunction. For non-user-made looks it is
                                            // null and the support mode is null too.
                                            result.template = TemplateUtils.createTemplate(
                                                    KernelAccess.getEditData(),
                                                    (lookType == PanelDataCenter.LookType.USERMADE)
                                                            ? PanelDataCenter.SupportMode.EDIT : null,
                                                    imageUrl);
                                            return result;
                                        }
                                    });
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
                            return future;
                        }
                    }
                });
    }

    /**
     * A mutable holder filled in step by step by the chain; each field keeps its default, null or
     * false, until its step runs.
     */
    public static class ExportResult {
        public String lookDetailsPath;
        public String productDetailsPath;
        public String imageUrl;
        public String template;
        public boolean purchased;
        public String purchaseToken;

        /**
         * A null or empty purchaseToken makes this false even when purchased is true.
         */
        public boolean isComplete() {
            return purchased && !TextUtils.isEmpty(purchaseToken);
        }
    }

    /**
     * Each name is lookId plus a fixed suffix in the share folder, so exporting the same look
     * again reuses the same path.
     */
    static String productDetailsPath(String lookId) {
        return new File(TemplateHelper.getShareDir(), lookId + "_product_details.jpg").getPath();
    }

    static String lookDetailsPath(String lookId) {
        return new File(TemplateHelper.getShareDir(), lookId + "_look_details.jpg").getPath();
    }

    /**
     * Each render call inflates a fresh layout, so no rows carry over between the products image
     * and the details image.
     */
    public static Bitmap renderProductsBitmap(Activity activity, DetailAdapter adapter) {
        ViewGroup details = inflateDetailsLayout(activity);
        addProductViews(adapter, details);
        return snapshotView(activity, details);
    }

    static Bitmap renderDetailsBitmap(Activity activity, DetailAdapter adapter) {
        ViewGroup details = inflateDetailsLayout(activity);
        addDetailViews(adapter, details);
        return snapshotView(activity, details);
    }

    /**
     * The layout is inflated with no parent, so its own root size is not applied; snapshotView
     * sets the size by measuring.
     */
    private static ViewGroup inflateDetailsLayout(Activity activity) {
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null,
                false);
    }

    private static Bitmap snapshotView(Activity activity, View view) {
        // Lay the view out at the display width
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The width is fixed at the display width and the height is UNSPECIFIED, so the view grows
        // to fit all added rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmaps.create(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Scale to a width of 1080 pixels
        float scale = 1080f / view.getWidth();
        width = (int) (view.getWidth() * scale);
        int height = (int) (view.getHeight() * scale);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static String imagePath(String lookId) {
        return new File(TemplateHelper.getShareDir(), lookId + ".jpg").getPath();
    }

    /**
     * Disabling the row and hiding the purchase and more-info views keeps them out of the exported
     * picture.
     */
    private static void disablePurchaseControls(DetailAdapter.ViewHolder view) {
        view.itemView.setEnabled(false);

        ViewChain.withView(view.itemView, R.id.details_purchase, R.id.details_more_info)
                .setVisibility(View.GONE);
    }

    private static void addSectionViews(
            DetailAdapter adapter, ViewGroup container, Collection<DetailAdapter.ViewType> insertTypes) {
        // Rows keep the adapter's own order, not the order of insertTypes; items whose type is not
        // listed are skipped.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DetailAdapter.Item item = adapter.getItem(i);
            if (insertTypes.contains(item.viewType)) {
                // The holder is created with the container as parent and bound at position i, the
                // same way a RecyclerView would bind it.
                DetailAdapter.ViewHolder vh =
                        adapter.createHolder(container, adapter.getItemViewType(i));
                adapter.onBindViewHolder(vh, i);

                // The exported image shows no purchase controls
                disablePurchaseControls(vh);
                container.addView(vh.itemView);
            }
        }
    }

    private static void addProductViews(DetailAdapter adapter, ViewGroup container) {
        addSectionViews(
                adapter,
                container,
                Arrays.asList(
                        DetailAdapter.ViewType.SECTION_PRODUCT,
                        DetailAdapter.ViewType.PRODUCT,
                        DetailAdapter.ViewType.PRODUCTS));
    }

    /**
     * The details section is its header type plus every type in DetailAdapter.DISPLAY_ORDER.
     */
    private static void addDetailViews(DetailAdapter adapter, ViewGroup container) {
        addSectionViews(
                adapter,
                container,
                Lists2.concat(
                        Collections.singletonList(DetailAdapter.ViewType.SECTION_DETAIL),
                        DetailAdapter.DISPLAY_ORDER));
    }

    /**
     * Puts both sections into one container, with the products section first.
     */
    public static void addAllViews(DetailAdapter adapter, ViewGroup container) {
        addProductViews(adapter, container);
        addDetailViews(adapter, container);
    }
}
