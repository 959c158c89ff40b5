/*
 * Holds one nullable download id behind a plain setter and getter.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

public class DownloadIdHolder
{
    private Long downloadId;

    public void setDownloadId(Long id)
    {
        this.downloadId = id;
    }

    public Long getDownloadId()
    {
        return downloadId;
    }
}
