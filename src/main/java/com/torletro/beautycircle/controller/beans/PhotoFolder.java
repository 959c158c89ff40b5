package com.torletro.beautycircle.controller.beans;

import java.util.List;

/**
 * A folder of the device's gallery that the folder picker lists: its name, its directory path
 * and the pictures and videos in it.
 */
public class PhotoFolder {
    private String name;
    private String path;
    private List<Photo> photos;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
