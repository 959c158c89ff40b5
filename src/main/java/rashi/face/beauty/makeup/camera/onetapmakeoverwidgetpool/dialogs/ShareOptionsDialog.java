package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseDialogFragment;

/**
 * The share targets for a saved file: the apps that take it (ACTION_SEND), under the title of the
 * arguments (BUNDLE_KEY_TITLE), with their message (BUNDLE_KEY_MESSAGE) as the text; the chosen app
 * is started with the file (BUNDLE_KEY_URI). refresh reads the targets again.
 */
public class ShareOptionsDialog extends BaseDialogFragment {

    /** The titles of what is shared. */
    public static final class Content {
        public static final class Photo {
            public static final String TITLE = "Share photo";
        }
    }

    private final List<ResolveInfo> targets = new ArrayList<>();
    private ArrayAdapter<CharSequence> adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        loadTargets();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments() != null ? getArguments().getString("BUNDLE_KEY_TITLE") : null)
                .setAdapter(adapter, (dialog, which) -> share(targets.get(which)))
                .create();
    }

    /** Reads the share targets again (new content may have changed them), on the main thread (its caller's is the request's). */
    public void refresh() {
        if (adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (getActivity() != null) {
                    loadTargets();
                }
            });
        }
    }

    private Intent newShareIntent() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Uri uri = args.getParcelable("BUNDLE_KEY_URI");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri);
        if (args.getString("BUNDLE_KEY_MESSAGE") != null) {
            intent.putExtra(Intent.EXTRA_TEXT, args.getString("BUNDLE_KEY_MESSAGE"));
        }
        return intent;
    }

    private void loadTargets() {
        PackageManager packageManager = getActivity().getPackageManager();
        targets.clear();
        targets.addAll(packageManager.queryIntentActivities(newShareIntent(), 0));
        adapter.clear();
        for (ResolveInfo target : targets) {
            adapter.add(target.loadLabel(packageManager));
        }
        adapter.notifyDataSetChanged();
    }

    private void share(ResolveInfo target) {
        startActivity(newShareIntent().setClassName(target.activityInfo.packageName, target.activityInfo.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
