package com.torletro.beautycircle.controller.beans;

/**
 * A picture or a video of the device's gallery that the photo picker shows.
 */
public class Photo {
    private final String path;
    private final boolean video;

    public Photo(String path, boolean video) {
        this.path = path;
        this.video = video;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return video;
    }

    /** A stable id of the picture for the picker's list: its file path's hash. */
    public long getId() {
        return path != null ? path.hashCode() : 0;
    }
}
