/*
 * Mirrors a YouTube video list response: each item has an id and a snippet carrying title,
 * description and a map of thumbnails.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class YouTubeVideoInfo extends Model {
    public ArrayList<Item> items;

    public static class Item extends Model {
        public String id;
        public Snippet snippet;

        public static class Snippet extends Model {
            public String title;
            public String description;
            public JSONMap<Thumbnail> thumbnails;

            public static class Thumbnail extends Model {
                public String url;
                public Integer width;
                public Integer height;

                public long getArea() {
                    // Treats a missing width or height as zero area; for example, 480 by 360 gives
                    // 172800.
                    return (width == null || height == null) ? 0 : width * height;
                }
            }
        }
    }
}
