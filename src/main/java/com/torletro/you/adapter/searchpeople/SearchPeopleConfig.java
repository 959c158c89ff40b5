/*
 * Collects the lists and settings that SearchPeopleAdapter's constructor reads to build its
 * sections. Because the constructor is private, a config can only be assembled through the nested
 * Builder. Each add method appends to a list that starts empty, so calling it twice keeps both
 * batches. enabled defaults to true, and limit defaults to 0, which the adapter treats as no cap.
 */
package com.torletro.you.adapter.searchpeople;

import com.torletro.you.friends.FriendsManager;

import java.util.ArrayList;
import java.util.List;

public class SearchPeopleConfig {
    public FriendsManager client;
    public List<SearchPeopleData> recentContacts = new ArrayList<>();
    public List<SearchPeopleData> contacts = new ArrayList<>();
    public List<SearchPeopleData> following = new ArrayList<>();
    public List<SearchPeopleData> groups = new ArrayList<>();
    public List<SearchPeopleData> otherContacts = new ArrayList<>();
    public boolean enabled = true;
    public int limit = 0;

    // Use builder pattern to construct
    private SearchPeopleConfig() {
    }

    /**
     * build returns the same object every time, so builder calls made after build still change the
     * config already handed out.
     */
    public static class Builder {
        private SearchPeopleConfig config;

        public Builder() {
            config = new SearchPeopleConfig();
        }

        public Builder setClient(FriendsManager client) {
            config.client = client;
            return this;
        }

        /**
         * addAll copies the elements into the config's own list; a null argument throws
         * NullPointerException.
         */
        public Builder addRecentContacts(List<SearchPeopleData> recentContacts) {
            config.recentContacts.addAll(recentContacts);
            return this;
        }

        public Builder addContacts(List<SearchPeopleData> contacts) {
            config.contacts.addAll(contacts);
            return this;
        }

        public Builder addGroups(List<SearchPeopleData> groups) {
            config.groups.addAll(groups);
            return this;
        }

        public Builder addFollowing(List<SearchPeopleData> following) {
            config.following.addAll(following);
            return this;
        }

        public Builder addOthers(List<SearchPeopleData> others) {
            config.otherContacts.addAll(others);
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        public Builder setLimit(int limit) {
            config.limit = limit;
            return this;
        }

        public SearchPeopleConfig build() {
            return config;
        }
    }
}
