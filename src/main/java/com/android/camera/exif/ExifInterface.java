package com.android.camera.exif;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The camera's exif holder for an exported photo: the tags it is given (the exporter's base tags),
 * the GPS position added or read from an original photo. Reading goes through the support
 * library's ExifInterface.
 */
public class ExifInterface {

    private final Map<String, String> tags = new LinkedHashMap<>();
    private double[] latLong;

    public ExifInterface() {
    }

    /** Adds the tags (tag name to value), replacing those of the same name. */
    public void setTags(Map<String, String> tags) {
        this.tags.putAll(tags);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void addGpsTags(double latitude, double longitude) {
        latLong = new double[]{latitude, longitude};
    }

    /** Reads the photo's exif: its GPS position, if it has one. */
    public void readExif(String path) throws IOException {
        android.support.media.ExifInterface exif = new android.support.media.ExifInterface(path);
        double[] read = exif.getLatLong();
        if (read != null) {
            latLong = read;
        }
    }

    /** The latitude and longitude, or null when there is no GPS position. */
    public double[] getLatLongAsDoubles() {
        return latLong;
    }
}
