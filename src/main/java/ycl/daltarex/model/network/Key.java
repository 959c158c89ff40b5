/*
 * Holds the configuration the client needs after initialization, as a tree of nested Model
 * classes. The live, replay, message and gift groups hold endpoint strings, domain holds a write
 * value, and misc holds banner image data. Request code such as NetworkLive reads fields with
 * these same names from NetworkManager.keys and hands each string to HttpRequest as the request
 * target. Most of those calls check the string for null first, so an endpoint that stays null
 * makes its call fail instead of posting.
 */
package ycl.daltarex.model.network;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class Key {

    @SuppressWarnings("unused")
    public static class Init {
        /**
         * Top-level holder. Each nested class also extends Model, so every level of this tree is
         * the same kind of data object as the root.
         */
        public static class Response extends Model {
            public Domain domain;
            public Live live;
            public Replay replay;
            public Message message;
            public Gift gift;
            public Misc misc;

            /**
             * Each String here is the request target for the NetworkLive method of the same name;
             * for example, getStaticLiveInfo posts to the value of getStaticLiveInfo.
             */
            public static class Live extends Model {
                public String getLiveInfo;
                public String listLive;
                public String listEndedLive;
                public String startLive;
                public String prepareLive;
                public String stopLive;
                public String joinLive;
                public String leaveLive;
                public String changeLivePollStatus;
                public String createNormalLive;
                public String createTrainingLive;
                public String banUser;
                public String heartBeat;
                public String updateSnapshots;
                public String getStaticLiveInfo;
                public String listLiveViewer;
                public String listLauncherBanner;
                public String listVideoWall;
                public String getBrandInfo;
                public String logStatus;
                public String getCaptionOffsetByVideotime;
                public String logProductPurchase;
                public String updateLog;
                public String listNotification;
                public String listBrandLive;
            }

            public static class Gift extends Model {
                public String listGift;
                public String sendGift;
            }

            public static class Message extends Model {
                public String sendMsg;
                public String sendMessage;
                public String host;
                public String joinRoom;
            }

            /**
             * The replay calls in NetworkLive read their targets from this group, not from Live,
             * even though they also act on a liveId.
             */
            public static class Replay extends Model {
                public String replayJoinLive;
                public String replayLeaveLive;
                public String replayHeartBeat;
            }

            public static class Misc extends Model {
                public Banner banner;
                /**
                 * The element type names the sibling BrandBanner class declared directly under
                 * Response, not a class nested inside Misc.
                 */
                public ArrayList<Key.Init.Response.BrandBanner> brandList;

                public static class Banner extends Model {
                    public String launcherFeedImg;
                    public String launcherGirlImg;
                    public String scheduleTopImg;
                    public String scheduleImg;
                }

            }

            public static class Domain extends Model {
                public String write;
            }

            public static class BrandBanner extends Model {
                /**
                 * A boxed Long can stay null when the value is absent, where a primitive long
                 * would read as zero.
                 */
                public Long id;
                public String bannerUrl;
            }
        }
    }

}
