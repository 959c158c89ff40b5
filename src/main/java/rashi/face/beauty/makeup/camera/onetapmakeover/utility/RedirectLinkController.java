package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;

/**
 * Where a web store page sends the user when it asks to leave: the page that shows it implements
 * this.
 */
public interface RedirectLinkController {

    /** Opens the link the page asked for. */
    void redirect(Activity activity, String url);

    /** Opens the store's subscription page. */
    void openSubscriptionPage(Activity activity);
}
