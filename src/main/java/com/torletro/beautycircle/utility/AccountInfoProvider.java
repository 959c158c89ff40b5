/*
 * Exposes the account data behind the AccountSummary interface by forwarding each getter to the
 * matching static AccountManager method, with getToken mapped to getAccountToken. The class keeps
 * no state of its own, so every call returns whatever AccountManager reports at that moment.
 */
package com.torletro.beautycircle.utility;

import com.renvivel.model.network.account.AccountSummary;
import com.renvivel.model.network.account.UserInfo;

public class AccountInfoProvider implements AccountSummary {

    @Override
    public UserInfo getUserInfo() {
        return AccountManager.getUserInfo();
    }

    @Override
    public String getDisplayName() {
        return AccountManager.getDisplayName();
    }

    @Override
    public Long getBalance() {
        return AccountManager.getBalance();
    }

    @Override
    public String getCurrency() {
        return AccountManager.getCurrency();
    }

    @Override
    public Long getUserId() {
        return AccountManager.getUserId();
    }

    @Override
    public String getToken() {
        return AccountManager.getAccountToken();
    }
}
