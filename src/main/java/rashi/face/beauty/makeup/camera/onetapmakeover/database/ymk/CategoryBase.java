package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk;

/**
 * Placeholder values: id and lastModified are -1, and showNew is false.
 */
public abstract class CategoryBase
{
    public long getCategoryId()
    {
        return -1L;
    }//end func

    public boolean isShowNew()
    {
        return false;
    }//end func

    public long getLastModified()
    {
        return -1L;
    }//end func
}//end class
