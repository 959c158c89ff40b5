/*
 * Holds a user's profile data; a new User starts with id, level, gender and counters at -1 and
 * every string empty, so none of its fields begin null.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class User extends Model {
    public Long id = -1L;
    public String name = "";
    public String cover = "";
    public Integer level = -1;
    public String birthday = "";
    public String city = "";
    public String description = "";
    public String emotion = "";
    public Integer gender = -1;
    public Integer following = -1;
    public Integer followed = -1;
    public Integer spend = -1;
    public Integer earn = -1;
    public String verifyInfo = "";
}
