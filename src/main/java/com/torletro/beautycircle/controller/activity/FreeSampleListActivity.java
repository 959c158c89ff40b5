/*
 * Hosts a pageable event list whose kind comes from the "eventListType" intent extra: HOROSCOPE
 * gets the horoscope list, and every other type gets the default event list. The right top-bar
 * button returns home and closes this screen. For FREE_SAMPLE lists, a "show" log is made on every
 * resume and a "back" log on each back press.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.FreeSampleListLog;
import com.torletro.beautycircle.controller.fragment.DefaultEventListFragment;
import com.torletro.beautycircle.controller.fragment.HoroscopeFragment;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.pf.common.android.PackageUtils;

public class FreeSampleListActivity extends BaseActivity {
    private PageableListViewFragment contentFragment;
    /**
     * This is read only on a fresh start, so after recreation from saved state it stays null and
     * no logs are made.
     */
    Intents.EventListType eventListType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_free_sample_list);
        initRightButton();
        initTopBar();


        // On recreation the fragment manager restores the fragment that was already added, so it
        // is added only once.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null) {
                eventListType = (Intents.EventListType)intent.getSerializableExtra("eventListType");
            }

            try {
                //Start main content fragment

                switch (eventListType)
                {
                    case HOROSCOPE:
                        contentFragment = (PageableListViewFragment)HoroscopeFragment.class.newInstance();
                        break;
                    default:
                        contentFragment = (PageableListViewFragment)DefaultEventListFragment.class.newInstance();
                        // This is a static field shared by all DefaultEventListFragment instances,
                        // set to "event" for every non-horoscope type before the commit.
                        DefaultEventListFragment.eventType = "event";
                        break;
                }
                // Any exception from instantiation or the transaction is swallowed, which leaves
                // the panel empty.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_main_panel, contentFragment)
                        .commit();
            } catch (Exception e) {
                /* Do nothing */
            }
        }
    }

    @Override
    public void onRightBtnClick(View v) {
        // The YMK flavour opens home, and other flavours open the home tab with an empty tab
        // argument.
        if (PackageUtils.isYmkFlavor()) {
            Intents.openHome(this);
        }
        else {
            Intents.openHomeTab(this, "");
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Intents.EventListType.FREE_SAMPLE == eventListType) {
            // Constructing the log with "show" is the whole call, and the instance is not kept.
            new FreeSampleListLog("show");
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // The default back handling runs first, the log follows, and true is returned either way.
        super.handleBackPressed();

        if (Intents.EventListType.FREE_SAMPLE == eventListType) {
            new FreeSampleListLog("back");
        }
        return true;
    }
}
