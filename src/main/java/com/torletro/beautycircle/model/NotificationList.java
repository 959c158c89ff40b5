package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.Date;

/**
 * One notification of the signed-in user: what happened (its text), who did it, when, and the
 * link that opens what it is about.
 */
public class NotificationList extends Model {
    public Long notifyId;
    public String notifyType;
    public String content;
    public Creator sender;
    public Uri link;
    public Date createdTime;
    public Boolean isRead;

    @Override
    public Long getId() {
        return notifyId;
    }
}
