/*
 * Describes one downloadable item: its source URI, file name, local path and content length.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download;

import java.net.URI;

public interface DownloadTarget {
    public URI getUri();
    public String getFileName();
    public String getLocalPath();

    public long getContentLength();
}
