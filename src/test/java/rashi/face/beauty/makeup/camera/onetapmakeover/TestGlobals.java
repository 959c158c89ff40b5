package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;

/**
 * The application as Robolectric creates it (its "Test" class of the manifest's application): on
 * a device the manifest's content providers are created before the application's onCreate, and
 * androidx.startup's starts WorkManager, which the app's start schedules the rule notifications
 * with; Robolectric creates no provider, so this one is created first here.
 */
public class TestGlobals extends Globals {

    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".androidx-startup";
        new InitializationProvider().attachInfo(this, info);
        super.onCreate();
    }
}
