/*
 * Holds friend and personal notification counts, a new-feed flag and one attached post file.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class NotificationNew extends Model {
    public long countFriend;
    public long countYou;
    public boolean newFeed;
    public PostBase.PostAttachmentFile file;
}
