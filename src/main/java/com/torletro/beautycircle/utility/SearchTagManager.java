package com.torletro.beautycircle.utility;

import com.twitter.Autolink;

public class SearchTagManager {
    private static SearchTagManager instance = null;
    public Autolink store;

    public static SearchTagManager getInstance() {
        if (instance == null) {
            instance = new SearchTagManager();
        }
        return instance;
    }

    private SearchTagManager() {
        store = new Autolink();
        // Each linked hashtag's URL is this base followed by the hashtag text.
        store.setHashtagUrlBase("ybc://searchtag/");
    }

}
