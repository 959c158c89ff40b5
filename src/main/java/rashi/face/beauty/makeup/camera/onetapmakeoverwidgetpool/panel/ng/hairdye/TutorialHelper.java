/*
 * Maps editing features to tutorial button ids and keeps an in-memory table from button id to
 * tutorial post id. fetchPostIds fills that table, reading a periodic cache first and falling back
 * to the network. hasPostId and buildPostUri read the table, so they only give useful answers
 * after a fetch has succeeded. clearCache empties both the periodic cache entries and the table.
 * getButtonIdForMode turns a BeautyMode into a button id through a fixed map.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ButtonPostResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;

public enum TutorialHelper
{
    EYE_SHADOW("tutorial_button_edit_eye_shadow"),
    FACE_CONTOUR("tutorial_button_edit_face_contour_pattern"),
    EYE_WEAR("tutorial_button_edit_eye_wear"),
    HAIRBAND("tutorial_button_edit_hair_band"),
    NECKLACE("tutorial_button_edit_necklace"),
    EARRINGS("tutorial_button_edit_earrings"),
    FACE_ART("tutorial_button_edit_face_art"),
    LIPSTICK("tutorial_button_edit_lipstick"),
    TEETH_WHITENER("tutorial_button_edit_whiten_teeth"),
    BLEMISH_REMOVAL("tutorial_button_edit_blemish_removal"),
    EYE_BROW("tutorial_button_edit_eye_brow"),
    WIG("tutorial_button_edit_wig"),
    HAIR_DYE("tutorial_button_edit_hairdye"),
    HAIR_DYE_FINE_TUNE("tutorial_button_edit_hairdye_fine_tune"),
    SKIN_CARE("tutorial_button_skincare");

    /**
     * Shared by all constants. It is replaced wholesale on every successful fetch and emptied by
     * clearCache.
     */
    private static final Map<String, Long> postIdsByButton = new HashMap();
    /**
     * HAIR_DYE_FINE_TUNE and SKIN_CARE have no BeautyMode key here, so getButtonIdForMode never
     * returns their ids. Callers can reach those two only through the constants themselves.
     */
    private static final Map<BeautyMode, TutorialHelper> helperByMode = new ImmutableMap.Builder<BeautyMode, TutorialHelper>()
            .put(BeautyMode.EYE_SHADOW, EYE_SHADOW)
            .put(BeautyMode.FACE_CONTOUR, FACE_CONTOUR)
            .put(BeautyMode.EYE_WEAR, EYE_WEAR)
            .put(BeautyMode.HAIR_BAND, HAIRBAND)
            .put(BeautyMode.NECKLACE, NECKLACE)
            .put(BeautyMode.EARRINGS, EARRINGS)
            .put(BeautyMode.FACE_ART, FACE_ART)
            .put(BeautyMode.LIP_STICK, LIPSTICK)
            .put(BeautyMode.TEETH_WHITENER, TEETH_WHITENER)
            .put(BeautyMode.BLEMISH_REMOVAL, BLEMISH_REMOVAL)
            .put(BeautyMode.EYE_BROW, EYE_BROW)
            .put(BeautyMode.WIG, WIG)
            .put(BeautyMode.HAIR_DYE, HAIR_DYE)
            .build();
    private final String mButtonId;

    private TutorialHelper(String buttonId)
    {
        mButtonId = buttonId;
    }

    public String getButtonId()
    {
        return mButtonId;
    }

    public static String getButtonIdForMode(BeautyMode mode)
    {
        TutorialHelper helper = (TutorialHelper)helperByMode.get(mode);
        // Modes missing from the map give an empty string, which buildPostUri rejects with
        // IllegalArgumentException.
        return helper != null ? helper.mButtonId : "";
    }

    public static boolean hasPostId(String buttonId)
    {
        // True only for ids present in the last successful fetch, and false for every id after
        // clearCache.
        return postIdsByButton.containsKey(buttonId);
    }

    public static Uri buildPostUri(String buttonId)
    {
        // Null or empty ids throw. Otherwise the stored post id is appended to a fixed prefix;
        // with 123 stored for the button, the URI ends with 123.
        if (TextUtils.isEmpty(buttonId)) {
            throw new IllegalArgumentException();
        }
        return Uri.parse("ybc://post/" + String.valueOf(postIdsByButton.get(buttonId)));
    }

    public static Single<Map<String, Long>> fetchPostIds()
    {
        // On success the table is cleared and refilled, so buttons missing from the new result
        // lose their post ids. On error doOnSuccess does not run, so the table keeps its old
        // contents.
        return loadPostIds().doOnSuccess(new Consumer()
        {
            @Override
            public void accept(Object result) throws Exception
            {
                Map<String, Long> postIds = (Map<String, Long>)result;
                Log.d("TutorialHelper", "processTutorialPostIds: " + postIds);
                postIdsByButton.clear();
                postIdsByButton.putAll(postIds);
            }
        });
    }

    public static void clearCache()
    {
        // After this call hasPostId is false for every button until the next successful fetch.
        PeriodicCache.TUTORIAL_POST_STATUS.clearEntries();
        postIdsByButton.clear();
    }

    private static Single<Map<String, Long>> loadPostIds()
    {
        // While the cache has not expired, the stored JSON is parsed first. Only a non-empty result is
        // returned without a network call.
        if (!PeriodicCache.TUTORIAL_POST_STATUS.isExpired())
        {
            JSONObject json = PeriodicCache.TUTORIAL_POST_STATUS.getJsonObject();
            Map<String, Long> postIds;
            if (json != null)
            {
                postIds = ButtonPostResponse.parseButtonPosts(json);
            }
            else
            {
                postIds = Collections.emptyMap();
            }
            if (!postIds.isEmpty())
            {
                return Single.just(postIds);
            }
        }
        // Reached when the cache has expired or yielded no entries. ALWAYS_NETWORK forces a
        // request, the periodic cache object is passed to it, and the response is reduced to its
        // map from button id to post id.
        return new MakeupApi.FetchLookTemplates(PeriodicCache.TUTORIAL_POST_STATUS).setStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).toObservable().map(new Function()
        {
            @Override
            public Object apply(Object result) throws Exception
            {
                return toButtonPosts((ButtonPostResponse)result);
            }

            public Map<String, Long> toButtonPosts(ButtonPostResponse response)
                    throws Exception
            {
                return response.getButtonPosts();
            }
        });
    }
}
