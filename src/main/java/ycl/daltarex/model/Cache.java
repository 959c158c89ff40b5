/*
 * Plain data holders for one cached entry and for a list of cache ids with their total size.
 */
package ycl.daltarex.model;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Date;

public class Cache extends Model {
    public String id;
    public String type;
    public Date lastModified;
    public String data;

    public static class CacheList extends Model {
        public ArrayList<String> idList;
        public long totalSize;
    }
}
