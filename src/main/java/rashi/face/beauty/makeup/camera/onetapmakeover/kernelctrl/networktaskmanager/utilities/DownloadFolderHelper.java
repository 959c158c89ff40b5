/*
 * Builds the on-disk paths for downloads, thumbnails and temporary files, and creates empty
 * download files at them. isLocalStorage returns false, so downloads and thumbnails sit under the
 * Globals data and thumbnail folders, and temp paths come from TempFolderHelper. Download file
 * names carry the target's content length, and thumbnail names carry a hash of the source URI
 * path, so different sources with the same file name land in different files.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupItemMetadata;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.download.DownloadTarget;

public enum DownloadFolderHelper
{
    ;

    public static String getDownloadFolder()
    {
        return getDownloadRoot()+"/download";
    }

    public static String getInplaceFolder()
    {
        return getDownloadFolder()+"/inplace";
    }

    /** The folder a makeup item is downloaded to: its GUID under the makeup folder the templates are imported from. */
    public static String getMakeupFolder(MakeupItemMetadata metadata)
    {
        return getDownloadFolder()+"/makeup/"+metadata.getGuid();
    }

    /** The folder an event's template item is downloaded to, by its GUID. */
    public static String getTemplateItemFolder(TemplateItem item)
    {
        return getDownloadFolder()+"/event/"+item.getGuid();
    }

    /** The folder the accessory models are unpacked to. */
    public static String getAccessoryFolder()
    {
        return getDownloadFolder()+"/accessory";
    }

    public static String getIdSystemDataFolder()
    {
        return getDownloadFolder()+"/id_system_data";
    }

    /**
     * The layout is root/download/<localPath>/<contentLength>_<fileName>; for example, local path
     * "skin", length 2048 and name "a.zip" give .../download/skin/2048_a.zip, so a changed content
     * length gives a fresh file.
     */
    public static String getDownloadFilePath(DownloadTarget target)
    {
        return getDownloadRoot()+"/download/"+target.getLocalPath()+"/"+target.getContentLength()+"_"+target.getFileName();
    }

    public static String getDownloadFileWithName(DownloadTarget target)
    {
        // Same as getDownloadFilePath plus "_" and the last segment of the URI path, for example
        // .../2048_a.zip_pack.zip for a URI ending in /pack.zip.
        return getDownloadRoot()+"/download/"+target.getLocalPath()+"/"+target.getContentLength()+"_"+target.getFileName()+"_"+new File(target.getUri().getPath()).getName();
    }

    public static String getTempDownloadPath(DownloadTarget target)
    {
        return TempFolderHelper.getTempFolder()+"/download/"+target.getLocalPath()+"/"+target.getContentLength()+"_"+target.getFileName();
    }

    public static String getLauncherBannerFolder()
    {
        return getDownloadRoot()+"/download/launcher_banner";
    }

    /**
     * isLocalStorage returns false, so this resolves to Globals.getDataFolder() and the alternate
     * folder is not reached.
     */
    public static String getDownloadRoot()
    {
        if(isLocalStorage())
        {
            return Globals.getAlternateDataFolder();
        }else
        {
            return Globals.getDataFolder();
        }
    }

    public static String getThumbnailRoot()
    {
        if(isLocalStorage())
        {
            return Globals.getAlternateThumbnailFolder();
        }else
        {
            return Globals.getThumbnailFolder();
        }
    }

    public static String getResourceThumbnailPath(YMKNetworkAPI.DownloadRequest request)
    {
        File file = new File(request.getUri().getPath());
        final StringBuilder builder = new StringBuilder();
        builder.append(getThumbnailRoot()).append("/").append(request.getGroup()).append("/").append("thumbnail");

        // When a sub-group is present it replaces the GUID as the folder, so all requests that
        // share it share one thumbnail folder.
        if (request.getSubGroup() == null)
        {
            builder.append("/").append(request.getGuid());
        }
        else
        {
            builder.append("/").append(request.getSubGroup());
        }
        String path = file.getPath();
        // Prefixing the path's String hash keeps /x/icon.png and /y/icon.png apart; the hash can
        // be negative, which gives a name such as -<hash>_icon.png.
        builder.append("/").append(path.hashCode()).append("_").append(file.getName());
        return builder.toString();
    }

    public static String getThumbnailFilePath(YMKNetworkAPI.ThumbnailRequest request)
    {
        File file = new File(request.getUri().getPath());
        return getThumbnailRoot()+"/"+request.getGroup()+"/thumbnail/"+request.getGuid()+"/"+file.getPath().hashCode()+"_"+file.getName();
    }

    public static File createTempDownloadFile(URI uri) throws IOException
    {
        File file = new File(uri.getPath());
        // The nanoTime folder gives each call its own directory, so two downloads of the same file
        // name normally do not collide.
        String tempDir = TempFolderHelper.getTempFolder()+"/download/"+System.nanoTime()+"/"+file.getName();
        File tempFile = new File(tempDir);
        tempFile.getParentFile().mkdirs();
        // createNewFile returns false instead of throwing when the file already exists, and that
        // result is ignored.
        tempFile.createNewFile();
        return tempFile;
    }

    /**
     * Returns null instead of throwing on any Throwable, so callers must check for null.
     */
    public static File createTempDownloadFileSafely(URI uri)
    {
        try
        {
            return createTempDownloadFile(uri);
        }
        catch(Throwable ignored)
        {
            return null;
        }
    }

    public static File createDownloadFileIn(String baseDir, URI uri) throws IOException
    {
        File file = new File(uri.getPath());
        // Only the URI's last path segment is kept, so URIs that share a file name map to the same
        // baseDir/download/<name> file.
        String localDir = baseDir+"/download/"+file.getName();
        file = new File(localDir);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    public static File createDownloadFileInSafely(String baseDir, URI uri)
    {
        try
        {
            return createDownloadFileIn(baseDir, uri);
        }
        catch(Throwable ignored)
        {
            return null;
        }
    }

    public static String getAcneAnimationFolder()
    {
        return getDownloadRoot()+"/download/acne_animation";
    }

    public static String getTempAcneAnimationFolder()
    {
        return TempFolderHelper.getTempFolder()+"/download/acne_animation";
    }

    public static boolean isLocalStorage()
    {
        return false;
    }
}
