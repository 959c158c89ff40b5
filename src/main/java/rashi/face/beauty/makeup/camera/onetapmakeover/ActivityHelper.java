package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import rashi.face.beauty.makeup.camera.onetapmakeover.skincare.unit.SkinCareDaily;

/**
 * Navigation between the app's screens: extras of the intents that open them, leaving a screen
 * through the back target its intent names, returning a result, and going to the launcher.
 *
 * <p>A screen's intent may name where to go on leaving: {@code R.string.BACK_TARGET_INTENT} (an
 * intent to start), {@code R.string.BACK_TARGET_CLASS} (an activity class to start) or
 * {@code R.string.BACK_TARGET_FINISH} (only finish).
 */
public final class ActivityHelper {

    /** The launcher, as the manifest names it. */
    static final String LAUNCHER_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity";
    /** The makeup camera, the web viewer and its single-top form, as the manifest names them. */
    static final String CAMERA_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity";
    static final String WEB_VIEWER_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeoveractivity.WebViewerExActivity";
    static final String SINGLE_TOP_WEB_VIEWER_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeoveractivity.SingleTopWebViewerExActivity";
    /** The web store page (a web viewer that handles the store's actions), as the manifest names it. */
    static final String WEB_STORE_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeoveractivity.IAPWebViewActivity";
    /** The photo editor, as the manifest names it. */
    static final String EDIT_VIEW_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity";

    /** The consultation screens, as the manifest names them. */
    static final String CONSULTATION_USER_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationUserActivity";
    static final String CUSTOMER_LIST_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.CustomerListActivity";
    static final String CALL_FROM_BC_CLASS_NAME = "rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.VideoConsultationCallFromBCActivity";

    private ActivityHelper() {
    }

    // ---- extras ----

    public static void putExtra(Intent intent, String key, String value) {
        intent.putExtra(key, value);
    }

    /** Gives the intent an extras bundle of its own for the values put on it next. */
    public static void prepare(Intent intent) {
        if (intent.getExtras() == null) {
            intent.replaceExtras(new android.os.Bundle());
        }
    }

    public static void put(Intent intent, String key, String value) {
        putExtra(intent, key, value);
    }

    public static void putStringExtra(Intent intent, String key, String value) {
        putExtra(intent, key, value);
    }

    // ---- leaving a screen ----

    /** True when the activity is gone or going: null, finishing or destroyed. */
    public static boolean isInvalid(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    /** Whether the activity's intent names an activity class to go back to. */
    public static boolean hasBackTarget(Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null
                && intent.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)) != null;
    }

    /**
     * Starts the intent that the activity's intent holds as its back target and finishes the
     * activity. False, with nothing done, when there is none.
     */
    public static boolean handleBack(Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        if (intent == null) {
            return false;
        }
        Intent backTarget = intent.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT));
        if (backTarget == null) {
            return false;
        }
        activity.startActivity(backTarget);
        activity.finish();
        return true;
    }

    public static boolean tryReturnBack(Activity activity) {
        return handleBack(activity);
    }

    /** Hands the intent to the screen that started this one as its result, and finishes. */
    public static void returnResult(Activity activity, Intent result) {
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    // ---- starting screens ----

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** Opens the live makeup camera on the product that the intent's SkuType, SkuGuid and SkuItemGuid name (a scanned barcode's). */
    public static void launch(Activity activity, Intent intent) {
        startActivity(activity, intent.setClassName(activity, CAMERA_CLASS_NAME));
    }

    /** An intent of the launcher. */
    static Intent createLauncherIntent(Context context) {
        return new Intent().setClassName(context, LAUNCHER_CLASS_NAME);
    }

    /**
     * Goes to the launcher: an instance already in the task comes to the top, and the screens
     * above it close.
     */
    public static void startLauncher(Context context) {
        Intent intent = createLauncherIntent(context).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void backToLauncher(Context context) {
        startLauncher(context);
    }

    public static void startHome(Context context) {
        startLauncher(context);
    }

    public static void openHome(Context context) {
        startLauncher(context);
    }

    public static void navigateHome(Context context) {
        startLauncher(context);
    }

    public static void launchHome(Context context) {
        startLauncher(context);
    }

    public static void backToHome(Context context) {
        startLauncher(context);
    }

    /**
     * Opens the consultation: toBaPage goes to the launcher alone (its advisor page), as a signed-in
     * user's redirect does; otherwise the consultation's user page opens.
     */
    public static void openConsultation(Activity activity, boolean toBaPage) {
        if (toBaPage) {
            activity.startActivity(createLauncherIntent(activity)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            activity.startActivity(new Intent().setClassName(activity, CONSULTATION_USER_CLASS_NAME));
        }
    }

    /**
     * The screen that opened the makeup camera in place of itself (the consultation's under-age
     * page) closes; the camera is where the user goes on.
     */
    public static void onCameraLaunched(Activity activity) {
        if (!isInvalid(activity)) {
            activity.finish();
        }
    }

    /**
     * Calls one advisor (baId) of the brand (brandId): the call screen shows the advisor and starts
     * the call when baIsActive ("true"); feePerMin is the coins a minute ("0": free), previousPage
     * the page the call is reported from.
     */
    public static void startBACall(Activity activity, String baId, String baName, String brandId, String baAvatar,
                                   String baIsActive, String feePerMin, String previousPage) {
        startCall(activity, baId, baName, brandId, baAvatar, baIsActive, feePerMin, previousPage, null);
    }

    /** As startBACall; leaving the call screen goes to backTarget when one is given. */
    public static void startCall(Activity activity, String baId, String baName, String brandId, String baAvatar,
                                 String baIsActive, String feePerMin, String previousPage, Intent backTarget) {
        Intent intent = new Intent().setClassName(activity, CALL_FROM_BC_CLASS_NAME)
                .putExtra("BAId", baId)
                .putExtra("BAName", baName)
                .putExtra("BrandId", brandId)
                .putExtra("BAAvatar", baAvatar)
                .putExtra("BAIsActive", baIsActive)
                .putExtra("FeePerMin", feePerMin)
                .putExtra("PreviousPage", previousPage);
        if (backTarget != null) {
            intent.putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backTarget);
        }
        activity.startActivity(intent);
    }

    /** Opens the advisor's customer list; the activity's intent holds where it goes back to. */
    public static void openCustomerList(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, CUSTOMER_LIST_CLASS_NAME));
    }

    /** Opens the makeup camera. */
    public static void startCameraActivity(Context context) {
        Intent intent = new Intent().setClassName(context, CAMERA_CLASS_NAME);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent that opens the photo editor. */
    public static Intent createEditViewIntent(Context context) {
        return new Intent().setClassName(context, EDIT_VIEW_CLASS_NAME);
    }

    /** The intent that opens the web store page (as openWebStore does). */
    public static Intent createWebStoreIntent(Activity activity, String url) {
        return new Intent().setClassName(activity, WEB_STORE_CLASS_NAME).putExtra("RedirectUrl", url);
    }

    /** Opens the page in the app's web viewer. */
    public static void openUrl(Activity activity, String url) {
        openUrl(activity, url, false);
    }

    /** Opens the page in a browser app (external), else in the app's web viewer. */
    public static void openUrl(Activity activity, String url, boolean external) {
        if (external) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            openWebView(activity, url, "", "", false, "", null, false, 0L);
        }
    }

    /** Opens the web store page; source names the screen it came from. */
    public static void openWebStore(Activity activity, String url, String source) {
        activity.startActivity(createWebStoreIntent(activity, url));
    }

    /**
     * Opens the page (RedirectUrl) in the app's web viewer under the title (Title), with no title
     * bar when hideTopBar (HideTopBar), going to backTarget on leaving when one is given, and in
     * the single-top viewer when singleTop. The viewer reads nothing of source, tag and itemId.
     */
    public static void openWebView(Activity activity, String url, String title, String source, boolean hideTopBar,
                                   String tag, Intent backTarget, boolean singleTop, long itemId) {
        Intent intent = new Intent().setClassName(activity, singleTop ? SINGLE_TOP_WEB_VIEWER_CLASS_NAME : WEB_VIEWER_CLASS_NAME)
                .putExtra("RedirectUrl", url)
                .putExtra("Title", title)
                .putExtra("HideTopBar", hideTopBar);
        if (backTarget != null) {
            intent.putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backTarget);
        }
        activity.startActivity(intent);
    }

    /** Starts the app again from the launcher in a new task, closing every screen. */
    public static void restart(Activity activity) {
        activity.startActivity(createLauncherIntent(activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * Opens the skin diary (the skincare part's SkinCareDailyActivity, by name) from a skin care
     * camera: back to backTarget, on the given score's tab, showing the newest record when
     * showLatest, on the acne tab when initAcne.
     */
    public static void startSkinCareDiary(Activity activity, Class<?> backTarget, boolean showLatest,
                                          SkinCareDaily.Score score, boolean facingBack, String brandCenterKey,
                                          boolean initAcne) {
        Intent intent = new Intent().setClassName(activity,
                "rashi.face.beauty.makeup.camera.onetapmakeover.skincare.SkinCareDailyActivity");
        intent.putExtra(activity.getString(R.string.BACK_TARGET_CLASS), backTarget);
        intent.putExtra("QUERY_WHOLE_LOG", showLatest);
        intent.putExtra("SELECTED_SCORE", score.ordinal());
        intent.putExtra("CAMERA_FACING_BACK", facingBack);
        intent.putExtra("BRAND_CENTER_KEY", brandCenterKey);
        intent.putExtra("DIARY_INIT_ACNE", initAcne);
        activity.startActivity(intent);
    }

    /** The diary from the acne camera: it returns to the calling screen. */
    public static void startSkinCareDiary(Activity activity, boolean showLatest, SkinCareDaily.Score score,
                                          boolean facingBack, String brandCenterKey, boolean initAcne) {
        startSkinCareDiary(activity, activity.getClass(), showLatest, score, facingBack, brandCenterKey, initAcne);
    }
}
