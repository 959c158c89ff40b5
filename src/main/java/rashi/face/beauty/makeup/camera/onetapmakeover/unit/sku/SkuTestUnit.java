/*
 * Provides a debug dialog for SKU testing with a switch that persists the "KEY_ENABLE_SKU_INFO"
 * flag and two actions that back up or restore the SKU database and downloaded SKU files. Each
 * action opens a busy session on the UI thread, wraps its file work in a ListenableFutureTask run
 * on AsyncTask.THREAD_POOL_EXECUTOR, and closes the session from the callback attached with
 * FutureUtils.attach. Backup and restore both use the folder from getBackupDirectory(), so a
 * restore reads what the last backup wrote.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.Toasts;

import java.io.File;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.DatabaseOpenHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.BaseConfigHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import ui.dialogs.BaseDialog;

/**
 * Used for SKU Testing
 * key: "KEY_ENABLE_SKU_INFO"
 */
public class SkuTestUnit {
    /**
     * Preference store named "SkuTestUnit" that holds the switch's flag; it is read when the views
     * are set up and written on each toggle.
     */
    private static final PreferencesWrapper LOG = new PreferencesWrapper("SkuTestUnit");

    public static class SkuTestDialog extends BaseDialog {
        public SkuTestDialog(final Activity activity) {
            super(activity, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initViews();
        }

        @SuppressLint("SetTextI18n")
        private void initViews() {
            findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            });

            View skuInfo = findViewById(R.id.show_sku_information);
            ((TextView) skuInfo.findViewById(R.id.bc_selector_left_text)).setText("Show Sku Information");
            ((CompoundButton) skuInfo.findViewById(R.id.item_switch)).setChecked(LOG.getBoolean("KEY_ENABLE_SKU_INFO", false));
            ((CompoundButton) skuInfo.findViewById(R.id.item_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Stores the new state on each toggle; nothing else in this dialog reacts to
                    // it.
                    LOG.putBooleanAndCommit("KEY_ENABLE_SKU_INFO", isChecked);
                }
            });

            View backUp = findViewById(R.id.backup_data_to_sd);
            ((TextView) backUp.findViewById(R.id.bc_goto_left_text)).setText("Backup Sku Data To SD card");
            // The backup and restore rows use the listener fields declared below, which are
            // already assigned by the time onCreate calls initViews.
            backUp.setOnClickListener(backupClickListener);

            View restore = findViewById(R.id.restore_data_from_sd);
            ((TextView) restore.findViewById(R.id.bc_goto_left_text)).setText("Restore Sku Data From SD card");
            restore.setOnClickListener(restoreClickListener);
        }

        private final View.OnClickListener backupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The busy session is opened on the UI thread. It is closed once the file work
                // completes or fails.
                final BusySession session = ((BaseFragmentActivity) getActivity()).openDefaultSession();
                ListenableFutureTask<Void> future = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File fileBackupDir = new File(getBackupDirectory());

                        // 1. copy the database
                        FileUtils2.deleteRecursively(fileBackupDir);
                        fileBackupDir.mkdirs();
                        DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE.exportDatabase(fileBackupDir);

                        // 2. copy the sku directory
                        FileUtils2.copyFile(
                                new File(DownloadFolderHelper.getDownloadFolder(), "sku"),
                                new File(fileBackupDir, "sku")
                        );
                        return null;
                    }
                });
                FutureUtils.attach(future, new DefaultFutureCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        // Only success is reported to the user; a failed backup just ends the busy
                        // session.
                        Toasts.showText((CharSequence) "back sku data to sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        session.close();
                    }
                });
                // Runs the export and copying on a pooled background thread instead of the UI
                // thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
            }
        };

        private final View.OnClickListener restoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final BusySession session = ((BaseFragmentActivity) getActivity()).openDefaultSession();
                ListenableFutureTask<Void> future = ListenableFutureTask.create(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        File fileBackupDir = new File(getBackupDirectory());

                        // 1. restore database first
                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE;
                        // The helper is closed and marked for recreation before its file is
                        // overwritten, so no open connection is using it during the copy;
                        // initAsync().get() then blocks this worker until the database reopens
                        // from the restored file.
                        helper.close();
                        helper.markForRecreate();
                        FileUtils2.copyFile(new File(fileBackupDir, helper.getDatabaseName()), Globals.getInstance().getDatabasePath(helper.getDatabaseName()));
                        // Waiting here means the SKU folder is replaced only after the database
                        // reopens, and a failed reopen surfaces as this task's failure.
                        helper.initAsync().get();

                        // 2. copy the sku directory
                        File fileSkuDir = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        // The existing SKU folder is deleted before copying, so files absent from
                        // the backup do not linger next to restored ones.
                        FileUtils2.deleteRecursively(fileSkuDir);
                        FileUtils2.copyFile(new File(fileBackupDir, "sku"), fileSkuDir);
                        return null;
                    }
                });
                FutureUtils.attach(future, new DefaultFutureCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        Toasts.showText((CharSequence) "restore sku data from sd card");
                        session.close();
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        // Unlike backup, a failed restore shows its own message before the session
                        // closes.
                        Toasts.showText((CharSequence) "restore sku data from sd card failed");
                        session.close();
                    }
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
            }
        };

    }

    /**
     * Computed once at class load from ROOT_PATH; both dialog actions read it through
     * getBackupDirectory().
     */
    private static final String backupDirectory = BaseConfigHelper.ROOT_PATH + "sku_backup/";

    static String getBackupDirectory() {
        return backupDirectory;
    }
}
