/*
 * Shows a popup offering the photo library or the camera for the action URL passed in
 * "RedirectUrl", and forwards the "OldIntent" extra to whatever it launches. When the URL's first
 * path segment equals the tryMakeupCollection string, both choices open the try-makeup collection,
 * with mode "Edit" or "Live". Otherwise they open the photo library or take a photo. After the
 * first layout, the popup is placed next to the rectangle given by the URL's query parameters, or
 * centred on screen when those are missing. Every choice and any outside tap closes the popup with
 * a fade.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.common.base.Strings;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayUtils;

import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;

public class ActionSelectActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_action_select);
        Intent intent = getIntent();
        // url may be null. Uri.parse then throws inside the click handlers, where the error is
        // logged and the popup still closes.
        final String url = intent.getStringExtra("RedirectUrl");
        final Intent oldIntent = intent.getParcelableExtra("OldIntent");
        View photoLibrary = findViewById(R.id.itemPhotoLibrary);
        if (photoLibrary != null) {
            photoLibrary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The finally block closes the popup on every click, even when parsing or
                    // launching fails.
                    try {
                        final Uri uri = Uri.parse(url);
                        List<String> segments = uri.getPathSegments();
                        // The empty check guards segments.get(0). The same test in the take-photo
                        // handler picks "Live" instead of "Edit".
                        if (!CollectionUtils.isEmpty(segments) && getString(R.string.tryMakeupCollection).equals(segments.get(0)))
                            ActionUrlHelper.launchTryMakeupCollection(ActionSelectActivity.this, uri, "Edit", oldIntent);
                        else
                            ActionUrlHelper.launchPhotoLibrary(ActionSelectActivity.this, uri, oldIntent);

                    } catch (Throwable e) {
                        Log.e(ActionSelectActivity.class.getSimpleName(), "", e);
                    } finally {
                        closeWithTransition();
                    }
                }
            });
        }

        View takePhoto = findViewById(R.id.itemTakePhoto);
        if (takePhoto != null) {
            takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Uri uri = Uri.parse(url);
                        List<String> segments = uri.getPathSegments();
                        if (!CollectionUtils.isEmpty(segments) && getString(R.string.tryMakeupCollection).equals(segments.get(0)))
                            ActionUrlHelper.launchTryMakeupCollection(ActionSelectActivity.this, uri, "Live", oldIntent);
                        else
                            ActionUrlHelper.launchTakePhoto(ActionSelectActivity.this, uri, oldIntent);
                    } catch (Throwable e) {
                        Log.e(ActionSelectActivity.class.getSimpleName(), "", e);
                    } finally {
                        closeWithTransition();
                    }
                }
            });
        }

        final View wrapPhoto = findViewById(R.id.item_wrap_photo);
        if (wrapPhoto != null) {
            wrapPhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the positioning run once, on the first
                    // layout, when the popup already has its measured width and height.
                    wrapPhoto.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    try {
                        final Uri uri = Uri.parse(url);

                        // nullToEmpty turns a missing parameter into "", so parseInt throws
                        // NumberFormatException and the catch centres the popup instead.
                        final int positionX = Integer.parseInt(Strings.nullToEmpty(uri.getQueryParameter("_tryItPositionX")));
                        final int positionY = Integer.parseInt(Strings.nullToEmpty(uri.getQueryParameter("_tryItPositionY")));
                        final int width = Integer.parseInt(Strings.nullToEmpty(uri.getQueryParameter("_tryItWidth")));
                        final int height = Integer.parseInt(Strings.nullToEmpty(uri.getQueryParameter("_tryItHeight")));
                        // Centres the popup horizontally over the target. For example, positionX
                        // 100, width 200 and popup width 300 give 100 + 100 - 150 = 50. toY puts
                        // the popup's bottom a t2dp gap above the target's top.
                        final int toX = positionX + width / 2 - wrapPhoto.getWidth() / 2;
                        final int toY = positionY - wrapPhoto.getHeight() - DisplayUtils.getDimensionPixelSize(R.dimen.t2dp);
                        // When there is room above the target, the popup goes there. Otherwise it
                        // switches to the rotated background and sits a t2dp gap below the target.
                        // For example, positionY 40 with popup height 120 makes toY negative, so
                        // the popup goes below.
                        if (toY >= 0) {
                            wrapPhoto.setX(toX);
                            wrapPhoto.setY(toY);
                        } else {
                            wrapPhoto.setBackgroundResource(R.drawable.bg_actionselect_rotate);
                            wrapPhoto.setX(toX);
                            wrapPhoto.setY(positionY + height + DisplayUtils.getDimensionPixelSize(R.dimen.t2dp));
                        }
                    } catch (Exception e) {
                        // Fallback that centres the popup on the display. For example, a width of
                        // 1080 with a popup 600 wide gives X = 240.
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        wrapPhoto.setBackgroundResource(R.drawable.bg_actionselect);
                        wrapPhoto.setX((metrics.widthPixels - wrapPhoto.getWidth()) / 2);
                        wrapPhoto.setY((metrics.heightPixels - wrapPhoto.getHeight()) / 2);
                    }
                }
            });
        }

        // A tap on the surrounding area dismisses the popup without launching anything.
        View outside = findViewById(R.id.itemOutside);
        if (outside != null) {
            outside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithTransition();
                }
            });
        }
    }

    /**
     * overridePendingTransition must follow finish to take effect. It uses no enter animation and
     * a fast fade-out for the closing popup.
     */
    private void closeWithTransition() {
        finish();
        overridePendingTransition(0, R.anim.fade_out_faster);
    }
}
