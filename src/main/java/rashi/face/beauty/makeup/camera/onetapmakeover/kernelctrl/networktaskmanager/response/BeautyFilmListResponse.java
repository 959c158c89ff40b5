/*
 * Wraps a server reply listing beauty films. After the base constructor takes the raw string, an
 * OK status leads to parseFilms, which builds a BeautyFilm for each entry of "filmList" and then
 * reads "totalCount". Any other status leaves films null and totalCount -1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.category.BeautyFilm;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class BeautyFilmListResponse extends BaseResponse
{
  private Collection<BeautyFilm> films;
  private int totalCount;

  public BeautyFilmListResponse(String str)
    throws IOException, JSONException
  {
    super(str);
    // Checked before parsing so error replies never touch "filmList"; callers must test for the
    // null list.
    if (this.status != YMKNetworkAPI.ResponseStatus.OK)
    {
      this.totalCount = -1;
      this.films = null;
      return;
    }
    parseFilms();
  }

  private void parseFilms()
    throws IOException, JSONException
  {
    JSONObject localJSONObject = this.json;
    JSONArray localJSONArray = localJSONObject.getJSONArray("filmList");
    this.films = new ArrayList();
    for (int i = 0; i < localJSONArray.length(); i++)
    {
      try
      {
        // A non-object entry fails this cast and, like a failing BeautyFilm constructor, is logged
        // and skipped, so three entries with one bad one give two films.
        JSONObject filmJson = (JSONObject)localJSONArray.get(i);
        BeautyFilm localBeautyFilm = new BeautyFilm(filmJson);
        this.films.add(localBeautyFilm);
      }
      catch (Exception localException)
      {
        Log.d("ListBeautyFilmResponse", "parse beauty film metadata exception", localException);
      }
    }
    // Read after the loop, so a missing "totalCount" throws out of the constructor even though the
    // films were already built.
    this.totalCount = localJSONObject.getInt("totalCount");
  }

  public int getTotalCount()
  {
    return this.totalCount;
  }

  public Collection<BeautyFilm> getFilms()
  {
    return this.films;
  }
}
