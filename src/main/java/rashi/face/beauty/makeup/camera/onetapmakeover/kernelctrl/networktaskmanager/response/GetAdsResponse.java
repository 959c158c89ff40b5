/*
 * Describes the ad configuration reply as nested models: a status and a list of results, each
 * pairing an ad unit id with its ad unit items, which carry an ad source, a source id, a per-day
 * show cap and a showInTimes count.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends BaseResponse {

    public static class Ads extends Model {
        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {
            public AdUnit adUnit;
            public ArrayList<AdUnitItem> adUnitItems;

            public static class AdUnitItem extends Model {
                public String adSource;
                public String adSourceId;
                public int showMaxTimesPerDay;
                public int showInTimes;
            }

            public static class AdUnit extends Model {
                public String adUnitID;
            }
        }
    }

}
