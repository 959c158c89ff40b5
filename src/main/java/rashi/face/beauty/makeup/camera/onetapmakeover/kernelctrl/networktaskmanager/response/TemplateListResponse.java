/*
 * Holds all templates from a reply. The list starts empty and is replaced by parsed TemplateItems
 * only when the inherited status is OK, so getTemplates never returns null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public final class TemplateListResponse extends BaseResponse
{
  private List<TemplateItem> templates;

  public TemplateListResponse(String str)
    throws IOException, JSONException
  {
    super(str);
    // Set before the status check so failed replies yield an empty list. This list is immutable,
    // so callers must copy it before adding.
    this.templates = Collections.emptyList();
    if (this.status != YMKNetworkAPI.ResponseStatus.OK)
      return;
    this.templates = parseTemplates(json);
  }

  /**
   * Entries whose TemplateItem constructor throws are skipped, so the result can be shorter than
   * the array. A missing "templates" key throws out of the constructor.
   */
  private static List<TemplateItem> parseTemplates(JSONObject paramJSONObject) throws JSONException{
        JSONArray jSONArray = paramJSONObject.getJSONArray("templates");
        int len = jSONArray.length();
        List<TemplateItem> arrayList = new ArrayList(len);
        int i = 0;
        while (i < len) {
            try {
                arrayList.add(new TemplateItem(jSONArray.getJSONObject(i)));

            } catch (Exception ex) {
                // entries that cannot be parsed are skipped
            }

            i++;
        }
        return arrayList;

  }

  public List<TemplateItem> getTemplates()
  {
    return this.templates;
  }
}
