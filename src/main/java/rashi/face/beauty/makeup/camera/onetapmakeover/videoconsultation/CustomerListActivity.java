/*
 * Shows a customer list by placing a fragment in the call-history layout, with the title changed
 * to the customer-list string. The back button and system back both go to handleBackPress, which
 * the fragment handles. Only when no fragment exists does the screen open the launcher and finish.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.LauncherActivity;

public class CustomerListActivity extends BaseFragmentActivity {
    private CustomerListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);

        ((TextView) findViewById(R.id.title)).setText(R.string.consultation_customer_list);
        findViewById(R.id.history_back_button).setOnClickListener(this::onBackButtonClicked);
        setupCustomerList();
    }

    private void onBackButtonClicked(View v) {
        handleBackPress();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("CUSTOMER_LIST_ACTIVITY");
        super.onPause();
    }

    /**
     * Replaces whatever sits in the shared fragment container, so only the list fragment is
     * hosted.
     */
    private void setupCustomerList() {
        listFragment = new CustomerListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, listFragment).commit();
    }

    @Override
    public void handleBackPress() {
        // listFragment is set during onCreate, so the launcher branch is reached only if back
        // arrives before that.
        if (listFragment != null) {
            listFragment.navigateBack();
        } else {
            final Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
            startActivity(i);
            finish();
        }
    }
}
