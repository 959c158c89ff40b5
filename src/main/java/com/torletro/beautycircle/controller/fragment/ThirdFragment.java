/*
 * Builds a two-page screen: onCreateView inflates the layout, wires the You and Messages tab views
 * to showTab, and fills the You page with a PfNotificationListAdapter that loads at once. The
 * adapter reloads on every account change through a listener registered with AccountManager in
 * onCreateView and removed in onDestroy, so the two calls must stay paired. showPage takes a
 * one-shot NotificationTab extra off the activity's intent to pick the page. showTab swaps the
 * pages, disables the tab of the page shown, and adds the chat list child fragment the first time
 * it is needed.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PfNotificationListAdapter;
import com.torletro.beautycircle.model.NotificationList;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.network.account.UserInfo;
import com.torletro.you.chatlist.ChatListFragment;

/**
 * The notifications tab: the signed-in user's notifications, newest first; a tap opens what the
 * notification is about. A sign-in or sign-out reloads it. Its Messages page holds the chat list;
 * the page opened comes from the "NotificationTab" extra that Intents.openNotifications sets.
 */
public class ThirdFragment extends PageableListViewFragment {
    /**
     * Tag of the chat list child fragment, so showTab finds the one already added instead of
     * adding a second.
     */
    private static final String CHAT_LIST_TAG = "ChatList";
    /**
     * These views are set in onCreateView and stay null before it; showPage checks youPage for
     * that reason.
     */
    private View youPage;
    private View messagesPage;
    private View youTab;
    private View messagesTab;

    /**
     * adapter is null until onCreateView creates it, so an account change before then is ignored.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (adapter != null) {
                adapter.refresh();
            }
        }
    };

    private class NotificationCallback extends AdapterCallback implements PfNotificationListAdapter.NotificationListener {
        @Override
        public void onNotificationClick(NotificationList notification) {
            // A notification without a link does nothing, and a tap while no activity is attached
            // is skipped.
            if (notification.link != null && getActivity() != null) {
                // The id goes as text; notifyId 42 gives "42", and a null id gives "null".
                Intents.openUri(getActivity(), notification.link, "notification", String.valueOf(notification.notifyId));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bc_fragment_notifications, container, false);
        youPage = rootView.findViewById(R.id.bc_notification_page_you);
        messagesPage = rootView.findViewById(R.id.bc_notification_page_messages);
        youTab = rootView.findViewById(R.id.bc_notification_tab_you);
        youTab.setOnClickListener(v -> showTab(Intents.NotificationTab.YOU));
        // showTab keeps the tab of the visible page disabled, so the You tab counts as current at
        // start.
        youTab.setEnabled(false);
        messagesTab = rootView.findViewById(R.id.bc_notification_tab_messages);
        messagesTab.setOnClickListener(v -> showTab(Intents.NotificationTab.MESSAGES));
        initListView(inflater, rootView, null, R.layout.bc_view_footer);
        showEmptyView(rootView, 0, true);
        adapter = new PfNotificationListAdapter(getActivity(), listView, new NotificationCallback());
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.refresh();
        AccountManager.addAccountListener(accountListener);
        attachBottomBar();
        return rootView;
    }

    @Override
    public void showPage(int pageCode) {
        super.showPage(pageCode);
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        // Before onCreateView youPage is null, so the extra stays on the intent until a later call
        // can use it.
        if (intent != null && intent.hasExtra("NotificationTab") && youPage != null) {
            Intents.NotificationTab tab = (Intents.NotificationTab) intent.getSerializableExtra("NotificationTab");
            // Removing the extra makes the choice one-shot; later showPage calls leave the user's
            // tab alone.
            intent.removeExtra("NotificationTab");
            showTab(tab);
        }
    }

    /** Shows the page of the tab (Messages: the chat list, which then syncs); any other: the notifications. */
    private void showTab(Intents.NotificationTab tab) {
        // Any tab other than MESSAGES, null included, shows the You page.
        boolean messages = tab == Intents.NotificationTab.MESSAGES;
        youPage.setVisibility(messages ? View.GONE : View.VISIBLE);
        messagesPage.setVisibility(messages ? View.VISIBLE : View.GONE);
        // A disabled view gets no clicks, so tapping the tab already shown does nothing.
        youTab.setEnabled(messages);
        messagesTab.setEnabled(!messages);
        if (messages) {
            ChatListFragment chatList = (ChatListFragment) getChildFragmentManager().findFragmentByTag(CHAT_LIST_TAG);
            if (chatList == null) {
                chatList = new ChatListFragment();
                // commitNow attaches the fragment at once, so onEnterPage below runs on an added
                // fragment.
                getChildFragmentManager().beginTransaction().add(R.id.bc_notification_page_messages, chatList, CHAT_LIST_TAG).commitNow();
            }
            chatList.onEnterPage(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Without this the static AccountManager would keep calling a destroyed fragment.
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }
}
