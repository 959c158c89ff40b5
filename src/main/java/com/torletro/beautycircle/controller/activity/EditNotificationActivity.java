package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;

/**
 * The notification settings page: a list of preferences that addPreferences fills. A subclass may
 * set its own layout (layoutResId, before onCreate), which holds the list as
 * R.id.item_notify_linearLayout, and turns defaultMode off when it shows its own preferences only.
 */
public class EditNotificationActivity extends BaseActivity {

    protected int layoutResId = R.layout.bc_activity_edit_notification;
    /** The page shows the Beauty Circle notification settings. */
    protected boolean defaultMode = true;
    protected ViewGroup preferenceContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        setTopBarTitle(R.string.setting_notifications);
        preferenceContainer = (ViewGroup) findViewById(R.id.item_notify_linearLayout);
        if (preferenceContainer != null) {
            addPreferences();
        }
    }

    /** Puts the page's preferences into the list; subclasses add theirs and call this. */
    protected void addPreferences() {
    }
}
