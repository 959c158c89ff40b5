/*
 * Backs the list of pending chat requests, optionally capped to two visible rows, with approve and
 * decline buttons on each row. Create and update events from ChatListHandler load the group from
 * the database on the shared AsyncTask pool. Back on the UI thread, an approved or declined group
 * is removed, a listed one is updated, and a new one is inserted at the top. Approve calls
 * FriendRequestHandler.accept directly. Decline opens a MessageDeclineDialog whose two choices
 * call decline or declineAndBlock. Each add, insert and remove reports the visible count to the
 * listener.
 */
package com.torletro.you.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.you.ChatListHandler;
import com.torletro.you.ChatListHandler.ChangedType;
import com.torletro.you.R;
import com.torletro.you.DatabaseManager;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendRequestHandler;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.widgetpool.dialog.MessageDeclineDialog;

import java.util.ArrayList;
import java.util.List;

public class PendingChatListAdapter extends BaseGroupAdapter {
    private static final String      LOG_TAG          = "c";

    private PendingCountChangedListener listener;
    /**
     * When true, getCount caps the visible rows at two while the backing list keeps every group.
     */
    private boolean                  limited          = false;

    /**
     * Handed to every FriendRequestHandler; null until setFriendsManager runs.
     */
    private FriendsManager           friendsManager;


    /**
     * Routed to the notifying versions below; unlike ChatListAdapter, there is no duplicate check.
     */
    @Override
    public void add(Group object) {
        addGroup(object);
    }

    @Override
    public void insert(Group object, int index) {
        insertGroup(object, index);
    }

    @Override
    public void remove(Group object) {
        removeGroup(object);
    }

    /**
     * Create and update events both fetch; delete events and other types are ignored.
     */
    private ChatListHandler.OnChatListChangedListener chatListListener = new ChatListHandler.OnChatListChangedListener() {

        @Override
        public void onChanged(ChangedType type, long groupId) {
            Log.d(LOG_TAG, "[OnChanged] type=" + type + " groupId=" + groupId);
            if (ChangedType.GROUP_UPDATE.equals(type) ||
                ChangedType.GROUP_CREATE.equals(type)) {
                new PendingGroupFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupId);
            }
        }
    };

    public interface PendingCountChangedListener {
        void onCountChanged(int count);
    }

    public PendingChatListAdapter(final Context context,
                                  final int resource,
                                  final List<Group> list,
                                  boolean limited) {
        super(context, resource, list);
        ChatListHandler.registerListener(chatListListener);
        this.limited = limited;

    }

    public void setFriendsManager(FriendsManager manager) {
        friendsManager = manager;
    }

    private void notifyCount(int count) {
        if (listener != null) {
            listener.onCountChanged(count);
        }
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflateItemView(parent);
        }

        bindGroup(getItem(position), view);

        return view;
    }

    /**
     * With limited set, 5 groups give 2 and 1 group gives 1, so the ListView only asks for that
     * many rows.
     */
    @Override
    public int getCount(){
        if(limited){
          return 2 > super.getCount() ? super.getCount() : 2;
        }else {
            return super.getCount();
        }
    }

    /**
     * Backing-list size without the cap, for scans that must see every group.
     */
    public int getTotalCount() {
        return super.getCount();
    }

    /**
     * The count sent is the capped one, e.g. 2 while 5 groups remain in a limited adapter.
     */
    public void removeGroup(Group group) {
        super.remove(group);
        notifyCount(getCount());
    }

    public void insertGroup(Group group, int index) {
        super.insert(group, index);
        notifyCount(getCount());
    }

    public void addGroup(Group group) {
        super.add(group);
        notifyCount(getCount());
    }

    protected View inflateItemView(final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.u_view_item_pending_chat_list, parent, false);
        view.findViewById(R.id.bc_unread_dot).setBackgroundResource(R.drawable.bc_red_dot);
        return view;
    }

    /**
     * Member count is bound before setMainDescMaxWidth measures it, as in the main list.
     */
    @Override
    protected void bindGroup(final Group group, final View view) {
        if (group != null) {
            view.setTag(group);
            bindAvatars(view, group);
            bindMainDesc(view, group);
            bindUnreadDot(view, group);
            bindMainTime(view, group);
            bindMemberCount(view, group);
            bindButtons(view, group);
            setMainDescMaxWidth(view, getReservedWidth());
        }
    }

    /**
     * Each button carries the group in its tag and shares one listener, so rebinding a recycled
     * row just moves the tags.
     */
    private void bindButtons(View view, Group group) {
        View leftButton = view.findViewById(R.id.approved_button);
        View rightButton = view.findViewById(R.id.decline_button);
        leftButton.setTag(group);
        rightButton.setTag(group);
        leftButton.setOnClickListener(approveListener);
        rightButton.setOnClickListener(declineListener);
    }

    /**
     * Sum of five dimension resources, passed to setMainDescMaxWidth as the room kept beside the
     * title.
     */
    private int getReservedWidth() {
        return  getContext().getResources().getDimensionPixelSize(R.dimen.t40dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t40dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t8dp);
    }


    /**
     * Includes groups hidden by the cap.
     */
    public ArrayList<Group> getGroups(){
        ArrayList<Group> groups = new ArrayList<>();

        for (int i = 0; i < super.getCount(); ++i){
            groups.add(getItem(i));
        }
        return groups;
    }

    /**
     * Uses getTotalCount so groups beyond the two visible rows are found too.
     */
    private Group findGroupById(long groupId) {
        for (int i = 0; i < getTotalCount(); ++i) {
            Group group = getItem(i);
            if (null != group && group.groupId == groupId) {
                return group;
            }
        }
        return null;
    }

    public void setListener(PendingCountChangedListener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        ChatListHandler.unregisterListener(chatListListener);
    }

    /**
     * Set as the dialog's block choice; its click calls declineAndBlock for the group it was built
     * with.
     */
    private class ApproveClickListener implements View.OnClickListener {
        private Group group;

        public ApproveClickListener(Group group) {
            this.group = group;
        }

        @Override
        public void onClick(View v) {
            FriendRequestHandler friendRequestHandler = new FriendRequestHandler(getContext(), friendsManager, group);
            friendRequestHandler.setListener(friendEventListener);
            friendRequestHandler.declineAndBlock();
        }
    }

    /**
     * Set as the dialog's decline choice.
     */
    private class DeclineClickListener implements View.OnClickListener {
        private Group group;

        public DeclineClickListener(Group group) {
            this.group = group;
        }

        @Override
        public void onClick(View v) {
            FriendRequestHandler friendRequestHandler = new FriendRequestHandler(getContext(), friendsManager, group);
            friendRequestHandler.setListener(friendEventListener);
            friendRequestHandler.decline();
        }
    }

    private View.OnClickListener approveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The group comes from the tag that bindButtons set on the button.
            Group clicked = (Group) v.getTag();
            FriendRequestHandler friendRequestHandler = new FriendRequestHandler(getContext(), friendsManager, clicked);
            friendRequestHandler.setListener(friendEventListener);
            friendRequestHandler.accept();
        }
    };

    private View.OnClickListener declineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Group clicked = (Group) v.getTag();
            // The dialog kind depends on the clicked group.
            MessageDeclineDialog.Type dialogType = MessageDeclineDialog.getType(clicked);

            MessageDeclineDialog dialog = new MessageDeclineDialog(getContext(), dialogType);
            dialog.setDeclineClickListener(new DeclineClickListener(clicked));
            dialog.setBlockClickListener(new ApproveClickListener(clicked));
            dialog.show();
        }
    };

    /**
     * All three callbacks are empty, so the adapter does nothing here when a request finishes; its
     * rows change through change events handled by PendingGroupFetchTask.
     */
    private FriendRequestHandler.FriendRequestListener friendEventListener = new FriendRequestHandler.FriendRequestListener() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onGroupUpdated(Group group) {
        }

        @Override
        public void onGroupsUpdated(List<Group> groups) {

        }
    };

    /**
     * Runs on the multi-thread AsyncTask pool and is not tracked, so fetches may overlap and
     * finish in any order.
     */
    private class PendingGroupFetchTask extends AsyncTask<Long, Void, Group> {

        @Override
        protected Group doInBackground(Long... params) {
            return loadGroup(params);
        }

        @Override
        protected void onPostExecute(Group result) {
            applyLoadedGroup(result);
        }

        protected Group loadGroup(Long[] params) {
            if (params == null || params.length == 0)
                return null;

            long groupId = params[0];
            // Returns the group whatever its status; applyLoadedGroup decides what to do with it.
            return DatabaseManager.getGroupDao().getGroup(String.valueOf(groupId));
        }

        /**
         * Approved or declined groups are removed through ArrayAdapter.remove, which matches the
         * freshly loaded object by equals. Any other status updates the listed copy in place or
         * inserts the new group at the top.
         */
        protected void applyLoadedGroup(Group group) {
            if (group == null)
                return;

            Group existingGroup = findGroupById(group.groupId);
            if ("DECLINED".equals(group.status) || "APPROVED".equals(group.status)) {
                removeGroup(group);
            } else if (existingGroup != null) {
                // If exist existingGroup, update it
                existingGroup.updateFrom(group);
                notifyDataSetChanged();
            } else {
                // If non-exist existingGroup, insert it into the list
                insertGroup(group, 0);
            }

        }
    };
}
