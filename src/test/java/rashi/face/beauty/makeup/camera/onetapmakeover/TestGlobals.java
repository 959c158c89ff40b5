package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.NetworkTaskManager;

import java.lang.reflect.Field;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;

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
        forgetFailedContentInit();
        // Nor has it the BeautyCircle init and the live service's URL that an earlier test's left.
        com.torletro.beautycircle.model.network.NetworkService.initResponse = null;
        daltarex.DaltaRex.setUserToken(null);
        super.onCreate();
    }

    /**
     * A new start of the app has no content server init: one that failed in an earlier test of
     * this JVM stays, because its clearing, posted to the main looper, was dropped with that test.
     */
    private static void forgetFailedContentInit() {
        try {
            Field resolver = NetworkTaskManager.class.getDeclaredField("urlResolver");
            resolver.setAccessible(true);
            Object handler = resolver.get(NetworkTaskManagerProvider.getInstance());
            Field pending = YMKInitDomainHandler.class.getDeclaredField("pendingInit");
            pending.setAccessible(true);
            ListenableFuture<?> init = (ListenableFuture<?>) pending.get(handler);
            if (init != null && init.isDone()) {
                try {
                    Futures.getDone(init);
                } catch (Exception failed) {
                    pending.set(handler, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
