/*
 * Parses a result-page reply into action entries, each with a tip and article items that hold an
 * avatar, user name, title, description and link Uris, and makes the reply storable in the model
 * cache. Only OK replies read resultList. A caller sets the keys through setKeys before caching;
 * getCacheId and toCache then build the cache id from the current user id and those keys. toCache
 * stores the raw reply text under that id together with this class name and the current time.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class GetResultPagesResponse extends BaseResponse implements Cache.Cacheable {

    public static class ResultListItem extends Model {
        public String action;
        public String actionTip;
        public ArrayList<ArticleItem> items;
    }

    public static class ArticleItem extends Model {
        public Uri avatar;
        public String userName;
        public String title;
        public String description;
        public Uri url;
        public Uri deeplink;
    }

    private List<ResultListItem> resultList;
    private Iterable<String> keys;

    public GetResultPagesResponse(String contentString) throws IOException, JSONException {
        super(contentString);
        if (status != YMKNetworkAPI.ResponseStatus.OK) return;
        resultList = Model.listFromJsonArray(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public void setKeys(Iterable<String> keys) {
        this.keys = keys;
    }

    @Override
    public String getCacheId() {
        return buildCacheKey(keys);
    }

    /**
     * Builds the id from the fixed prefix and the user id, then appends each key after an
     * underscore; for user id 42 and keys a and b it gives ListPostByLookAct_42_a_b.
     */
    public static String buildCacheKey(Iterable<String> keys) {
        StringBuilder stringBuilder = new StringBuilder("ListPostByLookAct_");
        stringBuilder.append(AccountManager.getUserId());
        // Null keys, as when setKeys was never called, give just the prefix plus the user id.
        if (keys == null) {
            return stringBuilder.toString();
        }
        for (String key : keys) {
            stringBuilder
                    .append('_')
                    .append(key);
        }
        return stringBuilder.toString();
    }

    @Override
    public Cache toCache() {
        final Cache cache = new Cache();
        cache.id = getCacheId();
        cache.type = getClass().getName();
        cache.lastModified = new Date();
        cache.data = rawResponse;
        return cache;
    }
}
