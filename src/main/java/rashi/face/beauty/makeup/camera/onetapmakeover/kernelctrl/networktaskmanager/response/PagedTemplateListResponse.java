/*
 * Holds one page of templates from a server reply. For an OK status the constructor fills
 * templates through parseTemplates and reads the server's "totalCount". Otherwise templates stays
 * null and totalCount is -1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class PagedTemplateListResponse extends BaseResponse
{
  private List<TemplateItem> templates;
  private int totalCount;

  public PagedTemplateListResponse(String str) throws IOException, JSONException {
      super(str);
      if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
          this.totalCount = -1;
          return;
      }
      JSONObject jSONObject = this.json;
      this.templates = parseTemplates(jSONObject);
      // This is the server-side total, not the size of this page.
      this.totalCount = jSONObject.getInt("totalCount");

  }

  /**
   * Public and static so a caller can reuse it on any object with a "templates" array. Entries
   * whose TemplateItem constructor throws are skipped, so five entries with one bad one yield
   * four. A missing "templates" array throws JSONException.
   */
  public static List<TemplateItem> parseTemplates(JSONObject paramJSONObject)
    throws JSONException
  {
      JSONArray jSONArray = paramJSONObject.getJSONArray("templates");
      int length = jSONArray.length();
      List<TemplateItem> arrayList = new ArrayList(length);
      for (int i = 0; i < length; i++) {
          try {
              arrayList.add(new TemplateItem(jSONArray.getJSONObject(i)));
          } catch (Exception ex) {
              // entries that cannot be parsed are skipped
          }
      }
      return arrayList;
  }

  public List<TemplateItem> getTemplates()
  {
    return this.templates;
  }

  public int getTotalCount()
  {
    return this.totalCount;
  }
}
