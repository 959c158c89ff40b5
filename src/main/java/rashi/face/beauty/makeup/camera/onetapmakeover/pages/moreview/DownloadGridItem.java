package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

/**
 * The download grid's kinds: how a row lays out its images (DownloadGridItemView) and where an
 * item's download stands (DownloadItemTag, DownloadLooksViewHolder).
 */
public final class DownloadGridItem {
    private DownloadGridItem() {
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
        CanDownload,
        Downloaded,
        Error
    }
}
