/*
 * Holds a photo's URI, title, description and tag as an immutable value built through the nested
 * Builder. Its package-private setters return the builder, so calls can be chained before build().
 * Fields never set stay null.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.net.Uri;

public class PhotoItem {

    public static class Builder{
        private Uri uri;
        private String title;
        private String description;
        private String tag;


        Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        PhotoItem build() {
            return new PhotoItem(this);
        }
    }

    private final Uri uri;
    private final String title;
    private final String description;
    private final String tag;

    /**
     * Copies the builder's values once, so later builder changes do not affect an item already
     * built.
     */
    PhotoItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        tag = builder.tag;
    }

    Uri getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getTag() {
        return tag;
    }
}
