/*
 * Turns a response's pages array into a map from page ID to PageInfo and answers lookups by ID,
 * returning a shared EMPTY entry for unknown IDs. PageLookup offers the same lookup over a
 * response's map or over any map it is given. PageInfo wraps one page object and fills in
 * fallbacks for missing fields.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class PageListResponse
        extends BaseResponse
{
    private Map<String, PageInfo> pages;

    public PageListResponse(String responseJson) throws IOException, JSONException
    {
        super(responseJson);
        // A non-OK status or a missing pages array leaves an immutable empty map, so every lookup
        // then returns EMPTY.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            pages = Collections.emptyMap();
            return;
        }

        final JSONArray jsonArray = json.optJSONArray("pages");

        if (jsonArray != null) {
            pages = new HashMap<>(jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                // Entries that are not JSON objects are skipped.
                final JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    final PageInfo pageInfo = new PageInfo(obj);
                    // Pages without an id all share optString's default key, so only the last of
                    // them stays; a repeated id likewise keeps the later entry.
                    pages.put(obj.optString("id"), pageInfo);
                }
            }
        } else {
            pages = Collections.emptyMap();
        }

    }

    /**
     * Unknown IDs return the shared EMPTY instance instead of null.
     */
    public PageInfo getPage(String pageId)
    {
        if (!pages.containsKey(pageId))
            return PageInfo.EMPTY;

        return pages.get(pageId);
    }


    public static final class PageLookup {
        private final Map<String, PageInfo> pages;

        private PageLookup(final Map<String, PageInfo> pages)
        {
            // Rejects a null map up front, so getPage needs no null check on it.
            this.pages = Objects.requireNonNull(pages);
        }

        public PageInfo getPage(String pageId)
        {
            if (!pages.containsKey(pageId))
                return PageInfo.EMPTY;

            return pages.get(pageId);
        }

        /**
         * Shares the response's map rather than copying it.
         */
        public static PageLookup fromResponse(final PageListResponse res)
        {
            return new PageLookup(res.pages);
        }

        public static PageLookup of(final Map<String, PageInfo> pages)
        {
            return new PageLookup(pages);
        }
    }

    public static class PageInfo
    {
        /**
         * Built from a blank object, so it carries every fallback value used in the constructor,
         * such as id "0".
         */
        static final PageInfo EMPTY = new PageInfo(new JSONObject());
        public final JSONObject json;
        public final String id;
        public final URI pageUrl;
        public final String pageZipUrl;

        public PageInfo(JSONObject json)
        {
            this.json = json;
            this.id = json.optString("id", "0");
            // URI.create throws IllegalArgumentException on a malformed pageURL, and that
            // exception escapes the constructor.
            this.pageUrl = URI.create(json.optString("pageURL", "http://none"));
            this.pageZipUrl = json.optString("pageZipURL");
        }
    }

}
