package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/**
 * The beauty profile that UserInfo.attribute holds as JSON. Every field stays null when the
 * profile leaves it out.
 */
public class UserAtrribute extends Model {
    public String skinType;
    public String skinColor;
    public Boolean isSensitive;
    public String eyeColor;
    public String lashLength;
    public String hairColor;
    public String hairType;
    public String hairTexture;
}
