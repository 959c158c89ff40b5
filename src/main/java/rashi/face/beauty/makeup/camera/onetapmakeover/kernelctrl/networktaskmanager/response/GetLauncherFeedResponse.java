/*
 * Parses a launcher feed reply into a list of items that each hold a card id. The base constructor
 * parses the JSON and sets the status first, and only an OK reply reads the resultList array, so
 * getResultList returns null otherwise.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.renvivel.model.Model;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetLauncherFeedResponse extends BaseResponse {

    public static class ResultListItem extends Model {
        public String cardId;
    }

    private List<ResultListItem> resultList;

    public GetLauncherFeedResponse(String contentString) throws IOException, JSONException {
        super(contentString);
        if (status != YMKNetworkAPI.ResponseStatus.OK) return;
        // getJSONArray throws JSONException if an OK reply lacks resultList.
        resultList = Model.listFromJsonArray(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }
}
