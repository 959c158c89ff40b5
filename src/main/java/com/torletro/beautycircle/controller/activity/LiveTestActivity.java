package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.livedebug.LiveDebugPanel;

/**
 * The developers' live test screen: it holds the live debug panel (logs, player switches, test
 * players and the purchase flow).
 */
public class LiveTestActivity extends FragmentActivity {

    private LiveDebugPanel debugPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_live_test);
        View root = findViewById(android.R.id.content);
        debugPanel = new LiveDebugPanel(this, root, getSupportFragmentManager());
    }
}
