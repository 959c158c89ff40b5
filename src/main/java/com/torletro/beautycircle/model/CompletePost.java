/*
 * After loading, one dynamic-text value map is built from dyTxts. That same map instance is handed
 * to the tags of the main post and of every sub-post. Posts or tags that are null are skipped.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompletePost extends Model {
    public Post mainPost;
    public List<DynamicTextTag> dyTxts;


    @Override
    protected void onPostLoad() {
        Map<String, String> dynamicTextValueMap = DynamicTextTag.buildValueMap(dyTxts);

        Post mp = mainPost;
        if (mp != null && mp.tags != null) {
            mp.tags.dynamicTextMap = dynamicTextValueMap;
        }

        if (subPosts != null) {
            for (SubPost sp : subPosts) {
                if (sp != null && sp.tags != null) {
                    sp.tags.dynamicTextMap = dynamicTextValueMap;
                }
            }
        }
    }

    public ArrayList<SubPost> subPosts;
    public Post.SkuInfo skuInfo;
}
