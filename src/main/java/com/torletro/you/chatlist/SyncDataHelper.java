/*
 * Pulls the user's group list and block list from the server page by page and writes them into the
 * local database, then refreshes stored group members and pushes each group to the chat lists.
 * sync() starts a list only while its static flag is false; a page with fewer than 20 entries sets
 * the flag, and resetSyncFlags() clears both. Each callback requests the next page itself, so the
 * pages of one list are asked for one after another, all handed the one-thread network executor.
 * Group pages go to a task on a second one-thread executor, which stores the groups and picks
 * those whose stored member count differs. Their members are then fetched page by page and
 * reconciled with the stored member ids on that same executor.
 */
package com.torletro.you.chatlist;

import android.os.AsyncTask;
import android.util.Log;

import com.torletro.you.ChatListHandler;
import com.torletro.you.DatabaseManager;
import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.utility.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncDataHelper {
    private static final String TAG = "b";
    private static ThreadGroup threadGroup = new ThreadGroup("SyncDataHelper");
    /**
     * Core and maximum size are both 1 and the queue is unbounded, so tasks run one at a time in
     * the order they were submitted. The zero keep-alive has no effect because no thread beyond
     * the core one is ever created.
     */
    private static ThreadPoolExecutor networkExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(threadGroup, r, "Network AsyncTask #" + threadCounter.getAndIncrement());
        }
    });
    /**
     * Group-storing tasks and member reconciliations share this single thread, so a reconciliation
     * never overlaps a pass that stores groups.
     */
    private static ThreadPoolExecutor singleExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(threadGroup, r, "Single AsyncTask #" + threadCounter.getAndIncrement());
        }
    });
    /**
     * These flags are static, so all instances share them, and they stay set until
     * resetSyncFlags() runs.
     */
    public static boolean groupListSynced;
    public static boolean blockListSynced;
    private FriendsManager session;
    private FriendCallbacks blockListRequest;
    private FriendCallbacks groupRequest;

    public SyncDataHelper(FriendsManager s) {
        this.session = s;
    }

    /**
     * Each list with a false flag starts again from page 1. The flag is only set once the last
     * page arrives, so a second call made before then starts a second chain.
     */
    public void sync() {
        if (!groupListSynced) {
            updateGroupList(this.session);
        }
        if (!blockListSynced) {
            updateBlockList(this.session);
        }
    }

    public static void resetSyncFlags() {
        blockListSynced = false;
        groupListSynced = false;
    }

    private void updateGroupList(FriendsManager s) {
        Log.d(TAG, "[updateGroupList] start");
        fetchGroupListPage(s, 1);
    }

    /**
     * If starting the request throws RejectedExecutionException, the exception is only printed.
     * The chain stops with groupListSynced still false, so the next sync() starts again from page
     * 1.
     */
    private void fetchGroupListPage(FriendsManager s, int page) {
        try {
            GroupListCallback callback = new GroupListCallback(s, page);
            // Each page overwrites this field, and so do member requests, so it only holds the
            // latest request.
            this.groupRequest = FriendRequests.listGroups(s, networkExecutor, page, callback, callback);
            this.groupRequest.execute();
        } catch (RejectedExecutionException rejex) {
            rejex.printStackTrace();
        }
    }

    private void checkAndUpdateGroupMembers(List<Group> groups) {
        // The page is copied into an array because the task takes varargs. Queuing it on
        // singleExecutor stores the pages in the order they arrive.
        new GroupMemberSyncTask().executeOnExecutor(singleExecutor, groups.toArray(new Group[groups.size()]));
    }


    private void updateBlockList(FriendsManager session) {
        Log.d(TAG, "[updateBlockList] start");
        fetchBlockListPage(session, 1);
    }

    private void fetchBlockListPage(FriendsManager session, int page) {
        BlockListCallback callback = new BlockListCallback(session, page);
        this.blockListRequest = FriendRequests.listBlockedUsers(session, networkExecutor, page, callback, callback);
        this.blockListRequest.execute();
    }


    private class BlockListCallback implements FriendCallbacks.ResultCallback<List<Friend>>,
            FriendCallbacks.ErrorCallback {
        /**
         * Starts at the page this callback was made for. onResult increments it for the next
         * request, so a full page 3 leads to page 4.
         */
        private int page = 1;
        private FriendsManager session;

        public BlockListCallback(FriendsManager s, int page) {
            this.session = s;
            this.page = page;
        }

        @Override
        public void onResult(List<Friend> result) {
            Log.d(TAG, "[ListBlockUserCallback] onComplete");
            // A null result neither requests more nor sets the flag, so the block list stays
            // unsynced until the next sync().
            if (result != null) {
                // Saving runs on AsyncTask.THREAD_POOL_EXECUTOR, not singleExecutor. Saves of
                // separate pages may therefore run at the same time and may finish after
                // blockListSynced is set.
                saveBlockedFriends(result);
                // A full page of 20 means more entries may follow
                if (result.size() == 20) {
                    page++;
                    fetchBlockListPage(this.session, this.page);
                } else {
                    blockListSynced = true;
                }
            }
        }

        /**
         * The chain stops here with blockListSynced still false.
         */
        @Override
        public void onError(String errorMsg) {
            Log.d(TAG, "[ListBlockUserCallback] onError");
        }

        private void saveBlockedFriends(final List<Friend> blockedFriends) {
            (new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    for (Friend bFriend: blockedFriends){
                        markFriendBlocked(bFriend);
                    }
                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        /**
         * The passed Friend is changed in place, and only the IsBlocked column is written. Other
         * stored profile fields are not overwritten by the listed object.
         */
        private void markFriendBlocked(Friend friend) {
            friend.isBlocked = true;
            List<String> columns = new ArrayList<>();
            columns.add("IsBlocked");
            DatabaseManager.getProfileDao().update(friend, columns);
        }
    }


    /**
     * This is an inner class, so it reaches the outer session and the groupRequest field.
     */
    private class GroupMemberSyncTask extends AsyncTask<Group, Void, List<Group>> {

        @Override
        protected List<Group> doInBackground(Group... param) {
            // Runs on the singleExecutor thread. Its result reaches onPostExecute on the main
            // thread, so member requests are started from there.
            return loadGroupsNeedingSync(param);
        }

        @Override
        protected void onPostExecute(List<Group> groups) {
            this.updateGroupMembers(groups);
        }

        protected List<Group> loadGroupsNeedingSync(Group... param) {
            Log.d(TAG, "[CheckAndUpdateListGroupMemberTask] start");
            List<Group> groups = new ArrayList<>();
            // A null argument yields an empty list, and onPostExecute then starts nothing.
            if (param != null) {
                for (Group g : param) {
                    // Each group is stored as listed, with its stored messages (those kept under its
                    // jid before it was known move to it) giving its last message.
                    DatabaseManager.getGroupDao().insertOrUpdate(g);
                    DatabaseManager.getMessageDao().replaceGroupId(g.jid, String.valueOf(g.groupId));
                    JsonUtils.updateLastMessage(g);
                    // Only groups whose stored member count differs from memberCount are fetched
                    // again. Groups that match are shown to the lists at once.
                    List<Long> curMembers = DatabaseManager.getTaskDao().getMemberIds(Long.valueOf(g.groupId));
                    // For example, 5 stored ids with memberCount 6 queues the group for a member
                    // fetch. With 6 and 6, the group is shown without one.
                    if (curMembers.size() != g.memberCount) {
                        groups.add(g);
                    } else {
                        ChatListHandler.updateGroupInfo(g, true);
                    }
                }
            }
            return groups;
        }

        /**
         * Each group gets its own chain from page 1 with a fresh accumulator. The chains of
         * different groups all use networkExecutor and may interleave.
         */
        protected void updateGroupMembers(List<Group> groups) {
            for (Group g : groups) {
                updateGroupMember(session, g);
            }
        }

        private void updateGroupMember(FriendsManager session, Group g) {
            Log.d(TAG, "[updateListGroupMember] start");
            fetchGroupMemberPage(session, g, new ArrayList<Friend>(), 1);
        }

        /**
         * finalResult is the same list across every page of one group, so it gathers all of that
         * group's members.
         */
        private void fetchGroupMemberPage(FriendsManager session, Group g, List<Friend> finalResult, int page) {
            GroupMemberCallback callback = new GroupMemberCallback(session, g, finalResult, page);
            groupRequest = FriendRequests.listGroupMembers(session, networkExecutor, g.groupId, page, callback, callback);
            groupRequest.execute();
        }

        /**
         * If either argument is null, nothing is stored and the group is not shown.
         */
        private void syncGroupMembers(final Group group, final List<Friend> allMemebers) {
            if (group != null && allMemebers != null) {
                (new AsyncTask<Void, Void, Void>() {
                    protected Void syncMembers(Void... params) {
                        List<Long> curMembers = DatabaseManager.getTaskDao().getMemberIds(Long.valueOf(group.groupId)); // Old data
                        List<Long> deleteMembers = new ArrayList<>();
                        // The probe Friend carries only userId, so List.contains depends on
                        // Friend.equals matching on that id.
                        for (long m : curMembers) {
                            Friend friend = new Friend();
                            friend.userId = m;
                            if (!allMemebers.contains(friend)) {
                                deleteMembers.add(m);
                            }
                        }

                        List<Long> insertMembers = new ArrayList<>();
                        for (Friend friend : allMemebers) {
                            // The ids are compared as boxed Long values against the stored ids.
                            if (!curMembers.contains(friend.userId)) {
                                insertMembers.add(friend.userId);
                            }
                            // The basic profile fields of every fetched member are written,
                            // whether the member is new or already stored.
                            DatabaseManager.getProfileDao().update(friend, Friend.BASIC_FIELDS);
                        }

                        // For example, stored {1,2,3} and fetched {2,3,4} insert 4 and then delete
                        // 1.
                        for (Long id : insertMembers) {
                            DatabaseManager.getTaskDao().addMember(group.groupId, id);
                        }

                        for (Long id : deleteMembers) {
                            DatabaseManager.getTaskDao().removeMember(Long.valueOf(group.groupId), id);
                        }
                        // With its members' names known, the group is shown to the lists, as stored
                        // now: the user may have answered the request while they were fetched.
                        Group stored = DatabaseManager.getGroupDao().getGroup(String.valueOf(group.groupId));
                        ChatListHandler.updateGroupInfo(stored != null ? stored : group, true);
                        return null;
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs on singleExecutor, so reconciliations never overlap one another or
                        // a group-storing task.
                        return this.syncMembers(params);
                    }
                }).executeOnExecutor(singleExecutor, new Void[0]);
            }
        }

        private class GroupMemberCallback implements FriendCallbacks.ResultCallback<List<Friend>>,
                FriendCallbacks.ErrorCallback {
            private int page = 1;
            private FriendsManager session;
            private Group group;
            private List<Friend> members;

            public GroupMemberCallback(FriendsManager s, Group group, List<Friend> finalResult, int page) {
                this.session = s;
                this.group = group;
                this.members = finalResult;
                this.page = page;
            }

            @Override
            public void onResult(List<Friend> result) {
                Log.d(TAG, "[ListGroupMemberCallback] onComplete");
                if (result != null) {
                    // Members are appended before the size check, so the last partial page is
                    // kept. Pages of 20, 20 and 7 reconcile 47 members.
                    this.members.addAll(result);
                    // A full page of 20 means more members may follow
                    if (result.size() == 20) {
                        page++;
                        fetchGroupMemberPage(this.session, this.group, this.members, this.page);
                    } else {
                        // Sync members
                        syncGroupMembers(group, members);
                    }
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "[ListBlockUserCallback] onError");
                // The stored members are kept; the group is shown as stored and its members are
                // fetched again on the next sync().
                groupListSynced = false;
                (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Reading the stored row shows the group's latest state; the listed object
                        // is the fallback when nothing is stored.
                        Group stored = DatabaseManager.getGroupDao().getGroup(String.valueOf(group.groupId));
                        ChatListHandler.updateGroupInfo(stored != null ? stored : group, true);
                        return null;
                    }
                }).executeOnExecutor(singleExecutor, new Void[0]);
            }

        }

    }

    private class GroupListCallback implements FriendCallbacks.ResultCallback<List<Group>>,
            FriendCallbacks.ErrorCallback {
        private int page = 1;
        private FriendsManager session;

        public GroupListCallback(FriendsManager s, int page) {
            this.session = s;
            this.page = page;
        }

        @Override
        public void onResult(List<Group> result) {
            Log.d(TAG, "[ListGroupCallback] onComplete");
            if (result != null) {
                // The page is queued for storing before the next page is requested.
                // groupListSynced therefore means every page was fetched, not that member syncs
                // finished, and a later member error clears it again.
                checkAndUpdateGroupMembers(result);
                // A full page of 20 means more groups may follow
                if (result.size() == 20) {
                    page++;
                    fetchGroupListPage(this.session, this.page);
                } else {
                    groupListSynced = true;
                }
            }
        }

        @Override
        public void onError(String errorMsg) {
            Log.d(TAG, "[ListGroupCallback] onError");
        }
    }
}
