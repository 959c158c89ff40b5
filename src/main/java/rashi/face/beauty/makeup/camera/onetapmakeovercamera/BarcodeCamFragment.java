/*
 * Runs a barcode scanner in a fragment and turns a scanned code into a product shown in exclusive
 * mode. When the scanner reports a code, a lookup chain stops the camera, shows a searching view
 * and asks the server about that one barcode. On an exact match it enters exclusive mode, sends a
 * success scan event and finishes the activity. A failed request, a missing match, or a product
 * type that maps to no beauty mode or event feature opens a dialog, and that dialog's OK or
 * dismissal starts the scanner again. The lookup's disposable in currentSubscription marks a
 * lookup as in flight: onResume then leaves the scanner stopped, and back cancels the lookup
 * instead of leaving.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityLifecycleHost;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKBarcodeScanEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.sku.SkuMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.ExclusiveModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.ExceptionHandlerActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;
import rashi.face.beauty.makeup.camera.onetapmakeovercamera.scanner.barcode.decoder.BarcodeDecoder;

import w.LoadingCircleView;
import ui.dialogs.AlertDialog;

public class BarcodeCamFragment extends Fragment {

    private static final String TAG = "BarcodeCamFragment";

    /**
     * Set in onCreateView; initViews looks up every other view inside it.
     */
    private View rootView;

    /**
     * Stays null when the activity does not implement ActivityLifecycleHost; the lookup and
     * exclusive-mode disposables are handed to it.
     */
    private ActivityLifecycleHost host;
    /**
     * Both dialogs are kept so that onResume can close any one still showing.
     */
    private AlertDialog productNotFoundDialog;
    private AlertDialog networkErrorDialog;

    /**
     * Disposable of the latest lookup chain; isScanInProgress treats it as in flight while it is
     * non-null and not disposed.
     */
    private Disposable currentSubscription;
    /**
     * At most one guard is held; it wraps stopScanner from onActivityCreated and is disarmed in
     * onDestroy.
     */
    private ExceptionHandlerActivity.UncaughtExceptionGuard pendingTask;

    /**
     * Disarms any earlier guard before wrapping the new task, so only the newest one stays armed.
     */
    private void setPendingTask(Runnable task) {
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.UncaughtExceptionGuard(task);
    }

    /**
     * Does nothing before a task is set; the field is not cleared, so later calls disarm the same
     * guard again.
     */
    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.disarm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_barcode_cam, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof ActivityLifecycleHost) {
            host = (ActivityLifecycleHost) getActivity();
        }
        // initViews must run before the scanner starts in onResume, since startScanning and the
        // listener use the views it assigns.
        initViews();
        setPendingTask(this::stopScanner);
    }

    private void stopScanner() {
        // scannerView is null until initViews runs.
        if (scannerView != null) {
            scannerView.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dialog left open before the pause is closed before scanning resumes.
        dismissDialogs();
        // While a lookup is in flight the scanner stays stopped, so no second code is read; the
        // lookup's dialogs or exitScanning start it again.
        if (!isScanInProgress()) {
            startScanning();
        }
    }

    @Override
    public void onPause() {

        // The camera is stopped on every pause and is started again only through onResume.
        if (scannerView != null) {
            scannerView.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field still points at the old scanner view after the view is destroyed, so the stop
        // runs on it here.
        if (scannerView != null) {
            scannerView.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Disarms the guard made in onActivityCreated.
        cancelPendingTask();
        super.onDestroy();
    }

    /**
     * These view fields are null until initViews runs in onActivityCreated.
     */
    private ScannerViewCamera scannerView;
    private View backButton;

    private View hintView;

    private View searchingView;

    private LoadingCircleView loadingCircle;

    /**
     * Needs onCreateView to have run, since every lookup goes through rootView; the loading circle
     * is found inside the searching view, and the scanner's HUD is hidden.
     */
    private void initViews() {
        scannerView = rootView.findViewById(R.id.barcode_cam_camera_view);
        scannerView.setHudVisible(false);
        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(this::onBackClicked);

        hintView = rootView.findViewById(R.id.barcodeHint);
        searchingView = rootView.findViewById(R.id.barcodeSearching);
        loadingCircle = searchingView.findViewById(R.id.barcodeLoadingCircle);
    }

    /**
     * Back acts like exitScanning: it cancels an in-flight lookup, or else leaves for the
     * launcher.
     */
    private void onBackClicked(View v) {
        exitScanning();
    }

    /**
     * Restarts the camera after a dialog closes. Unlike startScanning, it skips the activity check
     * and keeps the listener and decoder set earlier, so startScanning must have run once. A start
     * failure goes to onScannerError, which retries one second later through startScanning.
     */
    private void restartScanner() {

        showHint();

        try {
            scannerView.start();
        } catch (Throwable throwable) {
            Log.e(TAG, "showHintAndStartScanner start scanner error", throwable);
            scannerListener.onScannerError(throwable);
        }
    }

    /**
     * Shows the hint first. Only when HangupFilters passes and the scanner view exists does it set
     * the listener, build a decoder for the intent's formats at scale 1.0 and start the camera.
     * With no "format" extra the decoder gets an empty format list.
     */
    private void startScanning() {

        showHint();

        if (HangupFilters.forActivity(getActivity()).pass()) {
            if (scannerView != null) {
                scannerView.setScannerViewEventListener(scannerListener);
                scannerView.setDecoder(new BarcodeDecoder.BarcodeDecoderBuilder()
                        .setFormats(BarcodeDecoder.parseFormats(getBarcodeFormats())).setScale(1.0).build());
                try {
                    scannerView.start();
                } catch (Throwable throwable) {
                    Log.e(TAG, "scannerViewCamera start scanner error", throwable);
                    scannerListener.onScannerError(throwable);
                }
            }
        }
    }

    /**
     * Created with the fragment; besides the scanner callbacks it holds the whole barcode lookup
     * chain, and its code reads and writes the fragment's fields.
     */
    private final ScannerViewCamera.ScannerEventListener scannerListener = new ScannerViewCamera.ScannerEventListener() {

        @Override
        public void onScannerStarted(ScannerViewCamera scannerView) {
            Log.d(TAG, "onScannerStarted");
        }

        @Override
        public void onScannerStopped(ScannerViewCamera scannerView) {
            Log.d(TAG, "onScannerStopped");
        }

        // Each failure stops the camera and schedules one retry, so a camera that keeps failing to
        // start is retried once a second for as long as startScanning reaches start.
        @Override
        public void onScannerError(Throwable e) {
            Log.e(TAG, "onScannerError", e);
            if (scannerView != null) {
                scannerView.stop();
            }
            // Try to start the scanner again after a short delay
            PfCommon.postToMainThreadDelayed(this::restartScanning, 1000);
        }

        // Goes through startScanning, so the listener and decoder are set again and the activity
        // check is applied.
        private void restartScanning() {
            startScanning();
        }

        // Overwrites currentSubscription, which isScanInProgress then reports as in flight until
        // the chain ends; the chain's first step stops the scanner.
        @Override
        public void onCodeScanned(String data) {

            Log.d(TAG, "onCodeScanned data: " + data);

            currentSubscription = fetchSkuInfo(data)
                    .subscribe(this::onSkuInfoComplete, this::onSkuInfoError)
            ;
            host.addDisposable(currentSubscription);
        }

        // The terminal callbacks only log; all visible results happen in the chain's doOnSuccess
        // and doOnError steps.
        private void onSkuInfoComplete() throws Exception {
            Log.d(TAG, "getSkuInfo complete");
        }

        private void onSkuInfoError(Throwable t) throws Exception {
            Log.e(TAG, "getSkuInfo error", t);
        }

        // Looks up the scanned barcode and opens the matching product in exclusive mode
        private Completable fetchSkuInfo(String barcode) {

            // resetToSearching runs first on the subscribing thread, and Single.defer builds the
            // request only after it. The whole wait is limited to three minutes, and results move
            // to the main thread before the handlers touch views. A timeout ends in a
            // TimeoutException, which doOnError handles like any failed request, with the network
            // dialog. ignoreElement drops the response afterwards, so the response is used only
            // inside doOnSuccess.
            return Completable.fromRunnable(this::resetToSearching)
                    .andThen(Single.defer(() -> buildSkuRequest(barcode)))
                    .timeout(3, TimeUnit.MINUTES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(this::onBarcodeFetchError)
                    .doOnSuccess(new Consumer() {
                        // The raw Consumer receives the response emitted by buildSkuRequest, so
                        // the cast holds.
                        @Override
                        public void accept(Object o) throws Exception {
                            handleBarcodeResponse((BarcodesResponse) o);
                        }

                        // Only a returned entry whose barcode equals the scanned string counts:
                        // for a scan of "123", a reply listing only "0123" gives a FAILED event
                        // and the not-found dialog.
                        void handleBarcodeResponse(BarcodesResponse barcodesResponse) throws Exception {
                            List<BarcodesResponse.Barcode> barcodes = barcodesResponse.getBarcodes();

                            Log.d(TAG, "getSkuFromBarcode success barcodes: " + barcodes);

                            if (containsBarcode(barcodes)) {
                                enterMatchingBarcode(barcodes);
                            } else {
                                new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode).send();
                                showProductNotFound();
                            }
                        }

                        // A null or empty list gives false; the comparison is exact and
                        // case-sensitive.
                        private boolean containsBarcode(final Collection<BarcodesResponse.Barcode> barcodes) {

                            if (CollectionUtils.isEmpty(barcodes)) {
                                return false;
                            }

                            for (BarcodesResponse.Barcode candidate : barcodes) {
                                if (barcode.equals(candidate.barcode)) {
                                    return true;
                                }
                            }

                            return false;
                        }

                        // Enters exclusive mode for the first matching entry that passes the
                        // activity check and stops there; if no matching entry passes, nothing is
                        // entered and no dialog opens.
                        private void enterMatchingBarcode(final Iterable<BarcodesResponse.Barcode> barcodes) {

                            for (BarcodesResponse.Barcode item : barcodes) {

                                if (barcode.equals(item.barcode) && HangupFilters.forActivity(getActivity()).pass()) {

                                    Disposable enter = ExclusiveModeUnit.enterFromBarcode(getActivity(), item)
                                            .subscribe(() -> onExclusiveModeStarted(item, barcode), e -> onExclusiveModeError(barcode, e));
                                    host.addDisposable(enter);
                                    break;
                                }
                            }
                        }

                        // Maps the SKU's type to a beauty mode, then maps that mode and the
                        // subtype to an event feature; an UNDEFINED result at either step counts
                        // as a failed scan. On success it sends an event carrying the intent's
                        // campaign, customer and store ids, then finishes the activity.
                        private void onExclusiveModeStarted(BarcodesResponse.Barcode item, String scannedBarcode) throws Exception {
                            Log.d(TAG, "startExclusiveMode success");

                            // If the activity is gone, no event is sent and nothing is finished.
                            if (!HangupFilters.isActivityAlive(getActivity())) {
                                return;
                            }

                            SkuMetadata metaData = SkuManager2.getInstance().getSkuMetadata(item.skuGUID, true);

                            Log.d(
                                    TAG,
                                    "startExclusiveMode(): skuMetadata.getType() = " +
                                            metaData.getType() +
                                            ", skuMetadata.getSubtype() = " +
                                            metaData.getSubType());
                            BeautyMode beautyMode = BeautyMode.valueOfSkuType(metaData.getType());
                            if (beautyMode == BeautyMode.UNDEFINED) {
                                Log.e(
                                        TAG,
                                        "startExclusiveMode(): skuMetadata.getType() = " +
                                                metaData.getType() +
                                                " Cannot convert beauty mode!!");
                                new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, scannedBarcode).send();
                                showProductNotFound();
                                return;
                            } else {
                                ItemSubType itemSubType =
                                        ItemSubType.findByQueryKey(beautyMode, metaData.getSubType());
                                // The feature's name is used below as the key for the item GUID in
                                // the success event.
                                YMKFeatures.EventFeature eventFeature = YMKFeatures.getEventFeature(beautyMode, itemSubType);

                                if (eventFeature == YMKFeatures.EventFeature.UNDEFINED) {
                                    Log.e(
                                            TAG,
                                            "startExclusiveMode(): beautyMode = " +
                                                    beautyMode +
                                                    ", itemSubType = " +
                                                    itemSubType +
                                                    " Cannot convert!!");
                                    new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, scannedBarcode).send();
                                    showProductNotFound();
                                    return;
                                } else {
                                    // getStringExtra gives null for a missing extra, so absent ids
                                    // reach the builder as null.
                                    new YMKBarcodeScanEvent.Builder(YMKBarcodeScanEvent.Operation.SUCCESS, scannedBarcode)
                                            .setCampaignId(
                                                    Objects.requireNonNull(getActivity())
                                                            .getIntent()
                                                            .getStringExtra("CampaignID"))
                                            .setCustomerId(
                                                    Objects.requireNonNull(getActivity())
                                                            .getIntent()
                                                            .getStringExtra("CustomerID"))
                                            .setItemGuid(eventFeature.getFeatureName(), item.skuItemGUID)
                                            .setStoreId(
                                                    Objects.requireNonNull(getActivity())
                                                            .getIntent()
                                                            .getStringExtra("StoreID"))
                                            .send();
                                }
                            }

                            // Reached only by the success branch past the liveness check. Both
                            // failure branches return after opening the not-found dialog.
                            getActivity().finish();
                        }

                        // An exclusive-mode failure is reported just like a missing match.
                        private void onExclusiveModeError(String barcode, Throwable t) throws Exception {
                            Log.e(TAG, "startExclusiveMode error", t);
                            new YMKBarcodeScanEvent(YMKBarcodeScanEvent.Operation.FAILED, barcode).send();
                            showProductNotFound();
                        }

                        // Shown only while the activity is alive; otherwise no dialog opens and
                        // nothing restarts the scanner. Each call replaces the stored dialog.
                        private void showProductNotFound() {

                            if (HangupFilters.isActivityAlive(getActivity())) {
                                productNotFoundDialog =
                                    new AlertDialog.StyledBuilder(getActivity())
                                            .setMessageRes(R.string.barcode_product_not_found)
                                            .setTitleRes(R.string.barcode_please_try_again)
                                            .setPositiveButton(
                                                    R.string.dialog_Ok,
                                                    (dialog, which) -> onNotFoundOk(dialog, which))
                                            .create();
                                productNotFoundDialog.setOnDismissListener(dialog -> onNotFoundDismiss(dialog));
                                productNotFoundDialog.show();
                            }
                        }

                        // OK and dismissal both restart the scanner, so the user returns to
                        // scanning either way.
                        private void onNotFoundOk(DialogInterface dialog, int which) {
                            restartScanner();
                        }

                        private void onNotFoundDismiss(DialogInterface dialog) {
                            restartScanner();
                        }

                    })
                    .ignoreElement()
            ;
        }

        // Stopping the camera first keeps further codes from arriving while the request runs.
        private void resetToSearching() {
            scannerView.stop();
            showSearching();
        }

        // Sends a one-barcode list with the intent's CustomerID. Because this runs inside
        // Single.defer, an exception here, such as requireNonNull on a detached fragment, becomes
        // an error of the chain and reaches onBarcodeFetchError.
        private SingleSource<BarcodesResponse> buildSkuRequest(String barcode) throws Exception {
            return RequestBuilderHelper.fetchPreviewPages(
                                ImmutableList.of(barcode),
                                Objects.requireNonNull(getActivity())
                                        .getIntent()
                                        .getStringExtra("CustomerID"))
                        .buildRx(
                                NetworkTaskManagerProvider.getInstance(),
                                Schedulers.io());
        }

        // Every chain error lands here, whether timeout, server or network. The title says the
        // network is not available when YMKNetworkAPI reports none, and that it is unstable
        // otherwise.
        private void onBarcodeFetchError(Throwable t) throws Exception {

            Log.e(TAG, "getSkuFromBarcode error", t);

            if (HangupFilters.isActivityAlive(getActivity())) {
                networkErrorDialog =
                    new AlertDialog.StyledBuilder(getActivity())
                        .useNoTitleStyle()
                        .setTitleRes(
                                !YMKNetworkAPI.isNetworkAvailable()
                                        ? R.string.network_not_available
                                        : R.string.network_unstable)
                        .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onErrorDialogOk(dialog, which))
                        .create();

                networkErrorDialog.setOnDismissListener(dialog -> onErrorDialogDismiss(dialog));
                networkErrorDialog.show();
            }
        }

        private void onErrorDialogOk(DialogInterface dialog, int which) {
            restartScanner();
        }

        private void onErrorDialogDismiss(DialogInterface dialog) {
            restartScanner();
        }
    };

    /**
     * Swaps the hint for the searching view and starts its loading circle.
     */
    private void showSearching() {
        hintView.setVisibility(View.GONE);
        searchingView.setVisibility(View.VISIBLE);
        loadingCircle.startLoading();
    }

    private void showHint() {
        hintView.setVisibility(View.VISIBLE);
        searchingView.setVisibility(View.GONE);
    }

    /**
     * Splits the "format" extra on runs of commas and trims each part: " a , b,,c" gives a, b and
     * c, while a leading comma yields an empty first entry. Returns an empty list when the
     * activity is gone or the extra is missing or empty.
     */
    private Iterable<String> getBarcodeFormats() {

        Iterable<String> barcodeFormats = new ArrayList<>();

        if (HangupFilters.isActivityAlive(getActivity())) {
            String formats = getActivity().getIntent().getStringExtra("format");
            if (!TextUtils.isEmpty(formats)) {
                barcodeFormats = Splitter.onPattern("[,]+").trimResults().split(formats);
            }
        }

        return barcodeFormats;
    }

    private void dismissDialogs() {

        if (productNotFoundDialog != null && productNotFoundDialog.isShowing()) {
            productNotFoundDialog.dismiss();
        }

        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            networkErrorDialog.dismiss();
        }
    }

    private boolean isScanInProgress() {

        return currentSubscription != null && !currentSubscription.isDisposed();
    }

    /**
     * An in-flight lookup is disposed, so its remaining steps and dialogs do not run, and scanning
     * restarts. Otherwise, if the activity is still alive, exclusive mode is reset, the launcher
     * opens and this activity finishes.
     */
    public void exitScanning() {
        if (isScanInProgress()) {
            currentSubscription.dispose();
            startScanning();
        } else {
            if (HangupFilters.isActivityAlive(getActivity())) {

                ExclusiveModeUnit.reset();

                Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }
    }
}
