/*
 * Shows a photo next to a QR code for it. The QR code comes from the intent's KEY_QR_CODE_URI when
 * present. Otherwise it is generated from the KEY_IMAGE_URI photo in two asynchronous steps,
 * create then convert, and the converted URI is cached per image URI. A loading view shows while
 * work is pending. A failure, after a one-second delay, swaps the content for an error layout that
 * retries on tap. Views are looked up and loading restarts on every onResume.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKPhoto_QrcodeEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

import w.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {
    /**
     * Static, so entries outlive any one activity and are shared by all instances; it maps image
     * URIs to converted QR URIs and is emptied only by clearCache.
     */
    private final static Map<Uri, Uri> convertedUriCache = new HashMap<>();
    private LoadingCircleView loadingView;
    private View errorLayout;
    private View contentLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatusManager.getInstance().setImagePath("photoQRCode");
        Globals.getInstance().setPausedPage(null);
        // Runs on every resume, so coming back reloads the photo and calls loadQrCode again; a
        // cached image URI then shows at once.
        initViews();
    }

    private void initViews() {
        errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        loadingView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);
        View backBtn = findViewById(R.id.photoQRCodeBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this activity is the task's root, finishing alone would leave no screen, so
                // the launcher is started before finishing.
                if(PhotoQRCodeActivity.this.isTaskRoot()) {
                    Intent intent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    PhotoQRCodeActivity.this.startActivity(intent);
                }
                PhotoQRCodeActivity.this.finish();
            }
        });
        Uri uri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
        showPhotoImage(uri);
        loadQrCode();
    }

    private void loadQrCode() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        Uri qrCodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        // Order of preference: an explicit QR URI, then the cache, then generation. A null image
        // URI is never put in the cache, so it falls through to loadQrCodeFromImage and shows the
        // error.
        if (qrCodeUri == null) {
            final Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            if (convertedUriCache.containsKey(imageUri)) {
                showQrImage(convertedUriCache.get(imageUri));
            } else {
                loadQrCodeFromImage(imageUri);
            }
        } else {
            showQrImage(qrCodeUri);
        }
    }

    private void showQrImage(Uri qrCodeUri) {
        ImageView qrCodeView = (ImageView) findViewById(R.id.photoQRCodeContentImage);
        qrCodeView.setImageURI(qrCodeUri);
        // Hides the spinner only on success; the error path leaves it as it is.
        loadingView.setVisibility(View.GONE);
        reportShowEvent();
    }

    private void reportShowEvent() {
        // fromIntent may give null, and then nothing is logged.
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        if (source != null) {
            new YMKPhoto_QrcodeEvent.QrcodeEventBuilder(YMKPhoto_QrcodeEvent.Operation.SHOW, source).log();
        }
    }

    private void loadQrCodeFromImage(final Uri imageUri) {
        if (imageUri != null) {
            // The generator receives the URI's path string, not the URI itself.
            FutureUtils.attach(ConsultationModeUnit.createQrCode(imageUri.getPath()), new DefaultFutureCallback<Uri>() {
                @Override
                public void onSuccess(final Uri qrCodeUri) {
                    convertAndShow(imageUri, qrCodeUri);
                }

                @Override
                public void onFailure(Throwable t) {
                    showError();
                }
            });
        } else {
            showError();
        }
    }

    public static void clearCache() {
        convertedUriCache.clear();
    }

    private void convertAndShow(final Uri imageUri, Uri qrCodeUri) {
        // The converted URI, not the one returned by createQrCode, is what gets cached and
        // displayed.
        FutureUtils.attach(ConsultationModeUnit.convertUri(System.currentTimeMillis(), qrCodeUri), new DefaultFutureCallback<Uri>() {
            @Override
            public void onSuccess(Uri result) {
                // Only successful conversions are cached, so a failure is retried from scratch on
                // the next load.
                convertedUriCache.put(imageUri, result);
                showQrImage(result);
            }

            @Override
            public void onFailure(Throwable t) {
                showError();
            }
        });
    }

    private void showError() {
        // TimeUnit.SECONDS.toMillis(1) gives a 1000 ms delay before the error layout appears.
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        // Removing the listener before reloading means an extra tap cannot start a
                        // second load; showError installs it again if this load fails.
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void showPhotoImage(final Uri imageUri) {
        // A missing photo is only logged; loadQrCode still runs and then reaches the error layout.
        if (imageUri == null) {
            Log.e("PhotoQRCodeActivity", "image uri should not be null");
            return;
        }
        ((ImageView) findViewById(R.id.photoQRCodeImage)).setImageURI(imageUri);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("photoQRCode");
        super.onPause();
    }
}
