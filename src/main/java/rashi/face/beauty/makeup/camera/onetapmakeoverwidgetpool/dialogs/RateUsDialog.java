package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

import android.app.Activity;
import android.os.Bundle;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKRatingCardEvent;

/**
 * Asks the user to rate the app: "Rate now" opens the store page (RateUsClickListener), "Later"
 * only closes the dialog (DismissClickListener).
 */
public class RateUsDialog extends AdDialog {

    public RateUsDialog(Activity activity, boolean cancelable) {
        super(activity, R.layout.dialog_rate_us);
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.rateUsButton).setOnClickListener(new RateUsClickListener(this));
        findViewById(R.id.rateUsLaterButton).setOnClickListener(new DismissClickListener(this));
        new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Show).send();
    }
}
