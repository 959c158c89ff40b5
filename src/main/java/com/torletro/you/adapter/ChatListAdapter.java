/*
 * Backs the main chat list: groups are kept without duplicates, updated from ChatListHandler
 * change events, and can be deleted one at a time or by multi-select. Change events queue fetch
 * and delete tasks on a static one-thread executor, so they run one after another in arrival
 * order. Each task does its database or handler work in the background and changes the list on the
 * UI thread. deleteGroup and deleteSelected use the shared AsyncTask pool instead. The constructor
 * registers chatListListener with ChatListHandler, and unregisterListener removes it. cancelTasks
 * cancels the tasks tracked in runningTasks.
 */
package com.torletro.you.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.ChatListHandler;
import com.torletro.you.ChatListHandler.ChangedType;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.utility.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
public class ChatListAdapter extends BaseGroupAdapter {
    private static final String   LOG_TAG                 = "a";

    /**
     * Told the list size after every removeGroup and after a fetch inserts a new group; plain adds
     * and inserts do not report.
     */
    private CountChangedListener listener;
    /**
     * Tasks add themselves in onPreExecute and remove themselves in onPostExecute, both of which
     * run on the UI thread.
     */
    private List<AsyncTask>       runningTasks;
    /**
     * While true, rows show checkboxes and hide the thumbnail; see setSelectionMode.
     */
    private boolean               selectionMode           = false;
    private SelectionHelper       selectionHelper;

    /**
     * Update events fetch the group, delete events act only when the group is listed, and other
     * types are ignored.
     */
    private ChatListHandler.OnChatListChangedListener chatListListener = new ChatListHandler.OnChatListChangedListener() {
        @Override
        public void onChanged(ChangedType type, long groupId) {
            Log.d(LOG_TAG, "[OnChanged] type=" + type + " groupId=" + groupId);
            if (ChangedType.GROUP_UPDATE == type) {
                new GroupFetchTask().executeOnExecutor(singleTaskExecutor, groupId);
            } else if (ChangedType.GROUP_DELETE == type) {
                if (findGroupById(groupId) != null) {
                    new GroupDeleteTask().executeOnExecutor(singleTaskExecutor, findGroupById(groupId));
                }
            }
        }
    };

    private static ThreadGroup            asyncThreadGroup        = new ThreadGroup("SingleAsyncTask");
    /**
     * Static, so it is shared by every adapter instance: one thread and an unbounded queue make
     * queued tasks run strictly one at a time.
     */
    private static ThreadPoolExecutor     singleTaskExecutor      = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                                                                          new LinkedBlockingQueue<Runnable>(),
                                                                          new ThreadFactory() {
                                                                              // Numbers the threads for their names, starting at
                                                                              // 1.
                                                                              private final AtomicInteger threadCounter = new AtomicInteger(1);

                                                                              @Override
                                                                              public Thread newThread(Runnable r) {
                                                                                  return new Thread(asyncThreadGroup, r, "Single AsyncTask #" + threadCounter.getAndIncrement());
                                                                              }
                                                                          });

    /**
     * The three ArrayAdapter overrides route to the checking versions, which call super directly
     * so they do not loop back here.
     */
    @Override
    public void add(Group object) {
        addIfAbsent(object);
    }

    @Override
    public void insert(Group object, int index) {
        insertGroup(object, index);
    }

    @Override
    public void remove(Group object) {
        removeGroup(object);
    }

    public interface CountChangedListener {
        void onCountChanged(int count);
    }

    public ChatListAdapter(final Context context,
                           final int resource,
                           final List<Group> list) {
        super(context, resource, list);
        ChatListHandler.registerListener(chatListListener);
        selectionHelper = new SelectionHelper();
        runningTasks = new ArrayList<AsyncTask>();
    }

    public void setListener(CountChangedListener listener) {
        this.listener = listener;
    }

    private void notifyCount(int count) {
        if (listener != null) {
            listener.onCountChanged(count);
        }
    }

    /**
     * SelectionHelper keys the selection by the group that bindCheckBox put in the checkbox tag.
     */
    public void toggleCheckBox(View v, int position) {
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.bc_check_box);
        if(selectionHelper != null){
            selectionHelper.onClick(checkBox);
        }
    }

    public boolean isSelectionEmpty() {
        return selectionHelper.isSelectionEmpty();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Runs on the shared AsyncTask pool, not the single-thread executor, so it can overlap with
     * queued fetches.
     */
    public void deleteGroup(Group group) {
        if (group != null) {
            new GroupDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group);
        }
    }

    // modify specified group fields
    public void syncGroupFields(Group syncGroup) {
        // Copies name, avatars, chat id and group id from syncGroup onto every listed group whose
        // isBroadcast() is true. It does not notify the view.
        for (int i = 0; i < getCount(); ++i) {
            Group group = getItem(i);
            if (group != null && group.isBroadcast()) {
                group.displayName = syncGroup.displayName;
                group.avatar = syncGroup.avatar;
                group.chatId = syncGroup.chatId;
                group.groupId = syncGroup.groupId;
            }
        }
    }

    /**
     * containsGroup uses getPosition, which matches by equals; a group already present is skipped
     * silently.
     */
    public void addIfAbsent(Group group) {
        if (!containsGroup(group))
            super.add(group);
    }

    public void insertGroup(Group group, int index) {
        if (!containsGroup(group))
            super.insert(group, index);
    }

    /**
     * Only checks against the current contents, so repeats inside groupList are all added; one
     * addAll call gives one change notification.
     */
    public void addAllIfAbsent(List<Group> groupList) {
        List<Group> list = new ArrayList<Group>();
        for (Group group : groupList) {
            if (!containsGroup(group)) {
                list.add(group);
            }
        }
        super.addAll(list);
    }

    public boolean containsGroup(Group group) {
        return (this.getPosition(group) > -1);
    }

    /**
     * Linear scan; returns the first group with this id, or null.
     */
    private Group findGroupById(long groupId) {
        for (int i = 0; i < getCount(); ++i) {
            Group group = getItem(i);
            if (null != group && group.groupId == groupId) {
                return group;
            }
        }
        return null;
    }

    /**
     * A recycled convertView is rebound in full, so each bind helper has to reset everything it
     * may have set for an earlier group.
     */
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
     * The count is reported even when the group was not in the list.
     */
    public void removeGroup(Group group) {
        super.remove(group);
        notifyCount(getCount());
    }

    public void unregisterListener() {
        ChatListHandler.unregisterListener(chatListListener);
    }

    /**
     * The mask and dot backgrounds are set once per inflated view, not on every bind.
     */
    protected View inflateItemView(final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.u_view_item_chat_list, parent, false);
        view.findViewById(R.id.bc_notification_right_image_mask).setBackgroundResource(R.drawable.bc_white_rounded_mask);
        view.findViewById(R.id.bc_unread_dot).setBackgroundResource(R.drawable.bc_red_dot);
        return view;
    }

    /**
     * A null item leaves the recycled view showing its earlier group. setMainDescMaxWidth comes
     * last so that it measures the count set by bindMemberCount.
     */
    @Override
    protected void bindGroup(final Group group, final View view) {
        if (group != null) {
            view.setTag(group);
            bindAvatars(view, group);
            bindMainDesc(view, group);
            bindLastMessage(view, group);
            bindMainTime(view, group);
            bindRightImage(view, group);
            bindUnreadDot(view, group);
            bindCheckBox(view, group);
            bindMemberCount(view, group);
            bindMuteIcon(view, group);
            setMainDescMaxWidth(view, getReservedWidth());
        }
    }

    /**
     * Sum of four dimension resources, passed to setMainDescMaxWidth as the room kept beside the
     * title.
     */
    private int getReservedWidth() {
        return  getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t50dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t5dp)  +
                getContext().getResources().getDimensionPixelSize(R.dimen.t10dp);
    }

    /**
     * The content field is trimmed before display; with no last message the text is cleared.
     */
    protected void bindLastMessage(final View view, final Group group) {
        TextView lastMessageText = (TextView) view.findViewById(R.id.bc_notification_last_message_desc);
        if (lastMessageText != null) {
            if (group.lastMessage != null) {
                String message = JsonUtils.getValue(group.lastMessage, "content").trim();
                lastMessageText.setText(message);
            } else {
                lastMessageText.setText("");
            }
        }
    }

    /**
     * Unlike the base helpers, this expects both views in the layout. Thumbnail and mask show
     * together only outside selection mode and only when postThumbnail is non-empty.
     */
    protected void bindRightImage(final View view, final Group group) {
        ImageView rightImage = (ImageView) view.findViewById(R.id.bc_notification_right_image);
        View rightImageMask = view.findViewById(R.id.bc_notification_right_image_mask);
        if (group.lastMessage != null) {
            String thumbnailUrl = JsonUtils.getValue(group.lastMessage, "postThumbnail");
            if (!thumbnailUrl.isEmpty() && !isSelectionMode()) {
                // If thumbnail exists in json object, display it.
                rightImage.setVisibility(View.VISIBLE);
                rightImage.setImageURI(Uri.parse(thumbnailUrl));
                rightImageMask.setVisibility(View.VISIBLE);
            } else {
                // Display nothing by default
                rightImage.setVisibility(View.GONE);
                rightImageMask.setVisibility(View.GONE);
            }
        } else {
            rightImage.setVisibility(View.GONE);
            rightImageMask.setVisibility(View.GONE);
        }

    }

    /**
     * The tag lets SelectionHelper key its map by group, and the saved checked state is restored
     * when a row is recycled.
     */
    protected void bindCheckBox(final View view, final Group group) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.bc_check_box);
        checkBox.setTag(group);
        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(selectionHelper.isSelected(group));
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the row.
     */
    protected void bindMuteIcon(final View view, final Group group) {
        ImageView mute = (ImageView) view.findViewById(R.id.imageViewMute);
        if (group.isMuted) {
            mute.setVisibility(View.VISIBLE);
        } else {
            mute.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Entering the mode starts with an empty selection; leaving it keeps the map until the next
     * entry. notifyDataSetChanged rebinds all rows so checkboxes and thumbnails follow the mode.
     */
    public void setSelectionMode(boolean in) {
        selectionMode = in;
        if(selectionMode){
            selectionHelper.clearSelection();
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps a checked flag per checkbox tag. Unchecking stores false instead of removing the
     * entry, so readers check the value.
     */
    private class SelectionHelper implements View.OnClickListener {
        private Map<Object, Boolean> checkedMap = new HashMap<>();

        @Override
        public void onClick(View v) {
            CheckBox checkbox = (CheckBox) v;
            Object tag = checkbox.getTag();
            // It is called through toggleCheckBox rather than as the checkbox's own listener, so
            // it flips the state itself before recording it.
            boolean isChecked = !checkbox.isChecked();
            checkbox.setChecked(isChecked);
            checkedMap.put(tag, isChecked);
        }

        public void clearSelection(){
            checkedMap.clear();
        }

        public boolean isSelected(Group group) {
            Boolean isChecked = checkedMap.get(group);
            return (isChecked != null) ? isChecked : false;
        }

        private boolean isSelectionEmpty(){
            return getSelectedGroups().isEmpty();
        }

        /**
         * Returns groups whose flag is true; keys that are not a Group, such as a null tag, are
         * skipped.
         */
        public List<Group> getSelectedGroups(){
            List<Group> groups = new ArrayList<>();
            for(Map.Entry<Object, Boolean> entry : checkedMap.entrySet()){
                if(entry.getValue() && entry.getKey() instanceof  Group){
                    groups.add((Group) entry.getKey());
                }
            }
            return groups;
        }
    }

    /**
     * cancel(true) may interrupt a task already running in doInBackground.
     */
    public void cancelTasks() {
        if (runningTasks != null) {
            for (AsyncTask task : runningTasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Nothing happens outside selection mode or with an empty selection; all selected groups go to
     * a single GroupDeleteTask.
     */
    public void deleteSelected() {
        if (selectionMode) {
            List<Group> groups = selectionHelper.getSelectedGroups();
            if (!groups.isEmpty()) {
                new GroupDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groups.toArray(new Group[groups.size()]));
            }
        }
    }

    /**
     * Loads one group by id in the background and applies it on the UI thread; chatListListener
     * runs it on singleTaskExecutor.
     */
    private class GroupFetchTask extends AsyncTask<Long, Void, Group> {

        @Override
        protected void onPreExecute() {
            runningTasks.add(this);
        }

        @Override
        protected Group doInBackground(Long... params) {
            return loadApprovedGroup(params);
        }

        @Override
        protected void onPostExecute(Group result) {
            applyFetchedGroup(result);
        }

        /**
         * Only an APPROVED group is returned, after ChatListHandler.updateGroupInfo runs on it
         * here off the UI thread. A missing id or any other status gives null, and the list is
         * left alone.
         */
        protected Group loadApprovedGroup(Long[] params) {
            if (params == null || params.length == 0)
                return null;

            long groupId = params[0];
            Group group = DatabaseManager.getGroupDao().getGroup(String.valueOf(groupId));

            if (group == null)
                return null;

            // Find APPROVED group from DB
            if ("APPROVED".equals(group.status)) {
                ChatListHandler.updateGroupInfo(group, false);
                return group;
            }

            return null;
        }

        /**
         * A new group without a last message is ignored; with one, it goes to the top and the
         * count is reported. A listed group is updated in place. It is then removed if its last
         * message is now empty, re-sorted if the text changed, or just redrawn.
         */
        protected void applyFetchedGroup(Group group) {
            runningTasks.remove(this);

            if (group == null)
                return;

            Group existingGroup = findGroupById(group.groupId);

            // Check if find the group in pool
            if (existingGroup == null) {
                // Add group to pool
                if (group.lastMessage == null || group.lastMessage.isEmpty()) {
                    return;
                } else {
                    insertGroup(group, 0);
                }

                // Notify listener of the new count
                notifyCount(getCount());
            } else {
                // Computed before updateFrom runs, so it compares the listed group's old message
                // with the fetched one.
                boolean isTextChanged = hasTextChanged(existingGroup, group);
                existingGroup.updateFrom(group);

                if (existingGroup.lastMessage == null || existingGroup.lastMessage.isEmpty()) {
                    removeGroup(existingGroup);
                } else {
                    if (isTextChanged) {
                        // ArrayAdapter.sort notifies by itself, so this branch needs no
                        // notifyDataSetChanged.
                        sort(new Group.LastMessageComparator());
                    } else {
                        notifyDataSetChanged();
                    }
                }
            }
        }
        /**
         * A missing first message counts as changed; otherwise the last messages are compared with
         * equals.
         */
        private boolean hasTextChanged(Group first, Group second) {
            // first is last message
            if(first != null && first.lastMessage != null)
                return !first.lastMessage.equals(second.lastMessage);

            return true;
        }
    };

    /**
     * Deletes through ChatListHandler in the background, then removes each row on the UI thread;
     * each removal reports the new count.
     */
    private class GroupDeleteTask extends AsyncTask<Group, Void, Group[]> {

        @Override
        protected void onPreExecute() {
            runningTasks.add(this);
        }

        @Override
        protected Group[] doInBackground(Group... params) {
            return deleteGroups(params);
        }

        @Override
        protected void onPostExecute(Group[] results) {
            onGroupsDeleted(results);
        }

        protected Group[] deleteGroups(Group... groups) {
            for (Group group : groups) {
                ChatListHandler.deleteGroup(group);
            }
            // The same array is passed on so onPostExecute knows which rows to remove.
            return groups;
        }

        protected void onGroupsDeleted(Group[] groups) {
            runningTasks.remove(this);
            for (Group group : groups) {
                removeGroup(group);
            }
        }
    }
}
