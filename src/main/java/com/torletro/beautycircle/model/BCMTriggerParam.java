/*
 * Plain data holder for a trigger's avatar, time, group, text, sticker pack, action link, status
 * and share type.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

public class BCMTriggerParam extends Model {
    public Uri avatar;
    public String time;
    public String groupId;
    public String text;
    public int stickerPackId;
    public String actionUrl;
    public String status;
    public String shareType;
}
