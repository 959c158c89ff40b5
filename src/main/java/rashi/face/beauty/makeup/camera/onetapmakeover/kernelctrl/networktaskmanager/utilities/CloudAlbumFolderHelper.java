/*
 * Puts the cloud album folder at "cloud_album" under the Globals data folder, which is also
 * returned as the base folder.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public enum CloudAlbumFolderHelper
{
    ;

    public static String getAlbumFolder()
    {
        return getBaseFolder()+"/cloud_album";
    }

    public static String getBaseFolder()
    {
        return Globals.getDataFolder();
    }
}
