// Stand-in for the Answers analytics client (Crashlytics, not served by Maven Central). No event
// leaves the device: each one is written to the device log under the tag "Answers".
package com.crashlytics.android.answers;

public final class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        android.util.Log.i("Answers", event.toString());
    }
}
