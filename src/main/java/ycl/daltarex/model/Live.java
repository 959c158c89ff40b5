/*
 * Data holders for live streaming: the Live record plus nested result types for live info, gifts,
 * quizzes, polls, captions, notifications, viewers and listings. Two error bases sit side by side:
 * BaseResponse with a string status and error code, and LiveResponse with a numeric error id;
 * other responses extend one of these or Model directly with their own status field. ListResult
 * adds a typed results list and total to BaseResponse, and several listings build on it. Many
 * fields carry defaults, so a fresh object reads 0, empty, false or a sentinel URL instead of
 * null.
 */
package ycl.daltarex.model;

import android.net.Uri;

import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;

import java.util.ArrayList;
import java.util.List;

import ycl.daltarex.pages.live.LiveRoomInfo;
import app.socket.msg.HostMessage;

/**
 * Status and status are two separate fields because Java names are case-sensitive: one is an
 * Integer that starts null, the other an int that starts 0.
 */
public class Live extends Model {
    public Integer expireTime;
    public Integer totalUsers;
    public Long length;
    public Uri shareAddr;
    public Integer onlineUsers;
    public Integer totalTickets;
    public String imageUrls;

    public String lookId;

    public String creatorCover;
    public String liveName;
    public Long liveId;
    public String title;

    public Long brandId;
    public Uri streamAddr;
    public String creatorName;
    public Long creatorId;
    public String createTime;
    public String comment;
    public Integer slot;
    public Long livetotalticket;
    public Uri lookbackAddr;
    public Uri pushAddr;
    public Integer roomId;
    public Integer Status;
    public String liveCity;


    public Long userId;
    public Uri pushUrl;

    public int status;

    public int visible;

    /**
     * Returns liveId, not a time, so a caller asking for the timestamp gets the live's id, or null
     * when liveId is unset.
     */
    @Override
    public Long getTimestamp() {
        return liveId;
    }

    /**
     * Shared status and error fields for most responses below; a different class from the
     * same-named ones nested in Gift and Message.
     */
    public static class BaseResponse extends Model {
        public String _status;

        public String errorCode;
        public String errorMessage;
    }

    /**
     * User here is the top-level ycl.daltarex.model.User.
     */
    public static class UserList extends LiveResponse {
        /**
         * Inherits errorId, errorMsg and expireTime from LiveResponse rather than the string
         * status of BaseResponse.
         */
        public ArrayList<User> users;
    }

    public static class Quiz extends Model {
        public final static String QUIZ_STATE_STARTED = "Started";
        public final static String QUIZ_STATE_END = "Ended";
        public final static String QUIZ_STATE_PENDING = "Pending";
        public final static String QUIZ_TIMING_AFTERSESSION = "AfterSession";
        public final static String QUIZ_TIMING_BEFOREEXPIRED = "BeforeExpired";
        public final static String QUIZ_TIMING_TRAINERCONTROL = "TrainerControl";
        public String quizExpireTime;
        /**
         * Starts at 0, so a new Quiz counts no answers, while hasQuiz and doneQuiz are boxed and
         * start null, not false.
         */
        public Long answerCount = 0l;
        public String quizStatus;
        public String quizTiming;
        public Boolean hasQuiz;
        public Boolean doneQuiz;
    };

    /**
     * Unlike Quiz, answerCount and done have no default and start null.
     */
    public static class Poll extends Model {
        public final static String STATE_STARTED = "Started";
        public final static String STATE_END = "Ended";
        public final static String STATE_PENDING = "Pending";
        public Long id;
        public Long answerCount;
        public String status;
        public String title;
        public Boolean done;
    };

    /**
     * Most fields start at 0, an empty string or false, so a fresh response needs no null checks
     * for them; brandUserId, pollUrl, enableCaption, skus, polls, quiz, quizUrl, snapshots and
     * snapshotsV2 have no default and start null.
     */
    static public class GetLiveInfoResponse extends Model {
        public Long liveId = 0l;
        public Long hostId = 0l;
        public String hostName = "";
        public String hostAvatarSmall = "";
        public String hostAvatar = "";
        public Long brandId = 0l;
        public Long brandUserId;
        public String circleType = "";
        public String title = "";
        public String description = "";
        public String startTime = "";
        public String endTime = "";
        public String status = "";
        public String type = "";
        /**
         * An unset pull URL reads as the LiveRoomInfo.INVALID_URL_STRING sentinel, as do
         * pullUrlSecure and replayUrl, while pollUrl starts null.
         */
        public String pullUrl = LiveRoomInfo.INVALID_URL_STRING;
        public String pollUrl;
        public String pullUrlSecure = LiveRoomInfo.INVALID_URL_STRING;
        public Long postId = 0l;
        public Long totalViewers = 0l;
        public Long currentViewers = 0l;
        public Long totalHearts = 0l;
        public Long duration = 0l;
        public Boolean remindMe = false;
        public Boolean enableCaption;
        public String replayUrl = LiveRoomInfo.INVALID_URL_STRING;
        public ArrayList<Sku> skus;
        public Boolean isBannerPromote = false;
        public Boolean isTrendingPromote = false;
        /**
         * hasSurvey, doneSurvey and highLatency are primitives, so a fresh response reads false
         * for them even while polls is null.
         */
        public boolean hasSurvey;
        public ArrayList<Poll> polls;
        public boolean doneSurvey;
        public Quiz quiz;
        public String quizUrl;
        public ArrayList<String> snapshots;
        public ArrayList<String> snapshotsV2;
        public boolean highLatency;
    }

    /**
     * Inherits every GetLiveInfoResponse field and default, adding a large avatar URL and two
     * flags that start false.
     */
    public static class VideoWallLiveInfo extends GetLiveInfoResponse {
        public String hostAvatarLarge = "";
        public Boolean isScheduleEntry = false;
        public Boolean isHot = false;
    }

    /**
     * Creation and modification times are Longs here, while the inherited startTime and endTime
     * stay strings.
     */
    public static class BrandLiveInfo extends GetLiveInfoResponse {
        public Long createdTime;
        public Long lastModified;
        public Size hostAvatarSize;
        public Size snapshotSize;
    }

    public static class Snapshot extends Model {
        public Long fileId;
        public String originalUrl;
    }

    public static class Sku extends Model {
        public String skuGUID = "";
        public String type = "";
        public String skuName = "";
        public String vendor = "";
        public String actionUrl = "";
        public String imageUrl = "";
    }

    public static class ShopInfo extends Model {
        public String image = "";
        public String url = "";
        public String text = "";
    }

    /**
     * Replay maps are held only as locations, some as Uri and some as String; SlideMap, LookInfo,
     * Makeup, TryLookMap and ReplayProductMap are nested here but no field of this class refers to
     * them.
     */
    public static class GetStaticLiveInfoResponse extends BaseResponse {
        public String surveyUrl;
        public List<RemainGift> remainGifts;
        public Uri replayMsgMap;
        public Uri replayProductMap;
        public String replayLookMap;
        public String replaySlideMap;
        public String brandLogo;
        public ArrayList<Sku> skus;
        public List<ShopInfo> shopInfo;
        public List<HistoryMsg> historyMsg;
        public SlideInfo slideInfo;
        public Uri downloadUrl;
        public List<String> productIds;
        public Boolean enableGift;
        public SpeechCaption speechCaption;

        /**
         * Both fields are primitives, so a missing value reads 0.
         */
        public static class RemainGift extends Model {
            public long id;
            public int remain;
        }

        /**
         * Reuses HostMessage.Info for info, so history entries share that socket message type.
         */
        static public class MsgData extends Model {
            public String action;
            public HostMessage.Info info;
        }

        static public class HistoryMsg extends Model {
            public String type;
            public MsgData data;
        }

        public static class SlideMap extends Model {
            public JSONMap<String> slides;
        }

        public static class Slide extends Model {
            public Long fileId;
            public String path;
        }

        public static class SlideInfo extends Model {
            public String domain;
            public ArrayList<Slide> slides;
        }

        public static class LookInfo extends Model {
            public String currentType;
            public String lookGUID;
            public String downloadUrl;
            public ArrayList<Makeup> makeups;
            public String imageUrl;
        }

        public static class Makeup extends Model {
            public String type;
            public String subtype;
            public String patternGuid;
            public String skuItemGuid;
            public String skuGuid;
        }

        public static class TryLookMap extends Model {
            public JSONMap<LookInfo> lookGUIDs;
        }

        public static class ReplayProductMap extends Model {
            public JSONMap<String> products;
        }
    }

    /**
     * Inside Live, Gift names the nested Live.Gift below, not the top-level
     * ycl.daltarex.model.Gift.
     */
    public static class GiftList extends LiveResponse {
        public ArrayList<Gift> gifts;
    }

    /**
     * Ordering uses gold and equality uses id, so gifts with the same gold sort as ties even when
     * their ids differ.
     */
    public static class Gift extends Model implements Comparable {

        public ArrayList<Integer> cl;
        public String image;
        public String name;
        public Integer gold;
        public Integer exp;
        public Integer id;
        public Integer type;
        public String icon;

        @Override
        public int compareTo(Object anotherGift) {
            return compareGold((Gift)anotherGift);
        }

        public int compareGold(Gift anotherGift) {
            // When either gold is null the result is 0, a tie; otherwise gold 10 against 25 gives
            // a negative result and 10 sorts first.
            return (gold == null || anotherGift.gold == null) ? 0 : gold.compareTo(anotherGift.gold);
        }

        @Override
        public boolean equals(Object gift) {
            // A gift with a null id equals nothing; otherwise only the ids are compared, so gold,
            // name and type play no part.
            return (gift instanceof Gift && id != null && id.equals(((Gift) gift).id));
        }

        @Override
        public int hashCode() {
            // Equal gifts share a non-null id, so they get the same hash.
            return Defaults.orZero(id);
        }
    }

    /**
     * ListResult here is the Live.ListResult declared below, so this holds the BaseResponse status
     * plus a results list of Live.Gift and an Integer totalSize.
     */
    public static class GiftListEx extends ListResult<Gift> {
    }

    public static class GiftResponse extends LiveResponse {
        public Integer gold;
    }

    public static class CaptionOffsetResponse extends Model {
        public String _status;
        public int captionOffset;
    }

    /**
     * Extends Model directly, so it has a _status but no errorCode or errorMessage.
     */
    public static class ListLauncherBannerResponse extends Model {
        public String _status;
        public ArrayList<GetLiveInfoResponse> results;
    }

    public static class BrandInfo extends Model {
        public String _status;
        public ArrayList<BrandInfoResult> result;

        public static class LikeInfo extends Model {
            public String domain;
            public ArrayList<String> images;
        }

        public static class BrandInfoResult extends Model {
            public String brandUserId;
            public String fontPath;
            public LikeInfo likeInfo;
        }
    }

    /**
     * Holds two lists of Live: results, inherited from ListResult, and its own lives field.
     */
    public static class LiveList extends ListResult<Live> {
        public ArrayList<Live> lives;
    }

    public static class Notification extends Model {
        public Long hostId;
        public Long liveId;
        public String title;
        public Long brandUserId;
        public String startTime;
        public Long notifyOffset;
        public String notifyMsg;
    }

    public static class ListNotificationResponse extends Model {
        public String _status;
        public ArrayList<Notification> notifications;
    }

    static public class ReplayCaptionOffset extends Model {
        public Integer offset;
    }

    /**
     * offset appears both here and in the nested CaptionLive; the two are separate fields.
     */
    static public class SpeechCaption extends Model {
        public static class Lang extends Model {
            public String def;
            public List<String> langs;
        }

        static public class CaptionLive extends Model {
            public String prefix;
            public List<String> langs;
            public Integer offset;
        }

        public String captionDownloadUrl;
        public Integer offset;
        public CaptionLive  live;
        public Lang     lang;
        public Uri      replayMap;
        public String   replayFileName;
    }


    public static class MessageOffset extends Model {
        /**
         * Starts at 0, as do the next two fields, unlike Message.MsgOffset whose matching fields
         * start null; totalHearts has no default.
         */
        public Long hi = 0l;
        public Long me = 0l;
        public Long lo = 0l;
        public Long totalHearts;
    }

    public static class CaptionDownloadResponse extends Model {
        public String text;
        public String videoTime;
    }

    /**
     * Error base with a numeric errorId, used by UserList, GiftList and GiftResponse in place of
     * BaseResponse.
     */
    public static class LiveResponse extends Model {
        public Integer errorId;
        public String errorMsg;
        public Integer expireTime;
    }

    public static class JoinLiveResponse extends BaseResponse {
        public String pullUrl;
        public String downloadUrl;
        public MessageOffset msgOffset;
        public SpeechCaption speechCaption;
    }

    public static class StartLiveResponse extends BaseResponse {
        public String pullUrl;
    }

    public static class HeartBeatResponse extends BaseResponse {
        public Integer nextTimeout;
    }

    /**
     * Adds a typed results list and an Integer total to BaseResponse; T must extend Model.
     */
    public static class ListResult<T extends Model> extends BaseResponse {
        public ArrayList<T> results;
        public Integer totalSize;
    }

    public static class ListLiveResponse extends ListResult<Live> {
        /**
         * These results and totalSize hide the inherited ListResult fields: through a
         * ListLiveResponse reference code sees GetLiveInfoResponse items and a Long total, while
         * through a ListResult<Live> reference it sees the inherited fields, which are separate.
         */
        public ArrayList<GetLiveInfoResponse> results;
        public Long totalSize;
    }

    public static class ListLiveViewerResponse extends BaseResponse {
        public List<Viewer> results;
    }

    /**
     * totalSize is a Long here and in ListLiveResponse but an Integer in ListResult.
     */
    public static class ListBrandLiveResponse extends BaseResponse {
        public ArrayList<BrandLiveInfo> results;
        public Long totalSize;
    }

    public static class ListVideoWallResponse extends BaseResponse {
        public ArrayList<VideoWallLiveInfo> results;
        /**
         * A primitive, so it reads 0 when never set.
         */
        public int featuredVideoCount;
        public Long totalSize;
        public String testCase;
    }

    public static class Viewer extends Model {
        public Long userId;
        public String displayName;
        public String avatarUrl;
    }
}
