/*
 * Getter-only contract for an account's user info, display name, balance, currency, user ID and
 * token.
 */
package com.renvivel.model.network.account;

public interface AccountSummary
{
    UserInfo getUserInfo();

    String getDisplayName();

    Long getBalance();

    String getCurrency();

    Long getUserId();

    String getToken();
}
