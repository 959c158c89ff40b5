package com.torletro.beautycircle.controller.beans;

/**
 * A picture or a video of the device's gallery that the photo picker shows.
 */
public class Photo {
    private final String path;
    private boolean video;
    /** When the file was last modified (the gallery's date_modified, in seconds). */
    private Long date;

    public Photo(String path, boolean video) {
        this.path = path;
        this.video = video;
    }

    public Photo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    /** A stable id of the picture for the picker's list: its file path's hash. */
    public long getId() {
        return path != null ? path.hashCode() : 0;
    }
}
