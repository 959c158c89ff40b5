/*
 * Parses a makeup item tree reply into nested objects. Tree reads "makeupItemTree" into top-level
 * Category objects. Each Category reads "makeupItems" into MakeupItem objects and recurses into
 * "subCategoryList", so nesting can go to any depth. At every level an entry that fails to parse
 * is stored as null at its index rather than dropped, so list positions match the JSON arrays. A
 * Tree is built only when the inherited status is OK; the other constructors give an empty
 * response or wrap a Tree built elsewhere.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetTreeResponse extends BaseResponse
{
  private final String responseName = "GetTreeResponse";
  private Tree tree = null;

  public GetTreeResponse()
  {
  }

  public GetTreeResponse(String paramString)
    throws IOException, JSONException
  {
    super(paramString);
    // For non-OK replies getTree returns null.
    if (this.status != YMKNetworkAPI.ResponseStatus.OK)
    {
      this.tree = null;
      return;
    }
    this.tree = new Tree(this.json);
  }

  /**
   * Wraps an existing Tree with no status check or JSON.
   */
  public GetTreeResponse(Tree paramTree)
  {
    this.tree = paramTree;
  }

  public Tree getTree()
  {
    return this.tree;
  }

  public static class Category
  {
    private static String categoryName = "MakeupItemCategory";
    private long categoryId;
    private long lastModified;
    private String internalName;
    private List<GetTreeResponse.MakeupItem> items;
    private List<Category> subCategories;

    /**
     * Defaults of -1 ids, an empty name and empty lists, for building a category without JSON.
     */
    public Category()
    {
      this.categoryId = -1L;
      this.lastModified = -1L;
      this.internalName = "";
      this.items = new ArrayList();
      this.subCategories = new ArrayList();
    }

    public Category(JSONObject paramJSONObject)
            throws Exception {
        // Ids and timestamps arrive as strings, so "1024" becomes 1024L. A non-numeric value
        // throws NumberFormatException, which the enclosing loop catches, storing a null category.
        this.categoryId = Long.parseLong(paramJSONObject.getString("categoryId"));
        this.lastModified = Long.parseLong(paramJSONObject.getString("lastModified"));
        this.internalName = paramJSONObject.getString("internalName");
        // Without "makeupItems" the items field is never assigned, so getItems returns null here,
        // unlike the empty list from the no-argument constructor. The same holds for
        // subCategories.
        if (paramJSONObject.has("makeupItems")) {
            JSONArray localJSONArray = paramJSONObject.getJSONArray("makeupItems");
            int j = localJSONArray.length();
            this.items = new ArrayList(j);
            int i = 0;
            while (i < j) {
                GetTreeResponse.MakeupItem localMakeupItem = null;
                try {
                    localMakeupItem = new GetTreeResponse.MakeupItem(localJSONArray.getJSONObject(i));

                } catch (Exception localException1) {
                    // unparseable items are kept as null entries
                }

                // Added even when null, so index i here matches index i in the JSON array.
                this.items.add(localMakeupItem);

                i += 1;
            }
        }
        if (paramJSONObject.has("subCategoryList")) {
            JSONArray localJSONArray = paramJSONObject.getJSONArray("subCategoryList");
            int j = localJSONArray.length();
            this.subCategories = new ArrayList(j);
            int i = 0;
            while (i < j) {
                GetTreeResponse.Category localCategory = null;
                try {
                    // Recursive call; a failing subcategory becomes null while its siblings are
                    // still parsed.
                    localCategory = new GetTreeResponse.Category(localJSONArray.getJSONObject(i));

                } catch (Exception localException2) {
                }
                this.subCategories.add(localCategory);

                i += 1;
            }
        }
    }

    public long getCategoryId()
    {
      return this.categoryId;
    }

    public long getLastModified()
    {
      return this.lastModified;
    }

    public List<GetTreeResponse.MakeupItem> getItems()
    {
      return this.items;
    }

    public List<Category> getSubCategories()
    {
      return this.subCategories;
    }

    public void setSubCategories(List<Category> paramList)
    {
      this.subCategories = paramList;
    }
  }

  public static class Tree
  {
    private static String treeName = "MakeupItemTree";
    JSONObject json;
    List<GetTreeResponse.Category> categories;

    public Tree(JSONObject paramJSONObject)
            throws JSONException {
        // The raw object is kept so getJson can return it.
        this.json = paramJSONObject;
        // A missing "makeupItemTree" throws JSONException out of the constructor, unlike failures
        // of single categories, which become nulls.
        JSONArray localJSONArray = paramJSONObject.getJSONArray("makeupItemTree");
        int j = localJSONArray.length();
        this.categories = new ArrayList(j);
        int i = 0;
        while (i < j) {
            GetTreeResponse.Category localCategory = null;
            try {
                localCategory = new GetTreeResponse.Category(localJSONArray.getJSONObject(i));

            } catch (Exception localException) {
            }

            this.categories.add(localCategory);

            i += 1;
        }
    }

    public List<GetTreeResponse.Category> getCategories()
    {
      return this.categories;
    }

    public JSONObject getJson()
    {
      return this.json;
    }
  }

  public static class MakeupItem
  {
    private long mkId;
    private String guid;
    private long lastModified;

    public MakeupItem(JSONObject paramJSONObject)
            throws Exception {
        // "mkId" and "lastModified" are required, and getLong throws if either is absent, so the
        // Category loop stores null for that item. "guid" is optional and defaults to "".
        this.mkId = paramJSONObject.getLong("mkId");
        this.guid = paramJSONObject.optString("guid");
        this.lastModified = paramJSONObject.getLong("lastModified");
    }

    public long getMkId()
    {
      return this.mkId;
    }

    public String getGuid()
    {
      return this.guid;
    }

    public long getLastModified()
    {
      return this.lastModified;
    }
  }
}
