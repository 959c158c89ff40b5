/*
 * Loads the user's sticker packs page by page from the server, collects their details and hands
 * the result to a listener. A sync starts when the saved locale differs from the device locale,
 * after FriendsManager.fetchUserPacks ends either way, or, in syncUserPacks only, when the session
 * reports the user pack list ready. Each query lists pack references 200 per page, requests the
 * details for that page, and lists the next page from the details callback until a short page ends
 * the run. The sorted ids of all packs and of the shown ones are stored in the session as JSON
 * arrays. Only one query runs at a time, and requests that arrive meanwhile are merged into one
 * follow-up query.
 */
package com.torletro.you.sticker;

import android.util.Log;

import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.pf.common.utility.Locales;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class StickerPackManager {
    private static final String TAG = "p";
    /**
     * Client used for the list and detail requests. getSyncClient creates it lazily, and
     * syncUserPacks replaces it with its argument, so a null there leads to a fresh instance on
     * next use.
     */
    private FriendsManager syncClient;
    /**
     * Pack references gathered across all list pages of the running query. It is replaced with a
     * new list when a query starts and sorted in place when the last page arrives.
     */
    private List<StickerPackRef> userPacks;
    /**
     * Pack details gathered across pages and passed to the listener on success. startQuery assigns
     * a new list rather than clearing this one, so a list already handed to a listener is not
     * changed by later queries.
     */
    private List<StickerPackObj> packs;
    /**
     * Listener of the query now running. It may be null, in which case results are only written to
     * the database and the session.
     */
    private StickerPackListener listener;
    /**
     * queryRunning and queryPending are read and written only inside synchronized methods.
     * queryPending records that at least one start was requested while a query was running.
     */
    private boolean queryRunning;
    private boolean queryPending;
    /**
     * Listeners of requests that arrived during a running query; the single follow-up query serves
     * all of them.
     */
    private final List<StickerPackListener> pendingListeners = new ArrayList<>();

    public interface StickerPackListener {
        void onSuccess(List<StickerPackObj> packs);
        void onError();
    }

    /**
     * Passes no listener, so the results only update the database and the session.
     */
    public void sync() {
        syncUserPacks(getSyncClient(), null);
    }

    /**
     * When the saved locale matches the device locale, nothing is queried and the listener is
     * never called.
     */
    public void syncPacks(FriendsManager syncClient, final StickerPackListener listener) {
        if (checkUserChanged()) {
            final String userId = String.valueOf(UserSession.getInstance().getUserId());
            // The query starts in both callbacks, so a failed fetch still gets the listener an
            // answer.
            FriendsManager.fetchUserPacks(UserSession.getInstance().getToken(), userId, new FriendsManager.UrlCallback() {
                @Override
                public void onSuccess() {
                    startQuery(listener);
                }
                @Override
                public void onFailure() {
                    startQuery(listener);
                }
            });
        }
    }

    public void syncUserPacks(FriendsManager syncClient, final StickerPackListener listener) {
        Log.d(TAG, "[syncUserPack] start");
        // Stored before any branch so that every page request in this run uses this client.
        this.syncClient = syncClient;
        if (checkUserChanged()) {
            final String userId = String.valueOf(UserSession.getInstance().getUserId());
            FriendsManager.fetchUserPacks(UserSession.getInstance().getToken(), userId, new FriendsManager.UrlCallback() {
                @Override
                public void onSuccess() {
                    startQuery(listener);
                }
                @Override
                public void onFailure() {
                    startQuery(listener);
                }
            });
        } else if (UserSession.getInstance().isUserPackReady()) {
            startQuery(listener);
        }
    }

    /**
     * Returns true only when a locale was saved before and it differs from the device's. The new
     * locale is saved at once, so the next call returns false until the locale changes again. An
     * empty saved locale yields false and stays empty.
     */
    private boolean checkUserChanged() {
        String userLang = UserSession.getInstance().getSavedLocale();
        String currentLang = Locales.getDefaultLocaleTag();
        if (!userLang.isEmpty() && !userLang.equals(currentLang)) {
            UserSession.getInstance().setSavedLocale(currentLang);
            return true;
        }

        return false;
    }

    private FriendsManager getSyncClient() {
        if (syncClient == null) {
            syncClient = new FriendsManager();
        }
        return syncClient;
    }

    /**
     * Resets shared state; while an earlier query is still running, the new one waits until it ends.
     */
    private synchronized void startQuery(StickerPackListener listener) {
        // Null listeners are not queued, but the follow-up query still runs for them.
        if (queryRunning) {
            queryPending = true;
            if (listener != null) {
                pendingListeners.add(listener);
            }
            return;
        }
        // Set before the first page request, so any start that arrives before notifySuccess or
        // notifyError is deferred.
        queryRunning = true;
        this.userPacks = new ArrayList<>();
        this.packs = new ArrayList<>();
        this.listener = listener;
        queryUserPackPage(1);
    }

    private void queryUserPackPage(int index) {
        Log.d(TAG, "[queryStickerUserPackList] indxe=" + index);
        StickerUserPackListCallback cb = new StickerUserPackListCallback(index);
        // The page size is 200, and the same object receives both results and errors. The list
        // callback treats a page of exactly 200 as a sign that more may follow.
        FriendRequests.listStickerPacks(getSyncClient(), UserSession.executor, index, 200, cb, cb).execute();
    }

    private void queryPackInfo(Integer index, List<StickerPackRef> userPacks) {
        Log.d(TAG, "[queryStickerPackInfo] start");
        StickerPackInfoCallback cb = new StickerPackInfoCallback(index);
        // A non-null index tells the details callback to list the next page; null tells it that
        // this page was the last.
        FriendRequests.getStickerPackInfo(getSyncClient(), UserSession.executor, userPacks, cb, cb).execute();
    }

    /**
     * Clears queryRunning before calling the listener and starting any follow-up. The lock is held
     * during the listener call, so a start from another thread waits until that call returns.
     */
    private synchronized void notifySuccess(List<StickerPackObj> packs) {
        queryRunning = false;
        if (listener != null) {
            listener.onSuccess(packs);
        }
        startPendingQuery();
    }

    /**
     * An error on any page ends the whole query, and the packs gathered so far are not delivered.
     */
    private synchronized void notifyError() {
        queryRunning = false;
        if (listener != null) {
            listener.onError();
        }
        startPendingQuery();
    }

    private synchronized void startPendingQuery() {
        if (!queryPending) {
            return;
        }
        queryPending = false;
        // Copies and clears the waiting listeners, so requests that arrive during the follow-up
        // are queued for the next round, not this one.
        final List<StickerPackListener> waiting = new ArrayList<>(pendingListeners);
        pendingListeners.clear();
        // queryRunning is false here, so this starts at once. The wrapper fans the one result out
        // to every waiting listener and does nothing if none were queued.
        startQuery(new StickerPackListener() {
            @Override
            public void onSuccess(List<StickerPackObj> packs) {
                for (StickerPackListener l : waiting) {
                    l.onSuccess(packs);
                }
            }

            @Override
            public void onError() {
                for (StickerPackListener l : waiting) {
                    l.onError();
                }
            }
        });
    }

    /**
     * Receives pack details for one list page. pageIndex is the page just listed, or null when
     * that page was the last.
     */
    private class StickerPackInfoCallback implements FriendCallbacks.ResultCallback<List<StickerPackObj>>, FriendCallbacks.ErrorCallback {
        private Integer pageIndex;

        public StickerPackInfoCallback(Integer pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        public void onResult(List<StickerPackObj> data) {
            packs.addAll(data);
            markShown(data);
            if (pageIndex != null) {
                pageIndex += 1;
                // Advancing from here keeps list and detail requests strictly alternating: page 2
                // is listed only after the details of page 1 arrive.
                queryUserPackPage(pageIndex);
            } else {
                // done
                notifySuccess(packs);
            }
            Log.d(TAG, "[StickerPackInfoCallback] onComplete");
        }

        @Override
        public void onError(String errorMsg) {
            Log.d(TAG, "[StickerPackInfoCallback] onError");
            notifyError();
        }

        /**
         * Sets the shown flag in memory, then writes only the isShowed and PackName columns of
         * each record, keyed by pack id.
         */
        private void markShown(List<StickerPackObj> data) {
            for (StickerPackObj item : data) {
                item.setShown(true);
                List<String> cols = new ArrayList<>();
                cols.add("isShowed");
                cols.add("PackName");
                DatabaseManager.getInstance().updateRecord(item.getPackId(), item, cols);
            }
        }
    }

    private class StickerUserPackListCallback implements FriendCallbacks.ResultCallback<List<StickerPackRef>>, FriendCallbacks.ErrorCallback {

        private int pageIndex = 1;

        public StickerUserPackListCallback(int index) {
            this.pageIndex = index;
        }

        @Override
        public void onResult(List<StickerPackRef> data) {
            Log.d(TAG, "[StickerUserPackListCallback] onComplete");
            userPacks.addAll(data);
            // A full page means more may follow. For example, 450 packs give pages of 200, 200 and
            // 50, and only the third takes the else branch. With exactly 400 packs, an empty third
            // page is fetched and its empty details request ends the run.
            if (data.size() == 200) {
                queryPackInfo(pageIndex, data);
            } else {
                // done
                queryPackInfo(null, data);
                // Receives every reference gathered across the pages, not just this page.
                saveUserPacks(userPacks);
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.d(TAG, "[StickerUserPackListCallback] onError");
            notifyError();
        }

        private void saveUserPacks(List<StickerPackRef> userPacks) {
            // Sorts the shared list in place, so the stored ids follow StickerPackRef.ByOrder.
            Collections.sort(userPacks, new StickerPackRef.ByOrder());
            JSONArray packs = new JSONArray();
            JSONArray shownPacks = new JSONArray();

            for(StickerPackRef item : userPacks) {
                packs.put(item.getPackId());
                if (item.isShown()) {
                    shownPacks.put(item.getPackId());
                }
            }

            // Two arrays of pack ids are stored: every pack, and the subset whose reference
            // reports shown.
            UserSession.getInstance().setUserPacksJson(packs.toString());
            UserSession.getInstance().setShownPacksJson(shownPacks.toString());
        }
    }
}
