package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.pf.common.network.Download;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.util.concurrent.CancellationException;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKDownloadLookEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadListeners;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.DownloadUseUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.CameraActivity;

/**
 * One look cell of the download grid. Its tag (a DownloadItemTag) keeps where the look's download
 * stands; the cell starts or cancels the download and opens a downloaded look. The kinds of the
 * grid are here too: how a row lays out its images (DownloadGridItemView) and the download states.
 */
public class DownloadGridItem extends FrameLayout {
    private MakeupItemMetadata metadata = MakeupItemMetadata.EMPTY;
    private Download download;
    /** Also told of the cell's download ending (the page's detail, whose button follows it). */
    private DownloadItemUtility.DownloadCallback downloadListener;

    public DownloadGridItem(Context context) {
        super(context);
    }

    public MakeupItemMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(MakeupItemMetadata metadata) {
        this.metadata = metadata;
    }

    public void setDownloadListener(DownloadItemUtility.DownloadCallback downloadListener) {
        this.downloadListener = downloadListener;
    }

    /** Opens the look, or the item of the page's feature, in the photo editor or in the makeup camera. */
    public void useTemplate(DownloadItemUtility.UseTemplateTarget target) {
        Intent intent = target == DownloadItemUtility.UseTemplateTarget.Camera
                ? new Intent(getContext(), CameraActivity.class)
                : ActivityHelper.createEditViewIntent(getContext());
        // a feature's item (e.g. an earring) is its pattern, or its palette, put on in that feature's panel
        final BeautyMode mode = ((DownloadItemUtility.DownloadHost) getContext()).getCategoryType().getBeautyMode();
        final boolean palette = mode != null && DownloadUseUtils.UseTemplate.usesPalette(mode);
        intent.putExtra(DownloadUseUtils.EXTRA_DOWNLOADED_TEMPLATE, mode == null
                ? new DownloadUseUtils.UseTemplate(metadata.getGuid(), MakeupMode.LOOKS, BeautyMode.UNDEFINED)
                : new DownloadUseUtils.UseTemplate(palette ? "" : metadata.getGuid(), palette ? metadata.getGuid() : "", mode.getMakeupMode(), mode));
        getContext().startActivity(intent);
    }

    /** Cancels a running download; otherwise starts the item's download under the page's category (or retries it). */
    public void toggleDownload() {
        final DownloadItemTag tag = (DownloadItemTag) getTag();
        if (tag.getState() == DownloadState.Downloading) {
            download.cancel();
            tag.setState(DownloadState.CanDownload);
            return;
        }

        tag.setState(DownloadState.Downloading);
        final DownloadItemUtility.DownloadHost host = (DownloadItemUtility.DownloadHost) getContext();
        download = new DownloadItemUtility.DownloadItemLoader((Activity) getContext(), new DownloadItemUtility.DownloadCallback() {
            @Override
            public void onDownloadProgress(MakeupItemMetadata meta, double progress) {
            }

            @Override
            public void onDownloadComplete(MakeupItemMetadata meta) {
                tag.setState(DownloadState.Downloaded);
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete(meta);
                }
            }

            @Override
            public void onDownloadFailed(MakeupItemMetadata meta, Throwable throwable) {
                tag.setState(throwable instanceof CancellationException ? DownloadState.CanDownload : DownloadState.Error);
                if (downloadListener != null) {
                    downloadListener.onDownloadFailed(meta, throwable);
                }
            }
        }).download(host.getCategoryId(), host.getCategoryType(), metadata,
                DownloadListeners.createListener(host.getCategoryType(), metadata, YMKDownloadLookEvent.Source.STORE));
    }

    public enum LayoutType {
        /** Look thumbnails, each with its name and lock. */
        LOOK,
        /** Eye shadow palettes, each at a fixed size. */
        EYE_SHADOW;

        /** The row's layout: a title over the menu the images go in. */
        public int getLayoutResId() {
            return R.layout.view_item_download_look_child;
        }
    }

    public enum DownloadState {
        Init,
        CanDownload,
        Downloading,
        Downloaded,
        Error
    }
}
