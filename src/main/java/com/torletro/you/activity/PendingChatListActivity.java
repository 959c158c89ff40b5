/*
 * Shows the pending chat groups handed in through the "PendingGroupList" intent extra, with a
 * title giving their count. Tapping a row opens ChatDialogActivity for that group. The overflow
 * button opens a decline-all dialog whose listener runs a FriendRequestHandler over the adapter's
 * groups; groups returned with a status other than "PENDING" are removed from the adapter. The
 * adapter reports each count change, which refreshes the title and closes the screen once nothing
 * is left. The FriendsManager is created before the views because the adapter needs it, and it is
 * released in onDestroy.
 */
package com.torletro.you.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.adapter.PendingChatListAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendRequestHandler;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.widgetpool.dialog.MessageDeclineDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * UI for listing all pending chat groups
 */

public class PendingChatListActivity extends Activity {

    // View
    /** The header is standard. Use {@link com.torletro.you.R.id#back} */
    private View backButton;

    /**
     * Assigned last in initViews, so updateTitle can only run after initViews.
     */
    private TextView titleView;

    /** The overflow button, use {@link com.torletro.you.R.id#more}*/
    private View moreButton;

    /** ListView for all pending groups, use {@link com.torletro.you.R.id#pendingGroupListView} */
    private ListView groupListView;

    // Controller
    private FriendsManager friendsController;
    private PendingChatListAdapter groupAdapter;

    // Event listener
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new dialog of type DECLINE_ALL is built on every click, and the decline-all action
            // is wired to declineAllListener.
            MessageDeclineDialog declineDialog = new MessageDeclineDialog(
                    PendingChatListActivity.this,
                    MessageDeclineDialog.Type.DECLINE_ALL
            );

            declineDialog.setDeclineAllListener(declineAllListener);
            declineDialog.show();
        }
    };

    private View.OnClickListener declineAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The handler works on the groups the adapter holds at the moment of the click, and
            // its results come back through groupLoadListener.
            final FriendRequestHandler handler = new FriendRequestHandler(
                    PendingChatListActivity.this,
                    friendsController,
                    groupAdapter.getGroups()
            );
            handler.setListener(groupLoadListener);
            handler.start();
        }
    };

    private PendingChatListAdapter.PendingCountChangedListener adapterListener =
        new PendingChatListAdapter.PendingCountChangedListener() {
            @Override
            public void onCountChanged(int count) {
                updateTitle();

                // Closes the screen when the list empties, for example after decline-all removes
                // the last of 3 groups and the count drops to 0.
                if (count <= 0) {
                    finish();
                }
            }
        };

    private FriendRequestHandler.FriendRequestListener groupLoadListener =
            new FriendRequestHandler.FriendRequestListener() {
                @Override
                public void onGroupsUpdated(List<Group> groups) {
                    for (Group group : groups) {
                        // The constant is compared first, so a group with a null status also
                        // counts as no longer pending and is removed, while groups still "PENDING"
                        // stay listed.
                        if (!"PENDING".equals(group.status)) {
                            groupAdapter.removeGroup(group);
                        }
                    }
                }

                @Override
                public void onGroupUpdated(Group group) {
                    // Do nothing
                }

                @Override
                public void onUpdateFailed() {
                    // Do nothing
                }
            };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Group group = groupAdapter.getItem(position);
            // The null guard keeps openChat from receiving a null group.
            if (group != null) {
                openChat(group);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_pending_chat_list);

        // Connect controller
        friendsController = new FriendsManager(this);

        // Order matters: initViews creates the adapter and the title view, loadPendingGroups fills
        // the adapter, and updateTitle then reads its count.
        initViews();
        loadPendingGroups();
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.setOnClickListener(null);
        // Detaches the adapter listener and releases the manager so neither keeps acting for this
        // destroyed screen.
        groupAdapter.unregisterListener();
        friendsController.release();
    }

    private void initViews() {
        // Header
            // Back button
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(backClickListener);

            // More button
        moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(moreClickListener);

        // Group list
        groupListView = (ListView)findViewById(R.id.pendingGroupListView);
        groupListView.setOnItemClickListener(itemClickListener);

        // The adapter starts with an empty list and is filled afterwards by loadPendingGroups.
        groupAdapter = new PendingChatListAdapter(this, R.layout.u_view_item_pending_chat_list,
                new ArrayList<Group>(), false);
        groupAdapter.setFriendsManager(friendsController);
        groupAdapter.setListener(adapterListener);
        groupListView.setAdapter(groupAdapter);

        titleView = (TextView)findViewById(R.id.title);
    }

    // Load pending groups from Activity intent extra
    private void loadPendingGroups() {
        // The caller must supply the groups under the "PendingGroupList" key.
        List<Group> groups = getIntent().getParcelableArrayListExtra("PendingGroupList");
        groupAdapter.addAll(groups);
    }

    private void updateTitle() {
        StringBuilder str = new StringBuilder();
        // For 3 groups the title reads "3 " followed by the message-requests string.
        str.append(String.valueOf(groupAdapter.getCount()));
        str.append(" ");
        str.append(getString(R.string.u_message_requests_title));
        titleView.setText(str.toString());
    }

    private void openChat(Group group) {
        Intent intent = new Intent(this, ChatDialogActivity.class);
        // The chosen group is passed to the chat screen under the "Group" key.
        intent.putExtra("Group", group);
        startActivity(intent);
    }

}
