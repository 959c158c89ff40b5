/*
 * Reuses PostActivity unchanged, except that after the parent builds its views the general bottom
 * bar is hidden.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.controller.activity.PostActivity;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public final class AiBaPostActivity extends PostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Hide bottom bar
        View bottomBar = findViewById(R.id.general_bottom_bar);
        // The null check covers layouts without that bar.
        if (bottomBar != null)
            bottomBar.setVisibility(View.GONE);
    }

}
