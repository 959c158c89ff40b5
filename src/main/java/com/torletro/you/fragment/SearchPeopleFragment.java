/*
 * Lists people and groups a user can pick from, with in-list filtering and optional
 * multi-selection. Creation arguments configure the list. Once the view exists, InitListDataTask
 * reads recent chats, followings and share groups from the local database on a worker thread,
 * builds a SearchPeopleConfig and installs a SearchPeopleAdapter. After that, the followings are
 * fetched from the server page by page and swapped into the adapter. Clicks change the selection
 * through the adapter and are forwarded to the registered listeners, and resolveSelection hands
 * the groups behind the selected items to ChatListHandler for deletion. setItemChecked,
 * showSelectableContacts, showExcludingContacts and resolveSelection use the adapter without a
 * null check, so they need the load task to have finished.
 */
package com.torletro.you.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torletro.you.R;
import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;
import com.torletro.you.adapter.searchpeople.SearchPeopleConfig;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.adapter.searchpeople.SubSearchPeopleAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jxmpp.util.XmppStringUtils;

public class SearchPeopleFragment extends Fragment {

    private static final String TAG = "d";
    private boolean multiSelectEnabled;
    private boolean mutexUserGroupEnabled;
    private boolean hideBlockedUsers;
    /**
     * Read from the selectionNumLimit argument, 0 when absent; it is handed to the builder and to
     * the adapter in showExcludingContacts.
     */
    private int selectionLimit;
    private boolean groupListDisabled;
    private boolean contactListDisabled;
    /**
     * Items kept out of the lists: they are removed from the recent, following and share-group
     * lists and also passed to the builder through addOthers.
     */
    private ArrayList<SearchPeopleData> excludeList = new ArrayList<>();

    private View loadingView;
    private ListView listView;
    private SearchPeopleAdapter adapter;

    private FriendsManager friendManager;

    /**
     * Static, so it is shared by every instance: once one fragment has loaded all followings,
     * later ones skip the server fetch for as long as the class stays loaded.
     */
    public static boolean followingsLoaded;
    /**
     * Holds the request for the latest followings page so onDetach can cancel it.
     */
    private FriendCallbacks followingLoader;

    private ReadyListener readyListener;
    private SearchPeopleAdapter.SelectionListener adapterListener;
    private SelectionListener selectionListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * Kept so onDetach can tell whether the load is still running and cancel it.
     */
    private InitListDataTask loadTask;

    public SearchPeopleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        friendManager = new FriendsManager(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (friendManager != null) {
            // A running load task keeps using the manager and releases it once it ends.
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)
                friendManager.release();
            // Cleared either way. A running task holds its own reference and releases it in
            // onCancelled after the cancel below, while a finished task is not cancelled again, so
            // the two paths do not both release it.
            friendManager = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (followingLoader != null) {
            followingLoader.cancel();
            followingLoader = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; any missing boolean reads as false.
        Bundle fragmentArgs = getArguments();
        if (fragmentArgs != null) {
            multiSelectEnabled = fragmentArgs.getBoolean("enableMultiSelect");
            mutexUserGroupEnabled = fragmentArgs.getBoolean("enableMutexUserGroup");
            hideBlockedUsers = fragmentArgs.getBoolean("hideBlockedUser");
            selectionLimit = fragmentArgs.getInt("selectionNumLimit", 0);
            groupListDisabled = fragmentArgs.getBoolean("disableGroupList");
            contactListDisabled = fragmentArgs.getBoolean("disableContactList");
            // Exclude items are appended to whatever the field already holds rather than replacing
            // it.
            if (fragmentArgs.getParcelableArrayList("ExcludeList") != null) {
                ArrayList<SearchPeopleData> parcel = fragmentArgs.getParcelableArrayList("ExcludeList");
                if (parcel != null)
                    excludeList.addAll(parcel);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.u_fragment_search_people, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "[onViewCreated] start");
        bindViews(view);
        // The list has no adapter until InitListDataTask posts its result.
        loadData();
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.ChatAddMemberListView);
        loadingView = view.findViewById(R.id.loading);
    }

    private void loadData() {
        loadTask = new InitListDataTask();
        // The thread pool lets this load run alongside other AsyncTasks instead of queueing behind
        // them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private AdapterView.OnItemLongClickListener longClickHandler = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return dispatchItemLongClick(parent, view, position, id);
        }
    };

    private AdapterView.OnItemClickListener clickHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
            // Positions the adapter reports as selectable are flipped through setEndReached; every
            // other position goes through togglePerson.
            if (adapter.isSelectableAt(position)) {
                toggleItem(position);
            } else {
                togglePerson(position);
            }
        }

        private void toggleItem(int position) {
            boolean isSelected = adapter.isItemSelected(position);
            // Passes the opposite of the current selected state, so each click flips it.
            adapter.setEndReached(position, !isSelected);
        }

        private void togglePerson(int position) {
            SearchPeopleData item = adapter.getItemData(position);
            // Single-select mode clears the previous choice before the new one is applied.
            if (!multiSelectEnabled) {
                adapter.resetSelection();
            }
            if (item != null) {
                boolean isSelecting = !adapter.toggleItem(item);
                // When setItemSelected returns false, the selection-limit warning with
                // selectionLimit filled in is shown instead, and no selection event is sent.
                if (adapter.setItemSelected(item, isSelecting)) {
                    notifySelectionChanged(item, isSelecting);
                } else {
                    Activity activity = getActivity();
                    // The click may arrive when the fragment has no activity, so the message is
                    // only shown when one exists.
                    if (activity != null)
                        com.torletro.you.utility.StringUtils2.showMessage(activity, activity.getResources().getString(R.string.u_warning_selection_num_limit_description, selectionLimit));
                }
            }
        }
    };

    /**
     * Busy signals from the adapter: the spinner is shown or hidden here, and the same event is
     * forwarded to the listener set through setAdapterListener.
     */
    private SearchPeopleAdapter.SelectionListener adapterEventListener = new SearchPeopleAdapter.SelectionListener() {
        @Override
        public void onSelectionStarted() {
            showLoading();
            dispatchLoadStart();
        }

        @Override
        public void onSelectionFinished() {
            hideLoading();
            dispatchLoadEnd();
        }
    };

    public void hideList() {
        listView.setVisibility(View.GONE);
    }

    public void showList() {
        listView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public boolean isListVisible() {
        return listView.getVisibility() == View.VISIBLE;
    }

    public boolean isAdapterEmpty() {
        // Also true while the load task is still running, since the adapter does not exist yet.
        return adapter == null || adapter.getCount() == 0;
    }

    public void setSelectedItems(HashMap<SearchPeopleData, Boolean> selectedUsers) {
        if (adapter != null)
            adapter.setSelectionMap(selectedUsers);
    }

    /**
     * This method and getSelectedData return an empty list rather than null before the adapter
     * exists.
     */
    public ArrayList<Long> getSelectedIds() {
        if (adapter != null)
            return adapter.getSelectedIds();
        return new ArrayList<Long>();
    }

    public ArrayList<SearchPeopleData> getSelectedData() {
        if (adapter != null)
            return adapter.getSelectedItems();
        return new ArrayList<SearchPeopleData>();
    }

    public void applyFilter(String query) {
        Log.d(TAG, "[onViewCreated] filter=" + query);
        if (adapter != null)
            adapter.setQuery(query);
    }

    /**
     * Needs the adapter, so call it only after the ready listener has fired.
     */
    public void setItemChecked(SearchPeopleData data, boolean selected) {
        adapter.setItemSelected(data, selected);
    }

    /**
     * Checks the recent, following and all-contacts sections, passes false to setSelectable and 0
     * to setLimit, and clears any current selection before refreshing.
     */
    public void showSelectableContacts() {
        List<SubSearchPeopleAdapter.Type> selectableInputTypes = new ArrayList<>();
        selectableInputTypes.add(SubSearchPeopleAdapter.Type.RECENT_CONTACTS);
        selectableInputTypes.add(SubSearchPeopleAdapter.Type.FOLLOWING);
        selectableInputTypes.add(SubSearchPeopleAdapter.Type.ALL_CONTACTS);
        adapter.setTypesChecked(selectableInputTypes, true);
        adapter.setSelectable(false);
        adapter.setLimit(0);
        adapter.resetSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirror of showSelectableContacts: the same three sections are unchecked, and the mutex flag
     * and selection limit from the arguments are put back.
     */
    public void showExcludingContacts() {
        List<SubSearchPeopleAdapter.Type> selectableInputTypes = new ArrayList<>();
        selectableInputTypes.add(SubSearchPeopleAdapter.Type.RECENT_CONTACTS);
        selectableInputTypes.add(SubSearchPeopleAdapter.Type.FOLLOWING);
        selectableInputTypes.add(SubSearchPeopleAdapter.Type.ALL_CONTACTS);
        adapter.setTypesChecked(selectableInputTypes, false);
        adapter.setSelectable(mutexUserGroupEnabled);
        adapter.setLimit(selectionLimit);
        adapter.resetSelection();
        adapter.notifyDataSetChanged();
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    private void notifyReady() {
        if (readyListener != null)
            readyListener.onReady();
    }

    public void setItemLongClickListener(AdapterView.OnItemLongClickListener clickListener) {
        itemLongClickListener = clickListener;
    }

    /**
     * Without an external listener the long click is still reported as handled.
     */
    private boolean dispatchItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemLongClickListener != null)
            return itemLongClickListener.onItemLongClick(parent, view, position, id);
        else
            return true;
    }

    public void setAdapterListener(SearchPeopleAdapter.SelectionListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    private void dispatchLoadStart() {
        if (adapterListener != null)
            adapterListener.onSelectionStarted();
    }

    private void dispatchLoadEnd() {
        if (adapterListener != null)
            adapterListener.onSelectionFinished();
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void notifySelectionChanged(SearchPeopleData data, boolean isSelected) {
        if (selectionListener != null)
            selectionListener.onSelectionChanged(data, isSelected);
    }

    /**
     * An empty selection does nothing; otherwise the items are copied into an array and handed to
     * ResolveSelectionTask.
     */
    public void resolveSelection() {
        List<SearchPeopleData> selectedItems = adapter.getSelectedItems();
        if (!selectedItems.isEmpty()) {
            ResolveSelectionTask resolveTask = new ResolveSelectionTask();
            resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedItems.toArray(new SearchPeopleData[selectedItems.size()]));
        }
    }

    /**
     * Takes the manager as a parameter, and applyResult passes the fragment's own. Returns at once
     * when the static flag shows that a previous load already completed.
     */
    public void loadFollowings(FriendsManager friendManager) {
        if (followingsLoaded)
            return;
        Log.d(TAG, "[updateFollowingList] start");
        fetchFollowingPage(friendManager, 1, new ListFollowingsCallback(friendManager, 1));
    }

    private void fetchFollowingPage(FriendsManager friendManager, int pageIndex, ListFollowingsCallback callback) {
        // The callback object serves as both the result and the error callback. Each new page
        // replaces followingLoader, so onDetach cancels only the latest request.
        followingLoader = FriendRequests.listFollowings(friendManager, AsyncTask.THREAD_POOL_EXECUTOR, pageIndex, callback, callback);
        followingLoader.execute();
    }

    public interface ReadyListener {
        void onReady();
    }

    public interface SelectionListener {
        void onSelectionChanged(SearchPeopleData data, boolean isSelected);
    }

    private class InitListDataTask extends AsyncTask<Void, Void, SearchPeopleConfig> {

        /**
         * Captured when loadData constructs the task, after onAttach has set the field, so the
         * task still has a manager after onDetach clears the field.
         */
        private final FriendsManager client = friendManager;

        @Override
        protected SearchPeopleConfig doInBackground(Void... params) {
            return buildListData(params);
        }

        @Override
        protected void onCancelled(SearchPeopleConfig result) {
            // Releases the manager that onDetach left alone because this task was still running.
            client.release();
        }

        @Override
        protected void onPostExecute(SearchPeopleConfig result) {
            applyResult(result);
        }

        /**
         * Sections are added in a fixed order: recent chats unless contacts are disabled, local
         * followings always, and share groups unless groups are disabled; then come the mutex
         * flag, the limit and the exclude list.
         */
        protected SearchPeopleConfig buildListData(Void... params) {
            SearchPeopleConfig.Builder builder = new SearchPeopleConfig.Builder();
            builder.setClient(client);
            if (!contactListDisabled)
                addRecentChats(builder);
            builder.addFollowing(buildFollowingList());
            if (!groupListDisabled)
                builder.addGroups(buildShareGroups());
            builder.setEnabled(mutexUserGroupEnabled);
            builder.setLimit(selectionLimit);
            builder.addOthers(excludeList);
            return builder.build();
        }

        private void addRecentChats(SearchPeopleConfig.Builder builder) {
            List<SearchPeopleData> recentChats = new ArrayList<>();
            Log.d(TAG, "[InitListDataTask] doInBackground new message start");

            // Starts from dual groups, drops a broadcast group and orders the rest with
            // LastMessageComparator, so groupIds below follow that order.
            List<Group> groups = DatabaseManager.getGroupDao().getDualGroups();
            removeHiddenGroup(groups);
            Collections.sort(groups, new Group.LastMessageComparator());

            // Each id is a user id parsed from the group's jid; the profile table supplies the
            // friends it already knows.
            List<Long> groupIds = extractGroupIds(groups);
            List<Friend> recentFriends = DatabaseManager.getProfileDao().getFriends(groupIds);
            // Only a count mismatch triggers the lookup. Example: ids 4, 8 and 15, with local
            // friends for 4 and 15, make findMissingIds return 8, which client.queryFriends then
            // fetches.
            if (groupIds.size() != recentFriends.size()) {
                List<Long> missingFriendIds = findMissingIds(groupIds, recentFriends);
                recentFriends.addAll(client.queryFriends(missingFriendIds));
            }
            if (hideBlockedUsers)
                removeHiddenFriends(recentFriends);
            // The name sort affects only the full contact list; fillTopFriends uses the groupIds
            // order instead.
            Collections.sort(recentFriends, new Friend.FriendNameComparator());
            recentChats.addAll(SearchPeopleData.fromFriends(recentFriends));
            recentChats.removeAll(excludeList);
            builder.addContacts(recentChats);

            List<SearchPeopleData> recentSelection = new ArrayList<>();
            // fillTopFriends empties recentFriends after mapping it, which does not affect
            // recentChats because that list was already built from it.
            fillTopFriends(recentSelection, recentFriends, groupIds);
            recentSelection.removeAll(excludeList);
            builder.addRecentContacts(recentSelection);
        }

        private List<SearchPeopleData> buildFollowingList() {
            List<SearchPeopleData> followingFriends = new ArrayList<>();
            // Only the local followings table is read here; the server list replaces this section
            // later in ListFollowingsCallback.
            List<Friend> localFollowings = DatabaseManager.getProfileDao().getFollowings();
            Collections.sort(localFollowings, new Friend.FriendNameComparator());
            followingFriends.addAll(SearchPeopleData.fromFriends(localFollowings));
            followingFriends.removeAll(excludeList);
            return followingFriends;
        }

        private List<SearchPeopleData> buildShareGroups() {
            List<SearchPeopleData> sharableGroups = new ArrayList<>();
            Log.d(TAG, "[InitListDataTask] doInBackground share to start");

            List<Group> sharableGroupList = DatabaseManager.getGroupDao().getShareGroups();
            // filterGroups is given the list itself and its return value is not used, so any
            // filtering must happen on the passed list.
            ChatListHandler.filterGroups(sharableGroupList);
            Collections.sort(sharableGroupList, new Group.NameComparator());
            sharableGroups.addAll(SearchPeopleData.fromGroups(sharableGroupList));
            sharableGroups.removeAll(excludeList);
            return sharableGroups;
        }

        protected void applyResult(SearchPeopleConfig config) {
            Log.d(TAG, "[InitListDataTask] onPostExecute start");
            // The fragment may no longer be added by the time the task ends; then nothing is
            // installed and the followings fetch is skipped.
            if (isAdded()) {
                adapter = new SearchPeopleAdapter(getActivity(), R.layout.u_view_item_firend_group_create, config);
                adapter.setListener(adapterEventListener);
                listView.setOnItemClickListener(clickHandler);
                listView.setOnItemLongClickListener(longClickHandler);
                listView.setAdapter(adapter);
                notifyReady();
                // friendManager is the fragment field as it stands at this moment.
                if (!followingsLoaded)
                    loadFollowings(friendManager);
            }
            Log.d(TAG, "[InitListDataTask] onPostExecute end");
        }

        // Keeps at most the first three friends in the order of the recent chat ids.
        private void fillTopFriends(List<SearchPeopleData> topFriends, List<Friend> friends, List<Long> recentFriendIds) {
            // Example: ids 5, 9, 2 and 7 with friends for 5, 2 and 7 give 5 then 2, because 9 has
            // no friend and the loop stops before 7 at index three. As a side effect, the passed
            // friends list is emptied.
            Map<Long, Friend> map = new HashMap<>();
            for (Friend f : friends) {
                map.put(f.userId, f);
            }
            friends.clear();

            for (int i = 0; i < recentFriendIds.size() && i < 3; i++) {
                Friend tempFriend = map.get(recentFriendIds.get(i));
                if (tempFriend != null)
                    topFriends.add(SearchPeopleData.fromFriend(tempFriend));
            }
        }

        private List<Long> extractGroupIds(List<Group> groups) {
            List<Long> groupIds = new ArrayList<>();
            for(Group g: groups){
                // A jid whose local part is not a number is skipped, so the result can be shorter
                // than groups.
                String targetName = XmppStringUtils.parseLocalpart(g.jid);
                try {
                    groupIds.add(Long.valueOf(targetName));
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            return groupIds;
        }

        /**
         * Keeps the order of orderedIds. Each id is checked against every friend, so the cost
         * grows with the product of both sizes.
         */
        private List<Long> findMissingIds(List<Long> orderedIds, List<Friend> friends) {
            List<Long> missings = new ArrayList<>();
            for(Long orderedId: orderedIds){
                boolean found = false;
                for(Friend f: friends) {
                    if (orderedId.equals(f.userId)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    missings.add(orderedId);
            }
            return missings;
        }

        /**
         * Collects first and removes after, since removing inside the for-each loop would throw
         * ConcurrentModificationException.
         */
        private void removeHiddenFriends(List<Friend> friendList) {
            List<Friend> excludingFriends = new ArrayList<>();
            for (Friend f : friendList) {
                if (f.isBlocked)
                    excludingFriends.add(f);
            }
            friendList.removeAll(excludingFriends);
        }

        private void removeHiddenGroup(List<Group> groups) {
            // Only the index of the last broadcast group survives the loop, so at most one group
            // is removed.
            int hiddenIndex = -1;
            for (int i = 0; i < groups.size(); i++) {
                Group g = groups.get(i);
                if (g.isBroadcast())
                    hiddenIndex = i;
            }
            if (hiddenIndex != -1)
                groups.remove(hiddenIndex);
        }
    }

    private class ResolveSelectionTask extends AsyncTask<SearchPeopleData, Void, List<SearchPeopleData>> {

        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs these two in order,
         * so applyResolved sees the complete list.
         */
        private List<Group> selectedGroups = new ArrayList<>();

        @Override
        protected List<SearchPeopleData> doInBackground(SearchPeopleData... params) {
            return resolveGroups(params);
        }

        @Override
        protected void onPostExecute(List<SearchPeopleData> removingGroups) {
            applyResolved(removingGroups);
        }

        protected List<SearchPeopleData> resolveGroups(SearchPeopleData... params) {
            // Starts with every selected item. For a user, the item built from their dual group is
            // added as well, so both forms are removed from the adapter.
            List<SearchPeopleData> removingGroups = new ArrayList<>(Arrays.asList(params));
            for (SearchPeopleData item : params) {
                Group group = null;
                if (SearchPeopleData.Type.USER.equals(item.type)) {
                    // A user is resolved to the group stored under their jid.
                    group = DatabaseManager.getGroupDao().getGroupByJid(((Friend) item.value).jid);
                    removingGroups.add(SearchPeopleData.fromGroup(group));
                } else if (SearchPeopleData.Type.GROUP.equals(item.type)) {
                    group = (Group) item.value;
                }
                if (group != null) {
                    selectedGroups.add(group);
                    // Deletion runs on the worker thread; the matching notifications are sent
                    // afterwards in applyResolved.
                    ChatListHandler.deleteGroup(group);
                }
            }
            return removingGroups;
        }

        protected void applyResolved(List<SearchPeopleData> removingGroups) {
            for (SearchPeopleData removing : removingGroups)
                adapter.removeItemData(removing);
            for (Group g : selectedGroups)
                ChatListHandler.notifyGroupDeleted(g.groupId);
        }
    }

    private class ListFollowingsCallback implements FriendCallbacks.ResultCallback2<List<Friend>>, FriendCallbacks.ErrorCallback {

        /**
         * Starts at the page given to the constructor and is incremented before each follow-up
         * request.
         */
        private int pageIndex = 1;
        private FriendsManager friendManager;
        /**
         * The same callback object serves every page, so this list grows across requests.
         */
        private List<Friend> loadedFriends = new ArrayList<>();

        public ListFollowingsCallback(FriendsManager friendManager, int pageIndex) {
            this.friendManager = friendManager;
            this.pageIndex = pageIndex;
        }

        @Override
        public void onResult(List<Friend> result) {
            // A null page ends loading without updating the adapter or setting followingsLoaded,
            // so a later loadFollowings call starts over.
            if (result != null) {
                loadedFriends.addAll(result);
                // A full page of 20 means more followings may follow.
                if (result.size() == 20) {
                    fetchFollowingPage(friendManager, ++pageIndex, this);
                } else {
                    // Example: pages of 20, 20 and 7 give three requests and 47 friends, sorted
                    // once here. With exactly 40 followings a third request is still made, and a
                    // page with fewer than 20 ends the loop.
                    Collections.sort(loadedFriends, new Friend.FriendNameComparator());
                    adapter.setAdapterItems(SubSearchPeopleAdapter.Type.FOLLOWING, SearchPeopleData.fromFriends(loadedFriends));
                    updateFriendsFollowing(loadedFriends);
                    // Set only after the last page, so other instances skip their fetch from then
                    // on.
                    followingsLoaded = true;
                }
            }
        }

        @Override
        public void onError(String error) {
            // Errors are only logged, and followingsLoaded stays false.
            Log.d(TAG, "[ListFollowingsCallback] onError");
        }

        private void updateFriendsFollowing(final List<Friend> friends) {
            // The database writes run on the thread pool rather than inside the result callback.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (Friend f : friends)
                        markAsFollowing(f);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void markAsFollowing(Friend friend) {
            friend.isFollowing = true;
            // The column list limits the update to IsFollowing.
            List<String> columns = new ArrayList<>();
            columns.add("IsFollowing");
            DatabaseManager.getProfileDao().update(friend, columns);
        }
    }
}
