/*
 * Lists the apps or targets an image can be shared to, one row each with icon, label and divider.
 * The constructor picks a provider and starts querying its targets on AsyncTask's thread pool. The
 * result comes back through loadCallback, which swaps in the list and refreshes the rows; until
 * then the adapter reports no rows. shareTo hands the chosen target the URIs and keeps the
 * returned future so cancelPending can stop it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Toasts;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ShareActionProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class ShareAdapter2 extends BaseAdapter {
    /**
     * Static and random, so it is created once per class load and differs between process runs.
     */
    public static final UUID instanceId = UUID.randomUUID();
    private final Activity activity;
    private final ShareActionProvider provider;
    private List<ShareActionProvider.ShareTarget> shareItems;
    /**
     * Only the most recent share is kept; a new shareTo replaces the earlier future.
     */
    private Future pendingShare;
    /**
     * Each completed query replaces the whole target list and redraws the rows.
     */
    private final FutureCallback<List<ShareActionProvider.ShareTarget>> loadCallback = new DefaultFutureCallback<List<ShareActionProvider.ShareTarget>>() {
        @Override
        public void onSuccess(List<ShareActionProvider.ShareTarget> result) {
            updateData(result);
        }

        public void updateData(List<ShareActionProvider.ShareTarget> items) {
            ShareAdapter2.this.shareItems = items;
            ShareAdapter2.this.notifyDataSetChanged();
        }
    };

    @Override
    public Object getItem(int position) {
        return getShareItem(position);
    }

    public ShareAdapter2(Activity activity, String imageType) {
        this.activity = activity;
        ShareActionProvider p;
        if (QuickLaunchPreferenceHelper.QuickLaunchState.isQuickLaunchEnabled()) {
            p = new ShareActionProvider.QuickLaunchShareProvider(activity);
        } else if ("image/*".equals(imageType)) {
            p = new ShareActionProvider.ImageShareProvider(activity);
        } else {
            p = new ShareActionProvider.GenericShareProvider(activity);
        }

        this.provider = p;
        // The query starts as soon as the adapter is built.
        this.loadShareTargets();
    }

    @Override
    public int getCount() {
        // Zero rows until the first query delivers its list.
        return this.shareItems != null ? this.shareItems.size() : 0;
    }

    public ShareActionProvider.ShareTarget getShareItem(int position) {
        return this.shareItems != null ? this.shareItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareActionProvider.ShareTarget info = this.getShareItem(position);
        // The framework asks only for rows below getCount, which is 0 until shareItems is set, so
        // info is present here.
        Drawable icon = info.getIcon();
        CharSequence label = info.getLabel();
        if (convertView == null) {
            convertView = new ShareItemView(this.activity);
        }

        ImageView iconView = convertView.findViewById(R.id.shareItemIcon);
        TextView labelView = convertView.findViewById(R.id.shareItemLabel);
        View divider = convertView.findViewById(R.id.shareItemDivider);
        iconView.setImageDrawable(icon);
        labelView.setText(label);
        // Only the last row hides its divider; with four targets that is position 3.
        if (position == this.getCount() - 1) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public void shareTo(int position, List<Uri> uris) {
        // Does nothing before the targets are loaded.
        if (this.shareItems != null) {
            ShareActionProvider.ShareTarget target = this.shareItems.get(position);
            if (target.isInstalled()) {
                this.pendingShare = target.share(this.provider, uris);
            } else {
                // A target that is not installed only shows a message, and pendingShare keeps its
                // earlier value.
                Toasts.showResource(R.string.app_uninstall);
            }

        }
    }

    private ListenableFuture<List<ShareActionProvider.ShareTarget>> queryShareTargets() {
        // Completed by the background task once the targets are queried
        final SettableFuture result = SettableFuture.create();
        Callable query = new Callable<List<ShareActionProvider.ShareTarget>>() {
            public List<ShareActionProvider.ShareTarget> call() throws Exception {
                List targets = ShareAdapter2.this.provider.getShareTargets(1, ShareAdapter2.this.provider.getShareIntent());
                result.set(targets);
                return targets;
            }
        };
        ListenableFutureTask task = ListenableFutureTask.create(query);
        // Runs on AsyncTask's shared pool; callers get the SettableFuture that call fills, not the
        // task itself.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return result;
    }

    public void loadShareTargets() {
        ListenableFuture<List<ShareActionProvider.ShareTarget>> targets = this.queryShareTargets();
        FutureUtils.attach(targets, this.loadCallback);
    }

    public void cancelPending(boolean cancelIfRunning) {
        // Null until the first successful shareTo, in which case nothing is cancelled.
        if (this.pendingShare != null) {
            this.pendingShare.cancel(cancelIfRunning);
        }

    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0L;
    }
}
