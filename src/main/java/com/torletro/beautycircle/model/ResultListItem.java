/*
 * Holds an action's names and action text with a list of ArticleItem entries, each carrying a
 * title, description, user name and Uri avatar, url and deeplink.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class ResultListItem extends Model {
    public String actionName;
    public String actionNameV2;
    public String action;
    public ArrayList<ArticleItem> items;

    public static class ArticleItem extends Model {
        public String title;
        public String description;
        public Uri avatar;
        public Uri url;
        public Uri deeplink;
        public String userName;
    }
}
