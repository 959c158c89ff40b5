/*
 * Shows a pending message request for one Group and lets the user accept or decline it. The caller
 * sets the group and the listener. Accept runs a FriendRequestHandler directly. Decline first
 * opens a MessageDeclineDialog whose two options either decline or decline and block. Every
 * handler reports back through approveActionListener, which turns the group's updated status into
 * onAccept or onDecline. The FriendsManager lives from attach to detach and is shared by all
 * handlers.
 */
package com.torletro.you.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendRequestHandler;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.widgetpool.dialog.MessageDeclineDialog;

import java.util.List;

public class MessageRequestFragment extends Fragment {
    private TextView descriptionView;
    private View acceptButton;
    private View declineButton;
    private MessageRequestListener listener;

    private FriendsManager friendManager;
    private Group group;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created here and released in onDetach, so every handler built by the click listeners
        // reuses this one manager while the fragment is attached.
        friendManager = new FriendsManager(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        friendManager.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.u_fragment_message_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        descriptionView = (TextView) view.findViewById(R.id.description);
        acceptButton = view.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(acceptClickListener);
        declineButton = view.findViewById(R.id.declineButton);
        declineButton.setOnClickListener(declineClickListener);
    }

    public void setGroup(Group g) {
        this.group = g;
    }

    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A fresh handler is built for each click, and group is passed in as it stands, so
            // setGroup must have been called before any button is pressed.
            FriendRequestHandler requestHandler = new FriendRequestHandler(getActivity(), friendManager, group);
            requestHandler.setListener(approveActionListener);
            requestHandler.accept();
        }
    };

    private View.OnClickListener declineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MessageDeclineDialog.Type dialogType = MessageDeclineDialog.getType(group);
            MessageDeclineDialog dialog = new MessageDeclineDialog(getContext(), dialogType);
            // The dialog's decline option goes to acceptConfirmListener, which declines without
            // blocking; its block option goes to declineConfirmListener.
            dialog.setDeclineClickListener(acceptConfirmListener);
            dialog.setBlockClickListener(declineConfirmListener);
            dialog.show();
        }
    };

    private View.OnClickListener acceptConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FriendRequestHandler requestHandler = new FriendRequestHandler(getActivity(), friendManager, group);
            requestHandler.setListener(approveActionListener);
            requestHandler.decline();
        }
    };

    private View.OnClickListener declineConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FriendRequestHandler requestHandler = new FriendRequestHandler(getActivity(), friendManager, group);
            requestHandler.setListener(approveActionListener);
            requestHandler.declineAndBlock();
        }
    };

    /**
     * Shared by all three actions; only onGroupUpdated reacts, and only when a listener has been
     * set.
     */
    private FriendRequestHandler.FriendRequestListener approveActionListener = new FriendRequestHandler.FriendRequestListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onGroupsUpdated(List<Group> data) {
        }

        @Override
        public void onGroupUpdated(Group data) {
            if (listener != null) {
                // Any status other than these two reaches neither callback.
                if ("APPROVED".equals(data.status)) {
                    listener.onAccept();
                }
                else if ("DECLINED".equals(data.status)) {
                    listener.onDecline();
                }
            }
        }
    };

    public void updateDescription() {
        // Dual groups name the other person through displayName, and any other group type gets the
        // generic text. It needs both the group and the view, so call it after onViewCreated and
        // setGroup.
        if ("Dual".equals(group.groupType)) {
            descriptionView.setText(getString(R.string.u_message_requests_description_dual, group.displayName));
        }
        else {
            descriptionView.setText(getString(R.string.u_message_requests_description_group));
        }
    }

    public void setListener(MessageRequestListener listener) {
        this.listener = listener;
    }

    public interface MessageRequestListener {
        void onAccept();
        void onDecline();
    }
}
