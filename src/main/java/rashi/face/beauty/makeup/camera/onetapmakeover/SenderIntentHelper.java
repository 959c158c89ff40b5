/*
 * Reads an Intent stored as the "SENDER_INTENT" extra of an activity's launch intent. It can test
 * whether that extra exists or came from a given package, and build a new-task Intent aimed at the
 * same component.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.app.Activity;
import android.content.Intent;

public final class SenderIntentHelper {

    public static Intent createSenderReply(Activity activity) {
        // Precondition: the extra must be present with a component set, or the getComponent calls
        // below throw; hasSenderIntent checks only the first part.
        Intent originoalIntent = activity.getIntent().getParcelableExtra("SENDER_INTENT");

        Intent senderIntent = new Intent();
        senderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        senderIntent.setClassName(
            originoalIntent.getComponent().getPackageName(),
            originoalIntent.getComponent().getClassName()
        );
        return senderIntent;
    }

    public static boolean hasSenderIntent(Activity activity) {
        return activity.getIntent().getParcelableExtra("SENDER_INTENT") != null;
    }

    public static boolean isSentFrom(Activity activity, String pkgName) {
        Intent originInt = activity.getIntent().getParcelableExtra("SENDER_INTENT");
        if (originInt == null) {
            return false;
        }

        return pkgName.equals(originInt.getComponent().getPackageName());
    }


}
