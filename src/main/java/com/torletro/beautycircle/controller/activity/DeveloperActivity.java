package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;

public class DeveloperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the default top bar setup; the title is a literal string, not a
        // resource.
        defaultBehaviorEnabled = false;
        setContentView(R.layout.bc_activity_developer);
        setTopBarTitle("Developer");
    }
}
