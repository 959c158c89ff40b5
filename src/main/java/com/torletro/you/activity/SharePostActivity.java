/*
 * Lets the user pick contacts and groups and share a post to each one as chat messages, optionally
 * followed by a typed message. The screen has two modes, and the only record of which one is
 * active is the visibility of the edit layout. In normal mode the search field and message input
 * are shown; a long click on a list item switches to multi-select edit mode, and Done or Cancel
 * switches back. Sending from the input fragment opens a cancellable progress dialog and runs a
 * ShareTask on a background pool. That task turns selected users into one-to-one groups through
 * worker futures, queues messages per group, sends them and closes the activity; dismissing the
 * dialog cancels it.
 */
package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.you.AppInitializer;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.DatabaseManager;
import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.database.Group;
import com.torletro.you.fragment.MessageInputFragment;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SharePostActivity extends BaseFragmentActivity {
    private static final String logTag = "SharePostActivity";

    /**
     * Gives the inner GroupCreateCallable the same log tag as the activity.
     */
    static String getTag() {
        return logTag;
    }

    /**
     * Post content from the "post" intent extra; it stays empty when there are no extras or no
     * such key, and it is sent to every target group.
     */
    private String postText = "";
    private View backButton = null;
    private EditText searchEditText = null;
    private View editLayout = null;
    private View searchTextLayout = null;
    private View editCancelButton = null;
    private Button doneButton = null;
    private ProgressDialog progressDialog;
    private TextView titleView = null;
    /**
     * Used by GroupCreateCallable on worker threads to create groups, and released in onDestroy.
     */
    private FriendsManager groupCreator;
    private SearchPeopleFragment searchPeopleFragment = null;
    private MessageInputFragment messageInputFragment = null;
    /**
     * Holds the most recent task so the dialog's dismiss listener can cancel it; it is null until
     * the first send.
     */
    private ShareTask shareTask = null;
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke refilters the list with the whole current text, not just the changed
            // part.
            searchPeopleFragment.applyFilter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private MessageInputFragment.MessageInputListener messageInputListener = new MessageInputFragment.MessageInputListener() {

        @Override
        public void onAction(String action, Map<String, Object> inputTextInfo) {
            // Only the "sendText" action is handled; any other action, or input without a "text"
            // key, does nothing.
            if (action.equals("sendText")) {
                if (!inputTextInfo.containsKey("text"))
                    return;
                String inputText = (String) inputTextInfo.get("text");
                sendText(inputText);
            }
        }

        private void sendText(String text) {
            List<SearchPeopleData> share_people_list = searchPeopleFragment.getSelectedData();
            // With nothing selected the text is dropped silently, and no dialog or task is
            // started.
            if (!share_people_list.isEmpty()) {
                shareToPeople(share_people_list, text);
            }

        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Done commits the edit-mode selection before leaving the mode, which is the only
            // difference from Cancel.
            searchPeopleFragment.resolveSelection();
            searchPeopleFragment.showExcludingContacts();

            hideEditLayout();
            showSearchText();
            updateTitle();
            showMessageInput();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leaves edit mode like Done but never calls resolveSelection.
            searchPeopleFragment.showExcludingContacts();

            hideEditLayout();
            showSearchText();
            updateTitle();
            showMessageInput();
        }
    };

    // A long click on a list item switches the screen into edit mode.
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // In edit mode a long click changes nothing, yet it still returns true so the event
            // counts as consumed.
            boolean inEditMode = isEditMode();
            if (!inEditMode) {
                searchPeopleFragment.showSelectableContacts();
                hideMessageInput();
                showEditLayout();
                hideSearchText();
                updateTitle();
                // Sets the Done label and enabled state for the current selection as soon as edit
                // mode opens.
                updateDoneButton();
            }

            return true;
        }
    };

    private SearchPeopleFragment.SelectionListener searchPeopleListener = new SearchPeopleFragment.SelectionListener() {
        @Override
        public void onSelectionChanged(SearchPeopleData changeData, boolean selected) {
            // Every select or deselect refreshes the count on the Done button.
            updateDoneButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_share_post);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String postText = "";
            // Extras without a "post" key leave the text empty rather than failing.
            if (getIntent().hasExtra("post"))
                postText = extras.getString("post");

            this.postText = postText;
        }

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(backClickListener);

        searchEditText = (EditText) findViewById(R.id.SearchEditText);
        searchEditText.addTextChangedListener(searchTextWatcher);

        editLayout = findViewById(R.id.editlayout);
        searchTextLayout = findViewById(R.id.search_text);
        editCancelButton = findViewById(R.id.edit_cancel);
        editCancelButton.setOnClickListener(cancelClickListener);
        doneButton = (Button) findViewById(R.id.edit_done);
        doneButton.setOnClickListener(doneClickListener);

        titleView = (TextView) findViewById(R.id.title);
        // Hiding the edit layout first matters, because updateTitle reads that visibility to
        // choose the title.
        hideEditLayout();
        updateTitle();
        
        View inputBarShadow = findViewById(R.id.inputBarShadow);
        inputBarShadow.setBackgroundResource(R.drawable.bc_tab_shadow);

        // Created before the fragments and chat so group creation has a manager once sharing
        // starts.
        groupCreator = new FriendsManager(this);

        setupFragments(savedInstanceState);
        initChat();
    }

    private void initChat() {
        // XMPP is enabled and the app initialised before connecting with the session's jid and
        // token.
        ChatManager.getInstance().setXmppEnabled(true);
        AppInitializer.getInstance().init(getApplication());
        ChatManager.getInstance().connect(UserSession.getInstance().getJid(),
                UserSession.getInstance().getToken(), false, null);
    }

    private void setupFragments(Bundle savedInstanceState) {
        // On a fresh start both fragments are created and added under tags; after recreation the
        // restored instances are found by those tags, and the listeners are set again because they
        // are not part of saved state.
        if (savedInstanceState == null) {
            searchPeopleFragment = new SearchPeopleFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("enableMultiSelect", true);
            arguments.putBoolean("enableMutexUserGroup", false);
            arguments.putBoolean("hideBlockedUser", true);
            // Multi-select is on, blocked users are hidden and at most 100 entries can be chosen.
            arguments.putInt("selectionNumLimit", 100);
            searchPeopleFragment.setArguments(arguments);
            searchPeopleFragment.setItemLongClickListener(itemLongClickListener);
            searchPeopleFragment.setSelectionListener(searchPeopleListener);
            getSupportFragmentManager().beginTransaction().add(R.id.searchPeopleLayout, searchPeopleFragment, "tagSearchPeople").show(searchPeopleFragment).commitAllowingStateLoss();

            messageInputFragment = new MessageInputFragment();
            arguments = new Bundle();
            // Empty input is allowed, so sending "" shares just the post; the sticker, plus and
            // share-post features are turned off.
            arguments.putBoolean("enableEmptyInput", true);
            arguments.putBoolean("enableSharePost", false);
            arguments.putBoolean("enableChatPlus", false);
            arguments.putBoolean("enableSticker", false);
            messageInputFragment.setArguments(arguments);
            messageInputFragment.setMessageInputListener(messageInputListener);
            getSupportFragmentManager().beginTransaction().add(R.id.messageInputContainer, messageInputFragment, "tagMessageInput").show(messageInputFragment).commitAllowingStateLoss();

        } else {
            searchPeopleFragment   = (SearchPeopleFragment)   getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
            searchPeopleFragment.setItemLongClickListener(itemLongClickListener);
            searchPeopleFragment.setSelectionListener(searchPeopleListener);
            messageInputFragment   = (MessageInputFragment)   getSupportFragmentManager().findFragmentByTag("tagMessageInput");
            messageInputFragment.setMessageInputListener(messageInputListener);
        }
    }

    private void updateTitle() {
        // The title follows isEditMode, so it must be called after the edit layout's visibility
        // changes.
        if (isEditMode())
            titleView.setText(getString(R.string.u_edit_contacts));
        else
            titleView.setText(getString(R.string.u_post_share_to));
    }
    @Override
    protected void onDestroy() {
        // Listeners are cleared and the dialog dismissed; that dismissal also fires
        // dismissListener, which cancels any running share.
        super.onDestroy();
        backButton.setOnClickListener(null);
        searchEditText.removeTextChangedListener(searchTextWatcher);
        editCancelButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);
        if (groupCreator != null) groupCreator.release();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void hideSearchText() {
        searchTextLayout.setVisibility(View.GONE);
    }

    private void showSearchText() {
        searchTextLayout.setVisibility(View.VISIBLE);
    }

    private void hideEditLayout() {
        editLayout.setVisibility(View.GONE);
    }

    private void showEditLayout() {
        editLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Edit mode has no flag of its own; the edit layout's visibility is the single source of
     * truth.
     */
    public boolean isEditMode() {
        return (editLayout.getVisibility() == View.VISIBLE);
    }

    private void hideMessageInput() {
        getSupportFragmentManager().beginTransaction() .hide(messageInputFragment) .commitAllowingStateLoss();
    }

    private void showMessageInput() {
        getSupportFragmentManager().beginTransaction() .show(messageInputFragment) .commitAllowingStateLoss();
    }

    private void shareToPeople(List<SearchPeopleData> list, String text) {
        // The dialog is indeterminate and cancellable: closing it with back runs dismissListener
        // and stops the share.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.u_loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnDismissListener(dismissListener);

        shareTask = new ShareTask(list, text);
        // Runs off the UI thread because collectGroups blocks while it waits on futures.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(shareTask);
    }

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Only the latest task is cancelled; it sets the flag and cancels its futures.
            if (shareTask != null)
                shareTask.cancel();
        }
    };

    private class ShareTask implements Runnable {
        private long timeoutSeconds = 10;
        private List<SearchPeopleData> people;
        private String searchText;
        /**
         * Futures for selected users; filled by collectGroups and iterated by cancel().
         */
        private List<FutureTask<Group>> tasks = new ArrayList<>();
        private boolean cancelled = false;

        public ShareTask(List<SearchPeopleData> people, String text) {
            this.people = people;
            this.searchText = text;
        }

        @Override
        public void run() {
            // Blocks until every user future finishes or times out.
            List<Group> groups = collectGroups(people);
            // After a cancel nothing is sent and the activity is not finished.
            if (cancelled) return;
            if (groups == null || groups.isEmpty()) {
                // Nothing to share to: the dialog goes (dismiss posts itself to the UI thread).
                progressDialog.dismiss();
                return;
            }

            SendMessageHelper helper = new SendMessageHelper();
            // For example, two groups with text "hi" queue four messages in turn: post, "hi",
            // post, "hi"; with empty text only the two posts.
            boolean hasText = searchText != null && !searchText.isEmpty();
            for (Group group: groups) {
                helper.sendBCPostMessage(group, postText);
                if (hasText) helper.sendTextMessage(group, searchText);
            }
            // Checked again so a cancel during queueing still stops before anything is sent.
            if (cancelled) return;
            // Hands the helper this activity as its context before send().
            helper.setShareWaitContext(SharePostActivity.this, false, false, true);
            helper.send();
            // The activity closes once the messages are handed to the helper.
            finish();
        }

        private List<Group> collectGroups(List<SearchPeopleData> dataList) {
            List<Group> groups = new ArrayList<>();
            for (SearchPeopleData data: dataList) {
                // Groups are used as they are; users need a lookup or creation future, and entries
                // of any other type are ignored.
                if (SearchPeopleData.Type.GROUP == data.type) {
                    groups.add((Group) data.value);
                } else if (SearchPeopleData.Type.USER == data.type) {
                    FutureTask<Group> task = new FutureTask<>(new GroupCreateCallable(data));
                    tasks.add(task);
                }
            }
            // All futures start before any wait, so the user groups are resolved concurrently.
            for (FutureTask<Group> task: tasks) {
                UserSession.executor.execute(task);
            }

            // Each wait is bounded by timeoutSeconds per pending task.
            try {
                for (FutureTask<Group> task: tasks) {
                    // The limit scales with the number of users: three users give each get() up to
                    // 30 seconds.
                    Group group = task.get(timeoutSeconds * tasks.size(), TimeUnit.SECONDS);
                    // A null result means creation failed, and the user is skipped; other groups
                    // are saved through the group DAO.
                    if (group != null) {
                        groups.add(group);
                        DatabaseManager.getGroupDao().insertOrUpdate(group);
                    }
                }
            } catch (InterruptedException | TimeoutException | ExecutionException | CancellationException e) {
                e.printStackTrace();
                // One failed, timed-out or cancelled future discards every group, including groups
                // picked directly, so run() only dismisses the dialog.
                return Collections.EMPTY_LIST;
            }

            return groups;
        }

        public void cancel() {
            this.cancelled = true;
            for (FutureTask<Group> task: tasks) {
                // cancel(true) interrupts running work; a get() blocked on a cancelled future
                // throws CancellationException, which ends collectGroups early.
                task.cancel(true);
            }
        }
    }

    /**
     * One instance per selected user, run as a FutureTask on UserSession.executor.
     */
    private class GroupCreateCallable implements Callable {
        private SearchPeopleData person;

        public GroupCreateCallable(SearchPeopleData person) {
            this.person = person;
        }

        @Override
        public Group call() throws Exception {
            return createOrFindGroup();
        }

        /**
         * The existing group is looked up by the friend's jid first. A new "Dual" group
         * containing only that user's id is created only when none is found. Null means creation
         * failed, and collectGroups skips it.
         */
        public Group createOrFindGroup() throws Exception {
            Group group = null;
            // Entries that are not of type USER yield null.
            if (SearchPeopleData.Type.USER == person.type) {
                Friend friend = (Friend) person.value;
                group = DatabaseManager.getGroupDao().getGroupByJid(friend.jid);
                if (group == null) {
                    List<Long> userIds = new ArrayList<>();
                    userIds.add(friend.userId);
                    group = groupCreator.createGroup(userIds, null, "Dual");
                    if (group == null) {
                        Log.d(getTag(), "[CreateChatRoomCallable] create group fail.");
                    }
                }
            }
            // Both branches return the same value, null included.
            if (group != null) return group;
            else return null;
        }
    };

    private void updateDoneButton() {
        int count = searchPeopleFragment.getSelectedData().size();

        // For example, three selections show the label followed by " (3)" and enable the button;
        // zero disables it.
        String text = " (" + count + ")";
        doneButton.setText(getResources().getString(R.string.u_menu_delete) + text);
        if (count > 0) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }
}
