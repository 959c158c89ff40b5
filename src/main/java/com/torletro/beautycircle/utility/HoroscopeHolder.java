/*
 * Inflates a stub holding twelve zodiac sign views, marks the sign named by the horoscope tag as
 * selected and disabled, then fetches the horoscope's post ids and wires sign views to open those
 * posts. The constructor tags each view with an upper-case sign name. findSignView matches the
 * current sign against those same names, and the click handler reports the tag as the sign name.
 * Links arrive asynchronously, so sign views have no click action until the post list is
 * delivered.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.pf.common.utility.PromisedTask;

import java.util.Iterator;

/**
 * Common logic for binding a Horoscope Tag to View
 */
public class HoroscopeHolder {
    /**
     * Read when a sign is clicked, not when links are bound, so setting it after creation still
     * affects later clicks. When it is null, no event is sent.
     */
    private ClickLogParams clickLogParams; // clflurry event related params 
    /**
     * Values copied into the PostIdEvent that each sign click sends.
     */
    public static class ClickLogParams {
        public Long itemId;
        public String source;
        public String tag;
        public String page;
        public String extra;
        public Long parentId;
        public String                   section;
    }

    protected final Activity activity;

    protected final Tags.HoroscopeTag horoscope;

    protected final View ariesView;
    protected final View taurusView;
    protected final View geminiView;
    protected final View cancerView;
    protected final View leoView;
    protected final View virgoView;
    protected final View libraView;
    protected final View scorpioView;
    protected final View sagittariusView;
    protected final View capricornView;
    protected final View aquariusView;
    protected final View piscesView;

    protected final View[] signViews;

    /**
     * Create a {@code HoroscopeHolder} instance
     * @param activity the activity hosting the view
     * @param host the stub to inflate
     * @param horoscope the horoscope tag to bind
     * @return an instance or {@code null} if any argument or the horoscope id is null
     */
    public static HoroscopeHolder create(Activity activity, ViewStub host, Tags.HoroscopeTag horoscope) {
        // The horoscope id is checked here because loading the sign links needs it. The stub is
        // inflated only after every check passes, and a ViewStub can be inflated only once.
        if(null == activity || null == host || null == horoscope || null == horoscope.horoscopeId) return null;

        View view = host.inflate();
        return new HoroscopeHolder(activity, view, horoscope);
    }

    public void setClickLogParams(ClickLogParams params) {
        clickLogParams = params;
    }

    /**
     * Constructor
     * @param activity shall not be null
     * @param host shall not be null
     * @param horoscope shall not be null
     */
    private HoroscopeHolder(Activity activity, View host, Tags.HoroscopeTag horoscope) {
        this.horoscope = horoscope;
        this.activity = activity;

        // The inflated layout must contain all twelve ids; a missing one makes setTag throw.
        ariesView = host.findViewById(R.id.bc_horo_aries);
        ariesView.setTag("ARIES");
        taurusView = host.findViewById(R.id.bc_horo_taurus);
        taurusView.setTag("TAURUS");
        geminiView = host.findViewById(R.id.bc_horo_gemini);
        geminiView.setTag("GEMINI");
        cancerView = host.findViewById(R.id.bc_horo_cancer);
        cancerView.setTag("CANCER");
        leoView = host.findViewById(R.id.bc_horo_leo);
        leoView.setTag("LEO");
        virgoView = host.findViewById(R.id.bc_horo_virgo);
        virgoView.setTag("VIRGO");
        libraView = host.findViewById(R.id.bc_horo_libra);
        libraView.setTag("LIBRA");
        scorpioView = host.findViewById(R.id.bc_horo_scorpio);
        scorpioView.setTag("SCORPIO");
        sagittariusView = host.findViewById(R.id.bc_horo_sagittarius);
        sagittariusView.setTag("SAGITTARIUS");
        capricornView = host.findViewById(R.id.bc_horo_capricorn);
        capricornView.setTag("CAPRICORN");
        aquariusView = host.findViewById(R.id.bc_horo_aquarius);
        aquariusView.setTag("AQUARIUS");
        piscesView = host.findViewById(R.id.bc_horo_pisces);
        piscesView.setTag("PISCES");

        // The order starts at Aquarius, not Aries. Post ids from the server are paired with views
        // in this order, so the first id goes to Aquarius and the second to Pisces.
        signViews = new View[] {
            aquariusView, piscesView,
            ariesView, taurusView, geminiView, cancerView, leoView, virgoView,
            libraView, scorpioView, sagittariusView, capricornView,
        };

        selectCurrentSign();
        loadSignLinks();
    }

    private void selectCurrentSign() {
        View signView = findSignView(horoscope.horoscopeType);
        if (null != signView) {
            signView.setSelected(true);
            // Disabled so tapping the current sign does nothing, even though a click listener may
            // later be attached to it.
            signView.setEnabled(false);
        }
    }

    private void loadSignLinks() {
        if (null == horoscope.horoscopeId) return;

        NetworkPost.listHoroscopePosts(horoscope.horoscopeId).then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<Long>>() {
            @Override
            protected void onDone(final NetworkCommon.PageResult<Long> result) {
                // A null result or list leaves every sign without a click action.
                if(result==null||result.results==null) return;

                // Ids are consumed one per view. Extra ids are ignored, missing ones leave the
                // later views unlinked, and a null id skips its view while keeping the positions
                // after it. For example, ids [10, null, 30] link Aquarius to 10, leave Pisces
                // unlinked and link Aries to 30.
                Iterator<Long> ids = result.results.iterator();
                for (View signView : signViews) {
                    if (!ids.hasNext()) break;

                    final Long id = ids.next();
                    if (null == id) continue;

                    final String signName = signView.getTag().toString();
                    signView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(clickLogParams!= null) {
                                new PostIdEvent("postview", "horoscope", id, clickLogParams.itemId, clickLogParams.source, null, null, null, null, null, clickLogParams.page, signName, clickLogParams.parentId, clickLogParams.section);
                            }
                            Intents.openPost(activity, id.longValue(), true, 0, null, null, "Horoscope_Looks");
                        }
                    });
                }
            }
        });
    }

    /**
     * Only exact upper-case names match. Any other spelling or case returns null, so no sign is
     * selected.
     */
    private View findSignView(String signName) {
        if (null == signName) return null;

        switch (signName) {
            case "ARIES":
                return ariesView;

            case "TAURUS":
                return taurusView;

            case "GEMINI":
                return geminiView;

            case "CANCER":
                return cancerView;

            case "LEO":
                return leoView;

            case "VIRGO":
                return virgoView;

            case "LIBRA":
                return libraView;

            case "SCORPIO":
                return scorpioView;

            case "SAGITTARIUS":
                return sagittariusView;

            case "CAPRICORN":
                return capricornView;

            case "AQUARIUS":
                return aquariusView;

            case "PISCES":
                return piscesView;
        }

        return null;
    }

}
