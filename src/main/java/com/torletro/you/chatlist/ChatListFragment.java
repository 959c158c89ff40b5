/*
 * Shows the user's chat groups in two lists and handles the actions on them: approved
 * conversations go in the main ListView and pending message requests in a second one.
 * onViewCreated builds the views and adapters through bindViews. onResume then starts a
 * ChatListLoadTask, which reads both lists off the UI thread and on return fills the adapters and
 * refreshes the header, titles and empty state. Sign-in and sign-out clear both adapters and
 * reload, and adapter count changes re-run the same visibility updates. Context-menu actions
 * delete, block or leave a group; listeners added during setup are removed in onDestroyView and
 * onDetach.
 */
package com.torletro.you.chatlist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.AppInitializer;
import com.torletro.you.R;
import com.torletro.you.ChatListHandler;
import com.torletro.you.UModuleEventManager;
import com.torletro.you.UserSession;
import com.torletro.you.activity.ChatDialogActivity;
import com.torletro.you.activity.PendingChatListActivity;
import com.torletro.you.adapter.ChatListAdapter;
import com.torletro.you.adapter.PendingChatListAdapter;
import com.torletro.you.broadcast.BroadcastManager;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.utility.StringUtils2;
import com.pf.common.utility.NetworkErrorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jxmpp.util.XmppStringUtils;

/**
 * Holds the views found in bindViews and both adapters; helpers such as updateTitles,
 * updateEmptyState and setEditMode dereference them without null checks, so they may only run
 * after onViewCreated.
 */
public class ChatListFragment extends Fragment {
    private static final String TAG = "a";
    private ListView listView, pendingGroupListView;
    private ChatListAdapter chatAdapter;
    private PendingChatListAdapter pendingAdapter;
    private View headerLayout;
    private View conversationTitle;
    private View deleteBtn;
    private View toTopBtn;
    private TextView noConnectionText, messageRequestTitle;
    private View emptyLayout;
    private View createGroupBtn, messageRequestMoreBtn, createNewMessageBtn;

    private FriendsManager friendManager;
    private XmppConnector xmppConnector;
    /**
     * Replaced by a new SyncDataHelper on every startFriendSync call.
     */
    private SyncDataHelper friendSyncTask;

    /**
     * The most recently started load; loadListData cancels the previous one before replacing it.
     */
    private ChatListLoadTask loadTask;
    /**
     * Becomes true only when a load's results are applied, so onResume keeps retrying until one
     * load has completed.
     */
    private boolean loaded = false;

    /**
     * Shared by the create-group and create-new-message buttons; a logged-out user gets an ACCOUNT
     * "needLogin" event instead of the chat screen.
     */
    private View.OnClickListener createGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (UserSession.getInstance().isLoggedIn()) {
                Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
                intent.putExtra("createNewMessage", true);
                startActivity(intent);
            } else {
                UModuleEventManager.getInstance().dispatch(
                        new UModuleEventManager.Event2(UModuleEventManager.EventType.ACCOUNT, "needLogin")
                );
            }
        }
    };

    private View.OnClickListener pendingMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), PendingChatListActivity.class);
            // Hands the pending groups the adapter holds right now to the full request list as a
            // parcelable extra.
            intent.putParcelableArrayListExtra("PendingGroupList", pendingAdapter.getGroups());
            startActivity(intent);
        }
    };

    private View.OnClickListener scrollTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            scrollToTop();
        }
    };

    /**
     * Login and logout both clear and reload the lists, since the stored groups depend on who is
     * signed in.
     */
    private UserSession.Listener chatRefreshListener = new UserSession.Listener() {
        @Override
        public void onLogin() {
            resetDataAsync();
        }

        @Override
        public void onLogout() {
            resetDataAsync();
        }
    };

    private BroadcastManager.Listener groupChangeListener = new BroadcastManager.Listener() {
        @Override
        public void onBroadcastChanged() {
        }

        @Override
        public void onGroupChanged(Group group) {
            // Only the approved-chat adapter is refreshed with the changed group; the pending list
            // is not touched.
            chatAdapter.syncGroupFields(group);
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        private boolean isListAtTop(AbsListView view) {
            return view.getFirstVisiblePosition() == 0;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Checked only when scrolling settles, so the to-top button changes once per gesture
            // and not on each scroll frame.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (isListAtTop(view)) {
                    hideToTop();
                } else {
                    showToTop();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private ChatManager.ConnectionListener connectionListener = new ChatManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean authenticated) {
            // The connection callback may arrive on any thread, so the view update is posted to
            // the UI thread, and skipped when the fragment has no activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectionStatus();
                    }
                });
            }
        }
    };

    private AdapterView.OnItemClickListener chatItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            // Item positions include header views, so they are shifted to adapter indexes; with
            // one header, tapping position 3 opens adapter item 2.
            int skipPos = listView.getHeaderViewsCount();
            // In selection mode a tap toggles that row's checkbox instead of opening the chat.
            if (chatAdapter.isSelectionMode()) {
                chatAdapter.toggleCheckBox(view, pos - skipPos);
            } else if (0 <= pos - skipPos) {
                Group group = chatAdapter.getItem(pos - skipPos);
                if (group != null) {
                    openChatRoom(group);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener pendingItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            // The pending list has no header offset, so positions map straight to adapter items.
            Group group = pendingAdapter.getItem(pos);
            if (group != null) {
                openChatRoom(group);
            }
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pressing delete with nothing selected does nothing and leaves edit mode on.
            if (chatAdapter.isSelectionEmpty()) {
                return;
            }
            chatAdapter.deleteSelected();
            setEditMode(false);
        }
    };

    /**
     * Count listeners for both adapters run the same three updates; updateTitles runs after
     * updateEmptyState so its choice for the "more" button is the one that stands.
     */
    private ChatListAdapter.CountChangedListener chatAdapterListener = new ChatListAdapter.CountChangedListener() {
        @Override
        public void onCountChanged(int num) {
            updateEmptyState();
            updateTitles();
            updateHeaderVisibility();
        }
    };

    private PendingChatListAdapter.PendingCountChangedListener pendingAdapterListener = new PendingChatListAdapter.PendingCountChangedListener() {
        @Override
        public void onCountChanged(int num) {
            updateEmptyState();
            updateTitles();
            updateHeaderVisibility();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (chatAdapter != null) {
            chatAdapter.setListener(null);
        }
        if (pendingAdapter != null) {
            pendingAdapter.setListener(null);
        }

        // cancel(true) may interrupt the background read; a cancelled AsyncTask does not run
        // onPostExecute, so no results reach a detached fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (chatAdapter != null) {
            chatAdapter.cancelTasks();
        }

        // Clears the listeners bindViews set on the buttons and the main list, so these views no
        // longer call back into this fragment.
        if (toTopBtn != null) {
            toTopBtn.setOnClickListener(null);
        }
        if (deleteBtn != null) {
            deleteBtn.setOnClickListener(null);
        }
        if (createGroupBtn != null) {
            createGroupBtn.setOnClickListener(null);
        }
        if (messageRequestMoreBtn != null) {
            messageRequestMoreBtn.setOnClickListener(null);
        }
        if (createNewMessageBtn != null) {
            createNewMessageBtn.setOnClickListener(null);
        }
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setOnItemClickListener(null);
            listView.setOnItemLongClickListener(null);
            unregisterForContextMenu(listView);
        }

        // The friends manager is created in onViewCreated and released only here.
        if (friendManager != null) {
            friendManager.release();
        }
        ChatManager.getInstance().removeListener(connectionListener);
        UserSession.getInstance().removeListener(chatRefreshListener);
    }

    @Override
    public void onDestroyView() {
        // No null checks here: bindViews must have run, which onViewCreated guarantees once a view
        // exists.
        chatAdapter.unregisterListener();
        pendingAdapter.unregisterListener();
        BroadcastManager.getInstance().removeListener(groupChangeListener);
        UserSession.getInstance().removeListener(chatRefreshListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.u_fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        friendManager = new FriendsManager(getActivity());
        bindViews(view);

        // Removed again in onDetach.
        ChatManager.getInstance().addListener(connectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "[onResume] start");

        // The status line is refreshed on every resume, since the connection may have changed
        // while the page was hidden.
        updateConnectionStatus();
        if (!loaded) {
            loadListData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu's position also counts header views, so it is shifted like item clicks
        // before the adapter lookup.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Group group = chatAdapter.getItem(info.position - listView.getHeaderViewsCount());
        if (group != null) {
            menu.setHeaderTitle(group.displayName);
            // Menu item ids: 0 delete, 1 block, 2 leave. Broadcast groups get only delete; "Dual"
            // groups get block and other groups get leave.
            menu.add(0, 0, 0, getString(R.string.u_menu_delete));
            if (!group.isBroadcast()) {
                if (!group.groupType.equals("Dual")) {
                    menu.add(0, 2, 0, getString(R.string.u_menu_leave));
                } else {
                    menu.add(0, 1, 0, getString(R.string.u_menu_block));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Group group = chatAdapter.getItem(info.position - listView.getHeaderViewsCount());
        // The ids match those given in onCreateContextMenu; any selection still falls through to
        // the superclass call.
        if (item.getItemId() == 0) {
            chatAdapter.deleteGroup(group);
        } else if (item.getItemId() == 1) {    // block
            confirmBlockGroup(group);
        } else if (item.getItemId() == 2) {    // leave group
            confirmLeaveGroup(group);
        }
        return super.onContextItemSelected(item);
    }

    private void confirmLeaveGroup(Group group) {
        final Group finalGroup = group;
        // The cancel button has no listener, so it only closes the dialog.
        StringUtils2.showAlertDialog(getActivity(), R.string.u_leave_group_chat,
                R.string.u_you_will_no_longer_receive_message_from_this_group_again,
                R.string.u_leave,
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveGroup(finalGroup);
                    }
                },
                null);
    }

    private void confirmBlockGroup(Group group) {
        final Group finalGroup = group;
        // Blocking happens only from the positive button; both buttons dismiss the dialog
        // themselves.
        StringUtils2.showAlertDialog(getActivity(), R.string.u_message_setting_block_alert_title,
                R.string.u_message_setting_block_alert_description,
                R.string.u_message_setting_block_alert_postive_click,
                R.string.u_message_setting_block_alert_nagtive_click,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        blockGroup(finalGroup);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
    }

    public void onEnterPage(Context context) {
        Log.d(TAG, "[onEnterPage] start");
        // Logged-out users get neither a chat connection nor a friend sync.
        if (UserSession.getInstance().isLoggedIn()) {
            startXmppConnection();
            startFriendSync();
        }
    }

    public void refreshList() {
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    private void startXmppConnection() {
        // One connector is created lazily and reused for later page entries.
        if (xmppConnector == null) {
            xmppConnector = new XmppConnector();
        }
        xmppConnector.connect(friendManager);
    }

    private void startFriendSync() {
        // Before onViewCreated there is no friends manager, so no sync starts.
        if (friendManager != null) {
            friendSyncTask = new SyncDataHelper(friendManager);
            friendSyncTask.sync();
        }
    }

    private void bindViews(View view) {
        toTopBtn = view.findViewById(R.id.to_top_btn);
        toTopBtn.setOnClickListener(scrollTopClickListener);

        messageRequestTitle = (TextView) view.findViewById(R.id.messageRequestTitle);
        conversationTitle = view.findViewById(R.id.conversationTitle);
        deleteBtn = view.findViewById(R.id.u_delete_btn);
        deleteBtn.setOnClickListener(editClickListener);
        noConnectionText = (TextView) view.findViewById(R.id.noConnectionText);

        // The to-top button is looked up again just to set its shadow background.
        view.findViewById(R.id.to_top_btn).setBackgroundResource(R.drawable.bc_btn_shadow);
        emptyLayout = view.findViewById(R.id.empty_layout_messages);
        createGroupBtn = view.findViewById(R.id.u_linearlayout_create_group);
        createGroupBtn.setOnClickListener(createGroupClickListener);
        messageRequestMoreBtn = view.findViewById(R.id.messageRequestMoreBtn);
        messageRequestMoreBtn.setOnClickListener(pendingMoreClickListener);

        headerLayout = view.findViewById(R.id.headerlayout);
        createNewMessageBtn = view.findViewById(R.id.create_new_message);
        createNewMessageBtn.setOnClickListener(createGroupClickListener);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(chatItemClickListener);

        pendingGroupListView = (ListView) view.findViewById(R.id.pendingGroupListView);
        pendingGroupListView.setOnItemClickListener(pendingItemClickListener);
        pendingAdapter = new PendingChatListAdapter(getActivity(), R.layout.u_view_item_pending_chat_list, new ArrayList<Group>(), true);
        pendingAdapter.setFriendsManager(friendManager);
        pendingAdapter.setListener(pendingAdapterListener);
        pendingGroupListView.setAdapter(pendingAdapter);

        // Both adapters start empty; ChatListLoadTask fills them later.
        chatAdapter = new ChatListAdapter(getActivity(), R.layout.u_view_item_chat_list, new ArrayList<Group>());
        chatAdapter.setListener(chatAdapterListener);
        listView.setAdapter(chatAdapter);
        registerForContextMenu(listView);

        // Registered once per view; onDestroyView removes both listeners.
        UserSession.getInstance().addListener(chatRefreshListener);
        BroadcastManager.getInstance().addListener(groupChangeListener);
    }

    private void updateHeaderVisibility() {
        // The header shows only for a logged-in user with at least one approved chat; pending
        // requests do not count.
        boolean visible = UserSession.getInstance().isLoggedIn() & chatAdapter.getCount() != 0;
        headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEditMode(boolean enabled) {
        chatAdapter.setSelectionMode(enabled);
        // Edit mode and the delete button are switched together, so the button is visible exactly
        // while rows are selectable.
        deleteBtn.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void updateEmptyState() {
        // The empty layout shows only when both lists are empty; the "more" button made visible
        // here may be hidden again by updateTitles.
        if (chatAdapter.getCount() == 0 && pendingAdapter.getCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            messageRequestMoreBtn.setVisibility(View.VISIBLE);
        }
    }

    private void updateTitles() {
        if (chatAdapter.getCount() == 0) {
            conversationTitle.setVisibility(View.GONE);
        } else {
            conversationTitle.setVisibility(View.VISIBLE);
        }

        if (pendingAdapter.getCount() == 0) {
            messageRequestTitle.setVisibility(View.GONE);
            messageRequestMoreBtn.setVisibility(View.GONE);
            messageRequestTitle.setText(getString(R.string.u_message_requests_title));
        } else {
            messageRequestTitle.setVisibility(View.VISIBLE);
            messageRequestTitle.setText(getString(R.string.u_message_requests_title) + " (" + pendingAdapter.getTotalCount() + ")");
            // The title carries the adapter's total count, and "more" appears only above two: a
            // total of 2 hides it, a total of 3 shows "(3)" and the button.
            if (pendingAdapter.getTotalCount() > 2) {
                messageRequestMoreBtn.setVisibility(View.VISIBLE);
            } else {
                messageRequestMoreBtn.setVisibility(View.GONE);
            }
        }
    }

    private void showToTop() {
        toTopBtn.setVisibility(View.VISIBLE);
    }

    private void hideToTop() {
        toTopBtn.setVisibility(View.GONE);
    }

    // Loads normal and pending groups asynchronously
    private void loadListData() {
        Log.d(TAG, "[loadListData] start");
        // A load still running (a sign-in or sign-out reloads) would apply its groups after the lists were cleared.
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        // Runs on the thread pool executor, so the load does not queue behind other AsyncTasks on
        // the default serial executor.
        loadTask = new ChatListLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean handleBackPressed() {
        // Back first leaves edit mode; returning false lets the caller handle back normally.
        if (chatAdapter != null && chatAdapter.isSelectionMode()) {
            setEditMode(false);
            return true;
        }

        return false;
    }

    // Scroll to the top item in the group list.
    public void scrollToTop() {
        if (listView == null) {
            return;
        }
        // Jump to position 4 first when far down
        if (listView.getFirstVisiblePosition() > 4) {
            // Jumping straight to row 4 without animation means the smooth scroll animates only a
            // few rows; from row 40 the list snaps to 4, then glides to 0.
            listView.setSelection(4);
        }

        listView.smoothScrollToPosition(0);
        // Show 0th position
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // After 300 ms the top row is selected directly, so the list ends at the top even
                // if the smooth scroll has not arrived yet.
                listView.setSelection(0);
            }
        }, 300);
    }

    private void resetDataAsync() {
        Log.d(TAG, "[resetDataAsync] start");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before bindViews has run there are no adapters, so neither the reset nor the
                    // reload happens.
                    if (chatAdapter != null) {
                        chatAdapter.clear();
                        pendingAdapter.clear();
                        loadListData();
                    }
                }
            });
        }
    }

    /**
     * Receives the result of a block request; either outcome closes the progress dialog, and only
     * success removes the group from the list.
     */
    private class BlockUserCallback implements FriendCallbacks.ResultCallback, FriendCallbacks.ErrorCallback {
        ProgressDialog dialog;
        Group group;

        public BlockUserCallback(ProgressDialog dialog, Group group) {
            this.dialog = dialog;
            this.group = group;
        }

        @Override
        public void onResult(Object result) {
            if (dialog != null)
                dialog.dismiss();
            // The blocked conversation is removed only after the server accepts the block.
            chatAdapter.deleteGroup(group);
            // A page left before the answer (the phone turned) has no activity for the toast.
            if (getActivity() != null)
                StringUtils2.showToast(getActivity(), getString(R.string.u_toast_block_user));
        }

        /**
         * On failure the dialog just closes; the group stays listed and no message is shown.
         */
        @Override
        public void onError(String errorMessage) {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Receives the result of a leave-group request; either outcome closes the progress dialog, and
     * only success starts GroupUpdateTask.
     */
    private class GroupActionCallback implements FriendCallbacks.ResultCallback, FriendCallbacks.ErrorCallback {
        private ProgressDialog dialog;
        private Group group;

        public GroupActionCallback(ProgressDialog dialog, Group group) {
            this.dialog = dialog;
            this.group = group;
        }

        @Override
        public void onResult(Object result) {
            if (dialog != null)
                dialog.dismiss();

            // Remove the left group in the background, then from the list
            GroupUpdateTask task = new GroupUpdateTask();
            // The deletion runs on the thread pool; GroupUpdateTask removes the group from the
            // adapter afterwards on the UI thread.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group);
        }

        @Override
        public void onError(String errorMessage) {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    private void blockGroup(Group group) {
        Group selectedGroup = group;
        // The user id is parsed as a long from the local part of the group's jid; a
        // non-numeric result throws NumberFormatException before any dialog is shown.
        long userId = Long.valueOf(XmppStringUtils.parseLocalpart(selectedGroup.jid));
        // The indeterminate progress dialog stays until BlockUserCallback dismisses it on either
        // result or error.
        ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.u_loading), true);
        BlockUserCallback callback = new BlockUserCallback(dialog, group);
        FriendRequests.blockUser(friendManager, userId, callback, callback).execute();
    }

    private void leaveGroup(Group group) {
        Group selectedGroup = group;
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getString(R.string.u_loading), true);
        // Leaving is requested by the group's numeric id, not by its jid.
        long gid = selectedGroup.groupId;

        GroupActionCallback callback = new GroupActionCallback(dialog, group);
        FriendRequests.leaveGroup(friendManager, gid, callback, callback).execute();
    }

    private void openChatRoom(Group group) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
            // The chat screen receives the whole Group as its "Group" extra.
            intent.putExtra("Group", group);
            getActivity().startActivity(intent);
            if (group != null) {
                // A BROADCAST "click" event records whether a broadcast or a normal room was
                // opened, plus the account type when a token exists.
                UModuleEventManager.Event2 event = new UModuleEventManager.Event2(UModuleEventManager.EventType.BROADCAST, "click");
                event.addParam("chatRoomType", group.isBroadcast() ? "broadcast" : "normal");
                if (UModuleEventManager.getInstance().getToken() != null) {
                    event.addParam("accountType", UModuleEventManager.getInstance().getToken());
                }
                UModuleEventManager.getInstance().dispatch(event);
            }
        }
    }

    public void setCreateGroupVisible(boolean visible) {
        if (createGroupBtn != null) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            createGroupBtn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateConnectionStatus() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The text is hidden when the chat server is connected. Otherwise: with no network it
        // shows the no-network message; with network but no session connection it stays hidden;
        // with both it shows "connecting (account type)".
        boolean connected = ChatManager.getInstance().isConnected();
        if (!connected) {
            boolean isConnected = NetworkErrorUtils.isNetworkAvailable();
            if (isConnected) {
                String infoStr = activity.getResources().getString(R.string.u_connecting);
                if (!UserSession.getInstance().isConnected()) {
                    // Session not connected: keep the status text hidden
                    connected = true;
                } else {
                    infoStr += " (" + AppInitializer.getInstance().getAccountType() + ")";
                }

                noConnectionText.setText(infoStr);
            } else {
                noConnectionText.setText(activity.getResources().getString(R.string.u_error_no_network));
            }
        }

        noConnectionText.setVisibility(connected ? View.INVISIBLE : View.VISIBLE);
    }

    // Asynchronously loads lists of normal and pending groups
    private class ChatListLoadTask extends AsyncTask<Void, Void, Map<String, List<Group>>> {
        @Override
        protected Map<String, List<Group>> doInBackground(Void... params) {
            return loadGroupLists(params);
        }

        @Override
        protected void onPostExecute(Map<String, List<Group>> resultMap) {
            applyGroupLists(resultMap);
        }

        protected Map<String, List<Group>> loadGroupLists(Void... v) {
            Map<String, List<Group>> map = new HashMap<>();
            // Approved groups are always read, but pending ones only for a logged-in user. Without
            // the "pendingGroups" key, map.get returns null and the pending step is skipped.
            map.put("approvedGroups", ChatListHandler.loadApprovedGroups());
            if (UserSession.getInstance().isLoggedIn()) {
                map.put("pendingGroups", ChatListHandler.loadPendingGroups());
            }
            return map;
        }

        protected void applyGroupLists(Map<String, List<Group>> map) {
            // A load finishing after the page has gone leaves the views untouched and keeps loaded
            // false.
            if (getActivity() == null || isDetached() || isRemoving()) {
                return;
            }

            List<Group> approved = map.get("approvedGroups");
            List<Group> pending = map.get("pendingGroups");
            // Approved groups go through addAllIfAbsent, so a repeated load adds no duplicates.
            // Pending groups may have changed while the load ran (a sync storing a request before
            // its name, the user answering one): those listed meanwhile are left out, and those
            // added are read again, so that what is stored now replaces what the load read.
            if (approved != null) {
                chatAdapter.addAllIfAbsent(approved);
            }
            if (pending != null) {
                // Entries equal to ones the adapter already holds are dropped before adding, and
                // an update is announced for each group that remains.
                pending.removeAll(pendingAdapter.getGroups());
                pendingAdapter.addAll(pending);
                for (Group group : pending) {
                    ChatListHandler.notifyGroupUpdated(group.groupId);
                }
            }

            updateHeaderVisibility();
            updateEmptyState();
            updateTitles();
            // Set only here, after a completed load has been applied, which stops onResume from
            // reloading again.
            loaded = true;
        }
    }

    // Removes groups in the background, then from the list
    private class GroupUpdateTask extends AsyncTask<Group, Void, Group[]> {
        @Override
        protected Group[] doInBackground(Group ... params) {
            return updateGroups(params);
        }

        @Override
        protected void onPostExecute(Group[] params) {
            applyUpdatedGroups(params);
        }

        protected Group[] updateGroups(Group ... params) {
            for (Group group : params) {
                ChatListHandler.deleteGroup(group);
            }
            // The same array is returned so onPostExecute removes exactly the groups deleted here.
            return params;
        }

        protected void applyUpdatedGroups(Group[] params) {
            for (Group group : params) {
                chatAdapter.removeGroup(group);
            }
        }
    }

}
