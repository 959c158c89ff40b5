package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.makeup.MakeupCategory;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class CategoryResponse extends BaseResponse {
    private final String tag = "GetCategoryResponse";

    List<MakeupCategory> categories;

    /**
     * Leaves json and categories null with status OK, so getCategories returns null for this form.
     */
    public CategoryResponse() {
        super();
    }

    public CategoryResponse(final String response) throws IOException, JSONException {
        super(response);
        // A non-OK status gives an empty list, not null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            categories = new ArrayList<>();
            return;
        }

        // A missing categoryList key throws JSONException out of the constructor.
        final JSONArray jsonArray = json.getJSONArray("categoryList");
        final int length = jsonArray.length();
        categories = new ArrayList<>(length);

        // An entry that fails to parse is logged and skipped, so the list can be shorter than
        // categoryList.
        for (int i = 0; i < length; ++i) {
            try {
                categories.add(new MakeupCategory(jsonArray.getJSONObject(i)));
            } catch (Exception e) {
                Log.d(tag, "makeup category json parsing failed: " + jsonArray.getJSONObject(i), e);
            }
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }
}
