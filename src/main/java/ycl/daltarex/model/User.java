/*
 * Profile data holder whose fields start at sentinels, -1 for numbers and an empty string for
 * text, so a freshly built User has no null fields.
 */
package ycl.daltarex.model;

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
