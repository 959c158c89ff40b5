package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.notice.Notice;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeListResponse extends BaseResponse
{
  private static final String TAG;
  Collection<Notice> notices;
  private long totalCount;

  static
  {
    TAG = "ao";
  }

  public NoticeListResponse()
  {
  }

  public NoticeListResponse(String str)
    throws IOException, JSONException
  {
    this(str, null);
  }

  /**
   * loadedNotices holds notices already loaded. Null or empty means the result holds only this
   * response's notices.
   */
  public NoticeListResponse(String str, Collection<Notice> loadedNotices)
    throws IOException, JSONException
  {
    super(str);
    int loadedCount = 0;
    if (loadedNotices != null)
      loadedCount = loadedNotices.size();
    // Status is checked inside parseNotices, so a non-OK response discards loadedNotices:
    // notices becomes null and totalCount -1.
    parseNotices(loadedNotices, loadedCount);
  }

  private void parseNotices(Collection<Notice> loadedNotices, int loadedCount)
    throws IOException, JSONException
  {
    if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
      this.notices = null;
      this.totalCount = -1L;
      return;
    }
    JSONObject jsonObject = this.json;
    JSONArray jSONArray = jsonObject.getJSONArray("notices");
    this.notices = new ArrayList();
    // previously loaded notices come before the new ones
    if (loadedCount != 0) {
      this.notices.addAll(loadedNotices);
    }
    // Bad entries are logged and skipped. For example, 10 earlier notices plus 20 entries with 1
    // bad give 29 notices.
    for (int i = 0; i < jSONArray.length(); i++) {
      try {
        JSONObject jSONObject = (JSONObject)jSONArray.get(i);
        Notice notice = new Notice(jSONObject);
        this.notices.add(notice);
      } catch (Exception localException) {
        Log.d(TAG, "parse notice metadata exception", localException);
      }
    }
    // Widened from int, and a missing "totalCount" throws after notices were built.
    this.totalCount = jsonObject.getInt("totalCount");
  }

  public Collection<Notice> getNotices()
  {
    return this.notices;
  }

  public long getTotalCount()
  {
    return this.totalCount;
  }

  /**
   * The latest publish time among the notices, in milliseconds; 0 when there are none.
   */
  public long getNewestTime()
  {
    long newest = 0L;
    if (this.notices != null) {
      for (Notice notice : this.notices) {
        newest = Math.max(newest, notice.getDate().getTime());
      }
    }
    return newest;
  }
}
