package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;

public class DeveloperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off autoInit before the layout is set; the title is a literal string, not a
        // resource.
        autoInit = false;
        setContentView(R.layout.bc_activity_developer);
        setTopBarTitle("Developer");
    }
}
