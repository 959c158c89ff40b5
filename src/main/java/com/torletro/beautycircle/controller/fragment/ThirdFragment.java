package com.torletro.beautycircle.controller.fragment;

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

/**
 * The notifications tab: the signed-in user's notifications, newest first; a tap opens what the
 * notification is about. A sign-in or sign-out reloads it.
 */
public class ThirdFragment extends PageableListViewFragment {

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
            if (notification.link != null && getActivity() != null) {
                Intents.openUri(getActivity(), notification.link, "notification", String.valueOf(notification.notifyId));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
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
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }
}
