/*
 * Maps button ids to post ids taken from a reply's "resultList". Only an OK status fills the map;
 * otherwise getButtonPosts returns null.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class ButtonPostResponse extends BaseResponse
{
  private Map<String, Long> buttonPosts;

  public ButtonPostResponse(String str) throws IOException, JSONException {
    super(str);
    if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
      return;
    }

    this.buttonPosts = parseButtonPosts(this.json);
  }

  public Map<String, Long> getButtonPosts()
  {
    return this.buttonPosts;
  }

  /**
   * A missing "buttonId" or "postId" falls back to org.json's defaults of "" and 0, and a repeated
   * buttonId keeps the last postId. A JSONException, such as a missing "resultList", is printed
   * and whatever was collected so far is returned.
   */
  public static Map<String, Long> parseButtonPosts(JSONObject jSONObject) {
        Map<String, Long> hashMap = new HashMap();
        try {
            JSONArray jSONArray = jSONObject.getJSONArray("resultList");
            for (int i = 0; i < jSONArray.length(); i++) {
                hashMap.put(((JSONObject) jSONArray.get(i)).optString("buttonId"), ((JSONObject) jSONArray.get(i)).optLong("postId"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return hashMap;

  }
}
