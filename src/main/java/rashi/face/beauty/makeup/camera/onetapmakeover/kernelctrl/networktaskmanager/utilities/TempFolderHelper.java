/*
 * Gives the temp folder path as <root>/temp; isExternalStorage returns false, so the root is
 * always Globals.getDataFolder().
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;

public enum TempFolderHelper
{
    ;

    public static String getTempFolder()
    {
        return getRootFolder()+"/temp";
    }

    public static boolean isExternalStorage()
    {
        return false;
    }

    public static String getRootFolder()
    {
        if(isExternalStorage())
        {
            return Globals.getAlternateDataFolder();
        }else
        {
            return Globals.getDataFolder();
        }
    }
}
