/*
 * Hosts a DiscoverFragment2 list for one event, reading the event id, locale, shop mode, source
 * and type name from the intent on create and again on each new intent. Shop mode changes
 * behaviour throughout: resume, stop, back and the right top-bar button each build a
 * ShopLookPageEvent, while outside shop mode only resume builds an EventPostsPageEvent. In shop
 * mode the time between onResume and onStop is passed as the leave duration. Activity results go
 * to the fragment, and one request code also refreshes its page.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.EventPostsPageEvent;
import com.torletro.beautycircle.controller.clflurry.ShopLookPageEvent;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment2;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.PfCommon;

public class EventPostsActivity extends BaseArcMenuActivity {
    private PageableListViewFragment mainFragment;

    private long eventId;
    private String locale;
    /**
     * Read from the IsShopMode extra with false as default; it picks which page event is built and
     * whether the right button does anything.
     */
    private boolean shopMode;
    /**
     * Set on each resume and read in onStop to measure how long the page was shown.
     */
    private long showStartTime;
    private String typeName;

    /**
     * Static and shared by all instances: overwritten whenever an intent carries a non-empty
     * SourceType, otherwise it keeps the last such value or its initial one.
     */
    public static String defaultSourceType = "launcher";

    public void setPanelPosition(int newPosition) {
        // Only a DiscoverFragment2 takes a background colour from the panel position; a null or
        // other fragment ignores the call.
        if (mainFragment instanceof DiscoverFragment2) {
            ((DiscoverFragment2) mainFragment).setListBackgroundColor(newPosition);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_hot_topic);
        initArcMenu();
        readIntent(getIntent());

        // On a fresh start the fragment is created and added; after recreation the fragment
        // manager has already restored it, so it is looked up instead of being added twice.
        if (savedInstanceState == null) {
            try {
                mainFragment = (PageableListViewFragment) DiscoverFragment2.class.newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_main_panel, mainFragment)
                        .commit();
            } catch (Exception e) {
            }
        } else {
            mainFragment = (PageableListViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        }
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        if (intent != null) {
            // -1 when the extra is absent, which makes getPageUrl return null.
            eventId = intent.getLongExtra("eventId", -1);
            locale = intent.getStringExtra("locale");
            // Falls back to the account's locale when the intent gives none.
            if (locale == null) {
                locale = AccountManager.getLocale();
            }
            shopMode = intent.getBooleanExtra("IsShopMode", false);
            sourceType = intent.getStringExtra("SourceType");
            if (!TextUtils.isEmpty(sourceType)) {
                defaultSourceType = sourceType;
            }
            sourceId = intent.getStringExtra("SourceId");
            typeName = intent.getStringExtra("typeName");
        }
        initTopBar();
        if (shopMode) {
            ShopLookPageEvent.setShopLookSource(sourceType, sourceId);
        }
        getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shopMode) {
            new ShopLookPageEvent("show", sourceType, Long.toString(eventId), locale);
        } else {
            new EventPostsPageEvent("show", Long.toString(eventId), typeName);
        }
        showStartTime = System.currentTimeMillis();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Elapsed milliseconds since the last resume: resumed at 10,000 and stopped at 13,500
        // gives 3,500.
        long showTime = System.currentTimeMillis() - showStartTime;
        if (shopMode) {
            new ShopLookPageEvent("leave", sourceType, showTime, Long.toString(eventId), locale);
        }
    }

    public String getPageUrl(String sourceType) {
        // Only positive ids produce a URL; the default -1 or zero gives null.
        if (eventId > 0) {
            return buildEventUrl(eventId);
        }
        return null;
    }

    public static String buildEventUrl(Long eventId) {
        Resources res = PfCommon.getContext().getResources();
        // The URI is the scheme, "://", the host and a slash, with the id appended when given: id
        // 42 makes it end in "/42", and a null id leaves it ending in the slash.
        String uri = res.getString(R.string.bc_scheme_ybc) + "://" + res.getString(R.string.bc_host_special_event) + "/";
        if (eventId != null) {
            uri += eventId;
        }
        return uri;
    }

    @Override
    public void onRightBtnClick(View view) {
        // Outside shop mode the right button does nothing.
        if (shopMode) {
            Intents.openWebPage(this, "https://www.store.example/shopcart");
            new ShopLookPageEvent("shopping_cart", sourceType, Long.toString(eventId), locale);
        }
    }

    @Override
    protected boolean handleBackPressed() {
        if (shopMode) {
            new ShopLookPageEvent("back", sourceType, Long.toString(eventId), locale);
        }
        return super.handleBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The fragment sees every result first; request code 48150 with RESULT_OK then also
        // reloads its page.
        if (mainFragment != null) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 48150 && resultCode == Activity.RESULT_OK) {
            if (mainFragment != null) {
                mainFragment.refreshPage();
            }
        }
    }
}
