package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/**
 * A Weibo user's profile as Weibo's users/show answers it: the name shown, the self description
 * and the gender ("m", "f", or "n" when not given).
 */
public class WeiboAccountInfo extends Model {
    public String screen_name;
    public String description;
    public String gender;
}
