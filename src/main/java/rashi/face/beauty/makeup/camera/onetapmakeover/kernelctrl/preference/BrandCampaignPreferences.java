/*
 * Holds the settings of a brand campaign (mode flag, look ids, event id, share target fields,
 * slogan, button text, hash tag) in a preferences store that is migrated once from an older store
 * through CopyablePreferences. Writes come in through handleUriAsync or handleEventAsync and are
 * chained behind the static pendingChain. Every public getter first waits on that same chain, then
 * reads under the shared read lock. initialize swaps in a chain that wipes the campaign keys, so
 * reads and writes that attach to the chain after that call run only once the wipe has finished.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference;

import android.net.Uri;

import com.google.common.collect.ImmutableSet;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;
import com.pf.common.utility.StringUtils2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.EventUnit;

public final class BrandCampaignPreferences extends CopyablePreferences {

    /**
     * Static, so all threads share it. It starts completed, so calls made before initialize go
     * ahead at once. Getters block on it, setters subscribe to it, and initialize replaces it, so
     * each call attaches to whichever chain is current at that moment.
     */
    private static Completable pendingChain = Completable.complete();
    /**
     * The keys migrated from the old store to the new one, and the only keys clearAll removes from
     * the old store when migration hasn't happened yet.
     */
    private static final Set<String> campaignKeys = ImmutableSet.of(
            "IS_BRAND_CAMPAIGN_MODE",
            "BRAND_CAMPAIGN_LOOK_ID",
            "BRAND_CAMPAIGN_EVENT_ID",
            "BRAND_CAMPAIGN_FACEBOOK_PAGE_ID",
            "BRAND_CAMPAIGN_FACEBOOK_STORY_ID",
            "BRAND_CAMPAIGN_SHARE_TYPE",
            "BRAND_CAMPAIGN_EVENT_SLOGAN",
            "BRAND_CAMPAIGN_SHARE_BUTTON_TEXT",
            "BRAND_CAMPAIGN_HASH_TAG"
    );

    private static final class SingletonHolder {
        private static final BrandCampaignPreferences instance = new BrandCampaignPreferences();
    }

    public static BrandCampaignPreferences getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The old store is the one from PreferenceHelper; the new store and the copy flag each live in
     * their own named store.
     */
    private BrandCampaignPreferences() {
        super(new CopyablePreferences.Builder()
                .setOldPreferences(PreferenceHelper.getPreferences())
                .setNewPreferences(new PreferencesWrapper("BrandCampaignPreferences"))
				.setCopyOnceFlagPreferences(new PreferencesWrapper("BrandCampaignCopyOnceFlagPreferences"))
                .setKeysForCopying(campaignKeys));
    }

    /**
     * Defers the write until pendingChain has completed; the other Async setters below follow the
     * same pattern.
     */
    private void setBrandCampaignModeAsync(final boolean mode) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setBrandCampaignMode(mode)));
    }

    private void setBrandCampaignMode(boolean isBrandCampaignMode) throws Exception {
        putBooleanAndCommit("IS_BRAND_CAMPAIGN_MODE", isBrandCampaignMode);
    }

    /**
     * Blocks the caller until pendingChain finishes, so a pending wipe from initialize is never
     * read past; returns false when nothing is stored.
     */
    public boolean isBrandCampaignMode() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getBoolean("IS_BRAND_CAMPAIGN_MODE", false);
        } finally {
            unlockRead();
        }
    }

    /**
     * Queues the value as the look id behind pendingChain; handleUri passes the Guid query
     * parameter here.
     */
    private void requireKey(final String key) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> {
            setLookId(key);
        }));
    }

    private void setLookId(final String lookId) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_LOOK_ID", lookId);
    }

    /**
     * Reads the comma-separated look ids, drops any that PanelDataCenter reports as unavailable,
     * and returns the rest in reverse order. For a stored "a,b,c" with b unavailable, the result
     * is [c, a]. An empty or missing value gives an empty list.
     */
    public List<String> getLookIds() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            String lookId = getString("BRAND_CAMPAIGN_LOOK_ID", "");
            List<String> ret = new ArrayList<>();
            if (StringUtils2.isEmpty(lookId))
                return ret;

            for (String s : lookId.split(",")) {
                if (PanelDataCenter.isLookAvailable(s)) {
                    ret.add(s);
                }
            }
            Collections.reverse(ret);
            return ret;
        } finally {
            unlockRead();
        }
    }

    /**
     * Doesn't block the caller: the Single waits for pendingChain to complete and then computes
     * the list with getLookIds.
     */
    public Single<List<String>> observeLookIds() {
        return pendingChain.toSingle(this::getLookIds);
    }

    private void setEventIdAsync(final String eventId) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> {
            setEventId(eventId);
        }));
    }

    private void setEventId(final String eventId) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_EVENT_ID", eventId);
    }

    public String getEventId() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getString("BRAND_CAMPAIGN_EVENT_ID", "");
        } finally {
            unlockRead();
        }
    }

    private void setFacebookPageIdAsync(final String fbPageId) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setFacebookPageId(fbPageId)));
    }

    private void setFacebookPageId(final String fbPageId) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_FACEBOOK_PAGE_ID", fbPageId);
    }

    public String getFacebookPageId() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getString("BRAND_CAMPAIGN_FACEBOOK_PAGE_ID", "");
        } finally {
            unlockRead();
        }
    }

    private void setFacebookStoryIdAsync(final String fbStoryId) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setFacebookStoryId(fbStoryId)));
    }

    private void setFacebookStoryId(final String fbStoryId) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_FACEBOOK_STORY_ID", fbStoryId);
    }

    private void setShareTypeAsync(final EventUnit.ShareTo.Type type) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setShareType(type)));
    }

    private void setShareType(final EventUnit.ShareTo.Type type) throws Exception {
        // Stores the type's string key rather than the enum, so getShareType returns that key, or
        // an empty string when nothing is stored.
        putStringAndCommit("BRAND_CAMPAIGN_SHARE_TYPE", type.getKey());
    }

    public String getShareType() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getString("BRAND_CAMPAIGN_SHARE_TYPE", "");
        } finally {
            unlockRead();
        }
    }

    private void setEventSloganAsync(final String eventSlogan) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setEventSlogan(eventSlogan)));
    }

    private void setEventSlogan(final String eventSlogan) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_EVENT_SLOGAN", eventSlogan);
    }

    public String getEventSlogan() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getString("BRAND_CAMPAIGN_EVENT_SLOGAN", "");
        } finally {
            unlockRead();
        }
    }

    private void setShareButtonTextAsync(final String shareButton) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setShareButtonText(shareButton)));
    }

    private void setShareButtonText(final String shareButton) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_SHARE_BUTTON_TEXT", shareButton);
    }

    public String getShareButtonText() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getString("BRAND_CAMPAIGN_SHARE_BUTTON_TEXT", "");
        } finally {
            unlockRead();
        }
    }

    private void setHashTagAsync(final String hashTag) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> setHashTag(hashTag)));
    }

    private void setHashTag(final String hashTag) throws Exception {
        putStringAndCommit("BRAND_CAMPAIGN_HASH_TAG", hashTag);
    }

    public String getHashTag() {
        pendingChain.blockingAwait();
        lockRead();
        try {
            return getString("BRAND_CAMPAIGN_HASH_TAG", "");
        } finally {
            unlockRead();
        }
    }

    public void handleUriAsync(final Uri uri) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> handleUri(uri)));
    }

    /**
     * Runs behind pendingChain. It clears the stored values first, so nothing from an earlier
     * campaign survives, and only then queues the link's Guid query parameter as the look id.
     */
    private void handleUri(final Uri uri) throws Exception {
        lockRead();
        try {
            clearAndCommit();
            requireKey(uri.getQueryParameter("Guid"));
        } finally {
            unlockRead();
        }
    }

    public void handleEventAsync(final EventUnit.Event event) {
        pendingChain.subscribe(RxSchedulers.subscriber(() -> handleEvent(event)));
    }

    /**
     * Copies one event into the store. The mode flag is true only for BRAND_CAMPAIGN events, and
     * the page id, story id, share type and hash tag all come from the event's first share target.
     * Each field goes through its own async setter and is written separately, not as one unit.
     * Unlike handleUri, nothing is cleared first, so the look id keeps its earlier value.
     */
    private void handleEvent(final EventUnit.Event event) throws Exception {
        lockRead();
        try {
            setBrandCampaignModeAsync(event.getType() == EventUnit.Event.Type.BRAND_CAMPAIGN);
            setEventIdAsync(event.getEventId());
            setFacebookPageIdAsync(event.getFirstShareTo().getPageId());
            setFacebookStoryIdAsync(event.getFirstShareTo().getStoryId());
            setEventSloganAsync(event.getSlogan());
            setShareButtonTextAsync(event.getShareButton());
            setShareTypeAsync(event.getFirstShareTo().getShareType());
            setHashTagAsync(event.getFirstShareTo().getHashTag());
        } finally {
            unlockRead();
        }
    }

    /**
     * Replaces pendingChain with a chain that wipes the campaign keys. cache() makes every later
     * subscriber share that single run and its result instead of clearing again. A failed wipe is
     * logged and turned into completion, so blocked getters still return.
     */
    public void initialize() {
        pendingChain = Completable.fromAction(() -> clearAll())
                .onErrorResumeNext(BrandCampaignPreferences::onClearError)
                .cache();
        // Starts the wipe on an io thread without waiting for it; getters that arrive meanwhile
        // block in blockingAwait.
        pendingChain.subscribeOn(Schedulers.io()).subscribe(RxSchedulers.subscriber());
    }

	private void clearAll() throws Exception {
		lockRead();
		try {
			// After migration the dedicated new store is cleared whole. Before migration the
			// values still sit in the old store, so only the campaign keys are removed there and
			// any other keys are left untouched.
			if (isPreferencesCopied())
				newPreferences.clearAndCommit();
			else
				for (String key : campaignKeys)
					oldPreferences.removeAndCommit(key);
		} finally {
			unlockRead();
		}
	}

    /**
     * Logs the failure and resumes with an empty completion, so the chain still ends successfully.
     */
    private static CompletableSource onClearError(Throwable e) throws Exception {
        Log.e("BrandCampaignPreferences", "clear failed!", e);
        // ignore error
        return Completable.complete();
    }
}
