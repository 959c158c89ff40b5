package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

/**
 * The extras category list. What its download helper uses of it: the holder of the download
 * callback that the downloader is given.
 */
public class ExtrasCategoryExpandableListAdapter
{
    public static class CallbackHolder
    {
        private DownloadItemUtility.DownloadCallback callback;

        public void setCallback(DownloadItemUtility.DownloadCallback callback)
        {
            this.callback = callback;
        }
    }
}
