/*
 * Resolves event data for a launch intent and manages the before/after collage images for event
 * screens. A deep link's EventId and EventType are copied into the intent. queryEventAndRun either
 * builds a free-gift Event locally or fetches the event from the server, stores contest events on
 * the intent under EVENT_INFO, and then runs a callback. getEventInfo reads that Event back. The
 * collage helpers render images from the edit session or the live preview and cache the "before"
 * buffer under key -10 and the "after" buffer under key -11 in ViewEngine; hasCollageBitmap and
 * clearCollageCache work on those same keys.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.core.ImageBufferBridge;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.EventsResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.BrandCampaignPreferences;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.EditSession;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status.StatusManager;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.ViewEngine;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.AiBaImageCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.brandcampaign.ShareUtils;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs.SaveMyLookCollageShareDialog;

public class EventUnit {

    /**
     * The one id this instance asks the server about in fetchEvent. It is fixed for the life of
     * the instance.
     */
    private final String eventId;

    public EventUnit(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Uses the same "EventId" and "EventType" keys that queryEventAndRun reads back. EventType is
     * copied only when supportTypeOnly is set; without it, queryEventAndRun resolves the type to
     * NONE and falls through to the server fetch.
     */
    public static void addEventExtras(Intent intent, Uri deepLink, boolean supportTypeOnly) {
        ActivityHelper.putExtra(intent, "EventId", deepLink.getQueryParameter("EventId"));
        if (supportTypeOnly) {
            ActivityHelper.putExtra(intent, "EventType", deepLink.getQueryParameter("EventType"));
        }
    }

    /**
     * Writes under the same EVENT_INFO key that getEventInfo reads.
     */
    private static void putEventInfo(Intent intent, Event eventInfo) {
        intent.putExtra(EVENT_INFO, eventInfo);
    }

    /**
     * Never returns null. A null intent or an absent extra yields Event.EMPTY, whose type resolves
     * to NONE, so callers can call getters without checks.
     */
    public static Event getEventInfo(Intent intent) {
        if (intent != null && intent.getParcelableExtra(EVENT_INFO) != null) {
            return intent.getParcelableExtra(EVENT_INFO);
        }
        return Event.EMPTY;
    }

    /**
     * The dialog and its arguments are built first. It is shown only if the activity passes
     * HangupFilters, is a FragmentActivity, has a live fragment manager and has not saved its
     * state. Otherwise the method returns silently, the dialog is dropped, and onDismissListener
     * never fires.
     */
    public static void showSaveMyLookDialog(@NonNull Activity activity, PanelDataCenter.LookType lookType, SaveMyLookCollageShareDialog.Mode mode, DialogInterface.OnDismissListener onDismissListener) {
        SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(mode.getKey(), true);
        bundle.putString("eventId", getEventIdForMode(activity, mode));
        dialog.setLookType(lookType);
        dialog.setArguments(bundle);
        dialog.init();
        dialog.setDismissListener(onDismissListener);
        if (!HangupFilters.forActivity(activity).pass() || !(activity instanceof FragmentActivity)) {
            return;
        }

        FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (supportFragmentManager == null || supportFragmentManager.isDestroyed()) {
            return;
        }

        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        String dialogTag = "SaveMyLookCollageShareDialog";
        // Removing any earlier dialog with the same tag in the same transaction keeps at most one
        // of these dialogs on screen.
        Fragment prev = supportFragmentManager.findFragmentByTag(dialogTag);
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }

        // DialogFragment.show commits the transaction, and committing after state is saved throws
        // IllegalStateException. In that case nothing is committed, and an earlier dialog found
        // above also stays.
        if (!supportFragmentManager.isStateSaved()) {
            fragmentTransaction.addToBackStack(null);
            dialog.show(fragmentTransaction, dialogTag);
        }
    }

    @NonNull
    private static String getEventIdForMode(@NonNull Activity activity, SaveMyLookCollageShareDialog.Mode mode) {
        switch (mode) {
            case BRAND_CAMPAIGN:
                return BrandCampaignPreferences.getInstance().getEventId();
            case BC_CONTEST: {
                Event eventInfo = EventUnit.getEventInfo(activity.getIntent());
                if (eventInfo == null) {
                    return "";
                }
                return eventInfo.getEventId();
            }
            default:
                return "";
        }
    }

    /**
     * Intent extra key shared by putEventInfo and getEventInfo.
     */
    private static final String EVENT_INFO = "EVENT_INFO";

    /**
     * Returns without running the callback when the intent or its extras are null. Past that
     * check, the callback runs once on every path. The free-gift and empty-id paths run it
     * synchronously. The fetch path runs it from doFinally on the main thread after success or
     * failure.
     */
    public static void queryEventAndRun(@NonNull final Intent intent, @Nullable final Runnable callback) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        final String eventId = bundle.getString("EventId");
        String eventType = bundle.getString("EventType");
        // fromKey matches case-insensitively. A null or unknown EventType becomes NONE and goes on
        // to the eventId check.
        Event.Type type = Event.Type.fromKey(eventType);
        switch (type) {
            case FREE_GIFT:
                // A free-gift event is built locally with no network call. It has no slogan, no
                // share text and no collage, and its post title comes from a string resource.
                String slogan = "";
                String shareButtonText = "";
                String defaultPostTitle = Globals.getInstance().getString(R.string.create_my_look);
                boolean hasCollage = false;
                Event freeGiftEventInfo = new Event(eventId, eventType, slogan, shareButtonText, defaultPostTitle, hasCollage);
                putEventInfo(intent, freeGiftEventInfo);
                if (callback != null) {
                    callback.run();
                }
                return;
            default:
                break;
        }

        // With no id there is nothing to fetch, so only the callback runs.
        if (TextUtils.isEmpty(eventId)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        // observeOn moves the result to the main thread, so putEventInfo and the callback both run
        // there.
        new EventUnit(eventId)
                .fetchEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                })
                .subscribe(new Consumer<Event>() {
                    @Override
                    public void accept(Event eventInfo) throws Exception {
                        // Only contest events are attached to the intent. Brand-campaign events
                        // are handed to preferences inside fetchEvent, and any other type is
                        // discarded.
                        if (eventInfo != null && eventInfo.getType() == Event.Type.BC_CONTEST) {
                            putEventInfo(intent, eventInfo);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged. The callback still runs through doFinally, so
                        // callers proceed with no EVENT_INFO extra.
                        Log.e("EventUnit", "queryEvents onFailure", throwable);
                    }
                });
    }

    /**
     * Asks for the status of a one-element id set and maps the response to the Event for eventId.
     * If the id is absent from the response, the result is Event.EMPTY.
     */
    private Single<Event> fetchEvent() {
        return RequestBuilderHelper.fetchEventStatuses(Collections.singleton(eventId))
                .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .map(new Function<EventsResponse, Event>() {
                    @Override
                    public Event apply(EventsResponse result) throws Exception {
                        Log.d("EventUnit", "queryEvents onSuccess");

                        Map<String, Event> events = result.getEvents();
                        Event event = Event.EMPTY;
                        // If the map holds the id with a null value, event becomes null. That
                        // skips the brand-campaign step, and a null returned from an RxJava 2 map
                        // is delivered as a NullPointerException to the error consumer.
                        if (events.containsKey(eventId)) {
                            event = events.get(eventId);
                        }

                        // Brand-campaign events are passed to preferences here as a side effect,
                        // before any subscriber sees the result.
                        if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN) {
                            BrandCampaignPreferences.getInstance().handleEventAsync(event);
                        }

                        return event;
                    }
                });
    }

    /**
     * Non-forced refresh, so the photo path below is taken unless the edit data is in event mode.
     */
    public static void refreshEventView() {
        refreshEventPanel(false);
    }

    /**
     * When not forced and the edit data is not in event mode, "before" is re-rendered from the
     * session's original image and "after" from its current engine image. Otherwise "before" still
     * comes from the original, but "after" comes from the live camera preview.
     */
    public static void refreshEventPanel(boolean forceForLiveMakeup) {
        if (!forceForLiveMakeup && !isEventMode(KernelAccess.getEditData())) {
            getCollageBitmap();
            long imageId = StatusManager.getInstance().getImageId();
            EditSession imageState = StatusManager.getInstance().getImageState(imageId);
            renderAfterBitmap(imageState.getSessionState().acquireEngineImage());
        } else {
            pushLiveCollage();
        }
    }

    /**
     * Unlike getCollageBitmap, this takes "before" from the session's current engine image, not
     * the original state. The cached main bitmap becomes the "after" slot, even though its local
     * variable is named before.
     */
    public static void setupEventCollage() {
        long imageId = StatusManager.getInstance().getImageId();
        EditSession imageState = StatusManager.getInstance().getImageState(imageId);
        renderBeforeBitmap(imageState.getSessionState().acquireEngineImage());

        BitmapInput before = new BitmapInput();
        before.setSource(AiBaImageCache.getMainBitmap());
        renderAfterBitmap(before);
    }

    /**
     * Any one of consultation photo sharing, an enabled highlight or a visible look puts the edit
     * data in event mode.
     */
    public static boolean isEventMode(@NonNull MakeupState editData) {
        return ConsultationModeUnit.hasPhotoSharing() || editData.isHighlightEnabled() || editData.hasVisibleLook();
    }


    /**
     * Refreshes slot -10 from the original image and then caches the live preview under -11. The
     * local input is released right after caching, the same pattern renderAfterBitmap follows.
     */
    private static void pushLiveCollage() {
        getCollageBitmap();
        BitmapInput update = new BitmapInput();
        update.setSource(LiveMakeupCtrl.getPreviewImage());
        ViewEngine.getInstance().cacheBuffer(-11L, update);
        update.release();
    }

    /**
     * Returns null when the session has no original state or that state yields no engine image; in
     * that case slot -10 is left untouched. Otherwise it returns renderBeforeBitmap's result,
     * which can also be null if conversion fails.
     */
    public static Bitmap getCollageBitmap() {
        long imageId = StatusManager.getInstance().getImageId();
        EditSession imageState = StatusManager.getInstance().getImageState(imageId);
        BitmapInput before = imageState.getOriginalState() != null ? imageState.getOriginalState().acquireEngineImage() : null;

        if (before == null) {
            return null;
        }

        return renderBeforeBitmap(before);
    }

    /**
     * The input is always released in finally, even when conversion or caching throws, so callers
     * must not use before afterwards. A null bitmap is reported through Log.wtf as an
     * out-of-memory case.
     */
    private static Bitmap renderBeforeBitmap(@NonNull BitmapInput before) {
        Bitmap beforeBitmap;
        try {
            beforeBitmap = ImageBufferBridge.toBitmap(before.getImageBuffer());
            if (beforeBitmap == null) {
                Log.wtf("EventUnit", "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            // The buffer is cached even when bitmap conversion returned null, so hasCollageBitmap
            // can report true while this call returned null.
            ViewEngine.getInstance().cacheBuffer(-10L, before);
        } finally {
            before.release();
        }

        return beforeBitmap;
    }

    @Nullable
    public static Bitmap renderAfterBitmap(@Nullable BitmapInput update) {
        if (update == null) {
            return null;
        }

        Bitmap updateBitmap;
        try {
            updateBitmap = ImageBufferBridge.toBitmap(update.getImageBuffer());
            if (updateBitmap == null) {
                Log.wtf("EventUnit", "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().cacheBuffer(-11L, update);
        } finally {
            update.release();
        }

        return updateBitmap;
    }

    /**
     * Drops both collage slots, before (-10) and after (-11).
     */
    public static void clearCollageCache() {
        ViewEngine.getInstance().removeCachedBuffer(-10L, false);
        ViewEngine.getInstance().removeCachedBuffer(-11L, false);
    }

    /**
     * The cached buffer is released at once because only its presence matters. Only slot -10 is
     * checked, so this is true even if the after slot is empty.
     */
    public static boolean hasCollageBitmap() {
        boolean hasBitmap;
        BitmapInput bitmapInput = null;
        try {
            bitmapInput = ViewEngine.getInstance().getCachedBuffer(-10L);
        } finally {
            if (bitmapInput != null) {
                bitmapInput.release();
            }
        }
        hasBitmap = bitmapInput != null;
        return hasBitmap;
    }

    /**
     * Brand-campaign mode wins regardless of the intent. Otherwise the result is true only when
     * the intent carries a BC_CONTEST Event, and a null intent gives false through Event.EMPTY.
     */
    public static boolean shouldShowBcContest(Intent intent) {
        boolean isBrandCampaign = BrandCampaignPreferences.getInstance().isBrandCampaignMode();
        if (isBrandCampaign) {
            return true;
        }
        Event eventInfo = getEventInfo(intent);
        return eventInfo.getType() != Event.Type.BC_CONTEST ? false : true;
    }

    /**
     * Event data built from server JSON, built locally, or read from a parcel. The type is kept as
     * its raw string and resolved on every getType call.
     */
    public static class Event implements Parcelable {

        /**
         * All fields blank, so getType yields NONE and getFirstShareTo yields ShareTo.EMPTY.
         */
        public static final Event EMPTY = new Event("", "", "", "", "", false);
        public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel source) {
                return new Event(source);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };
        private final boolean hasCollage;
        private String eventId = "";
        private String type = "";
        private String slogan = "";
        private String shareButton = "";
        private String defaultPostTitle = "";
        /**
         * Never null after any constructor. It is empty or filled from JSON or a parcel; the
         * parcel version comes from Arrays.asList and is fixed-size.
         */
        private List<ShareTo> shareToList;

        /**
         * Fields are read in exactly the order writeToParcel writes them, so both methods must
         * change together.
         */
        protected Event(Parcel in) {
            this.eventId = in.readString();
            this.type = in.readString();
            this.slogan = in.readString();
            this.shareButton = in.readString();
            this.defaultPostTitle = in.readString();
            this.hasCollage = in.readByte() != 0;
            Parcelable[] parcelableArray = in.readParcelableArray(ShareTo.class.getClassLoader());
            // writeToParcel writes null for an empty list, so null maps back to an empty list
            // here.
            if (parcelableArray != null) {
                this.shareToList = Arrays.asList(Arrays.copyOf(parcelableArray, parcelableArray.length, ShareTo[].class));
            } else {
                this.shareToList = Collections.emptyList();
            }
        }

        public Event(String eventId, String type, String slogan, String shareButton, String defaultPostTitle, boolean serverHasCollage) {
            this.eventId = eventId;
            this.type = type;
            this.slogan = slogan;
            this.shareButton = shareButton;
            this.defaultPostTitle = defaultPostTitle;
            this.hasCollage = serverHasCollage;
            this.shareToList = Collections.emptyList();
        }

        /**
         * Missing string keys become "" and a missing hasCollage becomes false. The shareTo array
         * is required, though: getJSONArray throws JSONException if it is absent or not an array,
         * as does a non-object element.
         */
        public Event(JSONObject jsonObject) throws JSONException {
            this(jsonObject.optString("eventId"),
                    jsonObject.optString("type"),
                    jsonObject.optString("eventSlogan"),
                    jsonObject.optString("shareButton"),
                    jsonObject.optString("defaultPostTitle"),
                    jsonObject.optBoolean("hasCollage", false));
            JSONArray shareToArray = jsonObject.getJSONArray("shareTo");
            this.shareToList = new ArrayList<>();
            for (int i = 0; i < shareToArray.length(); i++) {
                this.shareToList.add(new ShareTo(shareToArray.getJSONObject(i)));
            }
        }

        boolean hasCollage() {
            return hasCollage;
        }

        public String getShareButton() {
            return shareButton;
        }

        /**
         * Re-parsed on every call. An unrecognised or empty stored string gives NONE.
         */
        public Type getType() {
            return Type.fromKey(this.type);
        }

        public String getEventId() {
            return eventId;
        }

        public String getSlogan() {
            return slogan;
        }

        public String getDefaultPostTitle() {
            return defaultPostTitle;
        }

        /**
         * Returns the first share target, or ShareTo.EMPTY rather than null when the list is
         * empty.
         */
        public ShareTo getFirstShareTo() {
            return shareToList.isEmpty() ? ShareTo.EMPTY : shareToList.get(0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.eventId);
            dest.writeString(this.type);
            dest.writeString(this.slogan);
            dest.writeString(this.shareButton);
            dest.writeString(this.defaultPostTitle);
            dest.writeByte(this.hasCollage ? (byte) 1 : 0);
            // toArray returns Object[], so the array is copied into a ShareTo[] for the parcel. An
            // empty list is written as null.
            Object[] shareToListArray = this.shareToList.toArray();
            dest.writeParcelableArray(CollectionUtils.isEmpty(shareToListArray) ? null : Arrays.copyOf(shareToListArray, shareToListArray.length, ShareTo[].class), flags);
        }

        /**
         * Type of an event
         */
        public static enum Type {
            BC_CONTEST("BCContest"),
            BRAND_CAMPAIGN("BrandCampaign"),
            FREE_GIFT("FreeGift"),
            NONE("None");

            private final String key;

            private Type(String key) {
                this.key = key;
            }

            /**
             * Case-insensitive match against each key. For example "bccontest" gives BC_CONTEST,
             * while null or "Other" gives NONE.
             */
            public static Type fromKey(String type) {
                for (Type type2 : values()) {
                    if (type2.key.equalsIgnoreCase(type)) {
                        return type2;
                    }
                }
                return NONE;
            }
        }
    }

    /**
     * ShareTo employed by Event, to capture the where to post
     */
    public static class ShareTo implements Parcelable {

        /**
         * Rebuilds a ShareTo from a parcel through the parcel constructor.
         */
        public static final Parcelable.Creator<ShareTo> CREATOR = new Parcelable.Creator<ShareTo>() {
            @Override
            public ShareTo createFromParcel(Parcel source) {
                return new ShareTo(source);
            }

            @Override
            public ShareTo[] newArray(int size) {
                return new ShareTo[size];
            }
        };
        /**
         * Its blank type matches no Type key, so getShareType returns Type.NONE.
         */
        private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");
        private String type = "";
        private String pageId = "";
        private String storyId = "";
        private String contestId = "";
        private String hashTag = "";

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        ShareTo(Parcel in) {
            this.type = in.readString();
            this.pageId = in.readString();
            this.storyId = in.readString();
            this.contestId = in.readString();
            this.hashTag = in.readString();
        }

        /**
         * The fourth argument is stored as contestId, which both getContestId and getId return.
         */
        ShareTo(String type, String pageId, String storyId, String caption, String hashTag) {
            this.type = type;
            this.pageId = pageId;
            this.storyId = storyId;
            this.contestId = caption;
            this.hashTag = hashTag;
        }

        /**
         * Missing keys become "", which leaves the page id type as NONE and the share type as NONE
         * unless a matching type string is present.
         */
        ShareTo(JSONObject jsonObject) {
            this(jsonObject.optString("type"),
                    jsonObject.optString("pageId"),
                    jsonObject.optString("storyId"),
                    jsonObject.optString("contestId"),
                    jsonObject.optString("hashTag"));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeString(this.pageId);
            dest.writeString(this.storyId);
            dest.writeString(this.contestId);
            dest.writeString(this.hashTag);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        String getContestId() {
            return contestId;
        }

        /**
         * Both the type string and the page id must match. For example "FBPost" with pageId "me"
         * gives FACEBOOK_ME, but "FBPost" with an empty pageId gives NONE. "Twitter" with pageId
         * "123" parses as ME and also gives NONE.
         */
        public Type getShareType() {
            return Type.find(this.type, PageIdType.parse(this.pageId));
        }

        public String getPageId() {
            return pageId;
        }

        public String getStoryId() {
            return storyId;
        }

        public String getHashTag() {
            return hashTag;
        }

        /** The contest the share goes to (its id as text), "" without one. */
        public String getId() {
            return contestId;
        }

        /**
         * Type of page id
         */
        public static enum PageIdType {
            ME("me"),
            NONE("none");
            private final String key;

            private PageIdType(String key) {
                this.key = key;
            }

            /**
             * The exact keys "me" and "none" match case-insensitively. Any other text counts as
             * ME, and null or empty counts as NONE; for example "12345" gives ME.
             */
            public static PageIdType parse(String targetType) {
                for (PageIdType type : PageIdType.values()) {
                    if (type.key.equalsIgnoreCase(targetType)) {
                        return type;
                    }
                }
                return TextUtils.isEmpty(targetType) ? NONE : ME;
            }
        }

        /**
         * Type of a sharedTo
         */
        public static enum Type {
            /**
             * Only this target requires a page id. Every other target requires the page id to be
             * empty or "none".
             */
            FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
            TWITTER("Twitter", ShareUtils.Target.TWITTER, PageIdType.NONE),
            INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
            WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
            WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),
            NONE("None", ShareUtils.Target.NONE, PageIdType.NONE);

            private final String key;
            private final ShareUtils.Target target;
            private final PageIdType pageIdType;

            private Type(String key, ShareUtils.Target target, PageIdType pageIdType) {
                this.key = key;
                this.target = target;
                this.pageIdType = pageIdType;
            }

            /**
             * Returns the first constant whose key matches case-insensitively and whose page id
             * type is identical. Otherwise it returns NONE.
             */
            public static Type find(String type, PageIdType pageIdType) {
                for (Type value : values()) {
                    if (value.key.equalsIgnoreCase(type) && pageIdType == value.pageIdType) {
                        return value;
                    }
                }
                return NONE;
            }

            public String getKey() {
                return key;
            }

            /**
             * The share target used by the sharing code for this type; NONE maps to the NONE
             * target.
             */
            public ShareUtils.Target getTarget() {
                return target;
            }
        }

    }
}
