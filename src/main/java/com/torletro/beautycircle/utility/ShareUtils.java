/*
 * Routes images or MP4 videos shared into the app either to the post editor or to the messaging
 * module. handleShareIntent checks the intent's action and MIME type and marks it with the
 * ForShare extra so it is handled only once. It then launches a post directly when account user
 * info exists and BcLib reports no pending server task. Otherwise it launches the target named in
 * SHARE_TARGET, or asks for storage permission and shows a dialog to choose between posting and
 * messaging. Each Target sets the static analytics source fields before it launches. isShareIntent
 * and isFromShare run the same action and type checks without changing the intent.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.controller.activity.WritePostActivity;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.controller.clflurry.BC_MessageEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.storage.StorageChecker;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.you.UModuleFacade;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Toasts;

public class ShareUtils {

    /**
     * Share destinations keyed by the SHARE_TARGET extra; BC_POST and U_MESSAGE override launch,
     * while NONE keeps the empty default, so launching it does nothing.
     */
    enum Target {
        BC_POST("BC_POST") {
            @Override
            void launch(final Activity activity, final Intent intent) {
                final String fromApp = intent.getStringExtra("SOURCE_APP");
                // Only the ymk and ycf sources set a registration source; any other value leaves
                // RegisterEvent.sources as it was.
                if ("ymk".equals(fromApp)) {
                    RegisterEvent.sources = "create_post_ymk";
                } else if ("ycf".equals(fromApp)) {
                    RegisterEvent.sources = "create_post_ycf";
                }
                BC_CreatePost_From_UsageEvent.source = "share";
                // The copy keeps the incoming extras and data but is redirected to
                // WritePostActivity; setClass uses the context only for its package name.
                activity.startActivity(new Intent(intent).setClass(activity.getApplicationContext(), WritePostActivity.class));
            }
        },
        U_MESSAGE("U_MESSAGE") {
            @Override
            void launch(final Activity activity, final Intent intent) {
                final String fromApp = intent.getStringExtra("SOURCE_APP");
                // The message analytics source is set from the SOURCE_APP extra before the account
                // check, so it is recorded on both paths.
                BC_MessageEvent.source = BC_MessageEvent.Source.fromSourceApp(fromApp).name;
                final Intent shareIntent = new Intent(intent);

                // With no account token, the share is stored in NetworkService.pendingTask and a
                // registration prompt is shown; the stored task is cleared on success or cancel
                // but kept on failure.
                if (AccountManager.getAccountToken() == null) {
                    if ("ycf".equals(fromApp))
                        RegisterEvent.sources = "ycf_message";
                    else
                        RegisterEvent.sources = "share_message";
                    NetworkService.pendingTask = new Runnable() {
                        @Override
                        public void run() {
                            UModuleFacade.shareMediaMessage(activity, shareIntent);
                        }
                    };
                    AccountManager.requestAccountToken(activity, DisplayUtils.getString(R.string.bc_promote_register_title_messages), new AccountManager.AccountCallback() {
                        @Override public void onSuccess(final String accountToken) {
                            NetworkService.pendingTask = null;
                        }

                        @Override public void onCancel() {
                            NetworkService.pendingTask = null;
                        }

                        @Override public void onFail() { }
                    });
                } else {
                    UModuleFacade.shareMediaMessage(activity, shareIntent);
                }
            }

        },
        NONE("NONE");

        final String name;

        Target(final String name) {
            this.name = name;
        }

        /**
         * Linear lookup by name; a null or unknown name falls back to NONE instead of throwing,
         * e.g. "U_MESSAGE" yields U_MESSAGE and "post" yields NONE.
         */
        static Target fromName(final String name) {
            for (Target target : values()) {
                if (target.name.equals(name)) {
                    return target;
                }
            }
            return NONE;
        }

        void launch(final Activity activity, final Intent intent) {
        }
    }

    /**
     * Returns with a toast when external storage is missing, and silently when HangupFilters does
     * not pass the activity.
     */
    private static void showPostOrMessageDialog(final Activity activity, final Intent intent) {
        if (!StorageChecker.isSdCardAvailable()) {
            Toasts.showText("No SD card!");
            return;
        }
        if (!HangupFilters.forActivity(activity).pass()) return;

        // Untitled dialog with a transparent window background so only the custom layout shows;
        // getWindow can return null, hence the check.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bc_dialog_post_or_message);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.bc_color_transparent);
        }

        // Each button launches its target first and then dismisses the dialog.
        dialog.findViewById(R.id.bc_dialog_share_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                BC_CreatePost_From_UsageEvent.source = "share";
                Target.BC_POST.launch(activity, intent);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.bc_dialog_share_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Target.U_MESSAGE.launch(activity, intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void shareWithPermission(final Activity activity, final Intent intent) {
        // Without storage permissions, the chooser appears only after the user grants them, and
        // errors from the request stream are logged; with the permissions already granted it shows
        // at once.
        if (!PermissionRequest.hasAllPermissions(activity, PermissionHelperEx.getStoragePermissions())) {
            PermissionRequest askPermission = PermissionHelperEx.newStorageRequest(activity, R.string.bc_permission_storage_for_save_photo).build();
            askPermission.requestObservable().subscribe(new PermissionRequest.RationaleCallback(askPermission) {

                @Override
                public void onGranted() {
                    showPostOrMessageDialog(activity, intent);
                }
            },
            LogErrorConsumer.INSTANCE);
        } else {
            showPostOrMessageDialog(activity, intent);
        }
    }

    /**
     * Check if the intent is share intent by action or type.
     * @param intent The intent in external activity.
     * @return True if the intent can be handled by BC.
     */
    public static boolean isShareIntent(final Intent intent) {
        // An intent already marked with ForShare is rejected, so a share that handleShareIntent
        // has processed is not treated as new.
        if (intent == null || intent.getBooleanExtra("ForShare", false))
            return false;
        final String action = intent.getAction();
        final String mimeType = intent.getType();
        // Both checks must pass: ACTION_SEND with text/plain fails on the type, and ACTION_VIEW
        // with image/png fails on the action.
        return isShareAction(action) && isShareMimeType(mimeType);
    }

    /**
     * Check if the intent is share intent by action or type. And set it to tagged intent.
     * @param activity The Activity to launch
     * @param sharedIntent The intent in external activity.
     * @return True if the intent can be handled by BC.
     */
    public static boolean handleShareIntent(final Activity activity, final Intent sharedIntent) {
        if (sharedIntent == null || sharedIntent.getBooleanExtra("ForShare", false))
            return false;
        final String action = sharedIntent.getAction();
        final String mimeType = sharedIntent.getType();
        final String target = sharedIntent.getStringExtra("SHARE_TARGET");
        if (!isShareAction(action) || !isShareMimeType(mimeType))
            return false;
        if ("com.xxxxxxxxxxxxxx.action.BCPOST".equals(action)) {
            // Reset BC action intent if it is share.
            sharedIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        }
        // This changes the caller's intent: later isShareIntent and handleShareIntent calls on it
        // return false, while isFromShare still returns true.
        sharedIntent.putExtra("ForShare", true);

        // The first branch ignores SHARE_TARGET entirely. With a named target that target runs,
        // and with a missing or unknown one the permission and chooser flow runs. Every path past
        // the type checks returns true.
        if (!BcLib.pendingServerTask() && AccountManager.getUserInfo() != null) {
            Target.BC_POST.launch(activity, sharedIntent);
            return true;
        }
        Target targetTo = Target.fromName(target);
        if (targetTo != Target.NONE) {
            targetTo.launch(activity, sharedIntent);
            return true;
        } else {
            shareWithPermission(activity, sharedIntent);
            return true;
        }
    }

    /**
     * Whether the screen was opened by sharing pictures or a video into the app, handled or not.
     */
    public static boolean isFromShare(final Intent intent) {
        // Unlike isShareIntent, this ignores the ForShare marker, so it stays true after
        // handleShareIntent has processed the intent.
        return intent != null && isShareAction(intent.getAction()) && isShareMimeType(intent.getType());
    }

    private static boolean isShareAction(final String action) {
        return Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                "com.xxxxxxxxxxxxxx.action.BCPOST".equals(action);
    }

    private static boolean isShareMimeType(final String mimeType) {
        // Any image subtype passes, but video passes only by prefix match on video/mp4, so
        // video/quicktime fails; a null type fails.
        return mimeType != null &&
                (mimeType.startsWith("image/") ||
                        mimeType.startsWith("video/mp4"));
    }

}
