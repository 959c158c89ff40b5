package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/**
 * Plain look type record: code name, name, background image id and URL, and a Long timestamp.
 */
public class LookType extends Model {
    public String codeName;
    public Long bgImgId;
    public String bgImgUrl;
    public Long lastModified;
    public Long id;
    public String name;
}
