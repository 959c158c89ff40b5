/*
 * Holds the category list from a server reply. The String constructor checks the inherited status,
 * turns each "categoryList" entry into a CategoryItem at the same index, and reads "totalCount".
 * The no-argument constructor and the setters let callers fill an instance without JSON.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.CategoryItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class CategoryListResponse extends BaseResponse
{
  private static final String TAG = "rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ak";
  private Collection<CategoryItem> categories;
  private int totalCount;

  public CategoryListResponse()
  {
  }

  public CategoryListResponse(String str)
    throws IOException, JSONException
  {
    super(str);
    if (this.status != YMKNetworkAPI.ResponseStatus.OK)
    {
      // A failed reply gives null categories and a total of 0, where the film and template replies
      // use -1.
      this.categories = null;
      this.totalCount = 0;
      return;
    }
    JSONObject jsonObject = this.json;
    JSONArray localJSONArray = jsonObject.getJSONArray("categoryList");
    int len = localJSONArray.length();
    // Sized to the array because every position gets an element, either parsed or null.
    this.categories = new ArrayList(len);
    int i = 0;
    while (i < len) {
      // Read outside the try, so only a failing CategoryItem constructor is turned into a null
      // entry.
      JSONObject categoryJson = (JSONObject)localJSONArray.get(i);
      try {
        CategoryItem localCategoryItem = new CategoryItem(categoryJson);
        this.categories.add(localCategoryItem);
      } catch (Exception ex) {
        // keep the position of a category that cannot be parsed
        this.categories.add(null);
      }

      i++;
    }
    // This is the server's total, which need not equal the number of entries in this reply.
    this.totalCount = jsonObject.getInt("totalCount");
  }

  public Collection<CategoryItem> getCategories()
  {
    return this.categories;
  }

  public void setCategories(Collection<CategoryItem> categories)
  {
    this.categories = categories;
  }

  public void setTotalCount(int totalCount)
  {
    this.totalCount = totalCount;
  }
}
