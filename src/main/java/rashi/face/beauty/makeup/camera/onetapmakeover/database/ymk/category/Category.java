/*
 * Parses one category record from JSON and overrides the CategoryBase defaults of -1 and false
 * with the parsed id, new flag and modification time, adding maxFilmId. Unlike opt-based parsers,
 * the constructor uses get*, so a bad key throws instead of defaulting.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.CategoryBase;

public class Category extends CategoryBase
{
    private final long categoryId;
    private final long maxFilmId;
    private final boolean showNew;
    private final long lastModified;

    /**
     * A missing or unconvertible value for any of the four keys aborts construction with a
     * JSONException, so a partly filled Category is never returned.
     */
    public Category(final JSONObject jsonObj) throws Exception
    {
        this.categoryId = jsonObj.getLong("categoryId");
        this.maxFilmId = jsonObj.getLong("maxFilmId");
        this.showNew = jsonObj.getBoolean("showNew");
        this.lastModified = jsonObj.getLong("lastModified");
    }//end ctor

    @Override
    public long getCategoryId()
    {
        return this.categoryId;
    }//end func

    public long getMaxFilmId()
    {
        return this.maxFilmId;
    }//end func

    @Override
    public boolean isShowNew()
    {
        return this.showNew;
    }//end func

    @Override
    public long getLastModified()
    {
        return this.lastModified;
    }//end func
}//end class
