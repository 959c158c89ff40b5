/*
 * One campaign with cover image ids and URLs in two sizes, named 1080 and 720, plus a link and an
 * end date.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.Date;

public class Campaign extends Model {
    public long coverId_1080;
    public long coverId_720;
    public Uri coverURL_1080;
    public Uri coverURL_720;
    public Uri link;
    public Date endDate;
}
