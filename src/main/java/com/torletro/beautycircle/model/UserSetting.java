/*
 * Holds two nullable Boolean account settings as a model object.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class UserSetting extends Model {
    public Boolean messageNotFollowed;
    public Boolean autoFollow;
}
