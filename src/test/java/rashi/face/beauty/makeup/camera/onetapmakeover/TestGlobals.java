package rashi.face.beauty.makeup.camera.onetapmakeover;

import android.content.Context;
import android.content.pm.ProviderInfo;

import androidx.startup.InitializationProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.NetworkTaskManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.DatabaseOpenHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.PeriodicCache;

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
        forgetLauncherBanners();
        // Nor has it the BeautyCircle init and the live service's URL that an earlier test's left.
        com.torletro.beautycircle.model.network.NetworkService.initResponse = null;
        daltarex.DaltaRex.setUserToken(null);
        // Nor a sign-in that an earlier test's page asked for and never saw end (its request would
        // go on at this test's sign-in): the app's own cancelling of the sign-in page drops it.
        com.torletro.beautycircle.utility.AccountManager.cancelLogin();
        // Nor the chat database at an earlier test's files, which a task of that test that outlived
        // it may have opened again after its end: its next use opens this test's.
        com.torletro.you.DatabaseManager.release(this);
        super.onCreate();
        // Nor the tutorial posts an earlier test's server named (or that it named none): the
        // periodic cache keeps that test's preferences, which this new install has not.
        rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.hairdye.TutorialHelper.clearCache();
        // So it is with every periodic cache (e.g. the shop's looks and the premium collections),
        // and with the makeup category tree an earlier test's server gave, taken as current when
        // this test's server, new, counts no higher: the app's own clearing of each.
        forgetPeriodicCaches();
        rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupItemTreeManager.INSTANCE.invalidate();
        forgetMakeupDatabase();
        // Nor the live makeup of a camera an earlier test left open (its own registry stays the
        // current one until that camera closes): the app's own dropping of the cameras' registries.
        com.pf.makeupcam.camera.BeautyRegistry.clearAllKeys();
        // Nor the SKUs an earlier test's server gave (e.g. a scanned product's lipstick), cached with
        // that test's database and taken as this one's: the app's own clearing of the SKU cache.
        rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku.SkuManager.clearCache();
        // Nor the promotions an earlier test's app showed, kept in the preferences the promotion
        // unit opened once under that app, which this new install has not.
        try {
            Field promotions = rashi.face.beauty.makeup.camera.onetapmakeover.unit.dau.DauPromoteUnit.class.getDeclaredField("prefs");
            promotions.setAccessible(true);
            ((android.content.SharedPreferences) promotions.get(null)).edit().clear().commit();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void forgetPeriodicCaches() {
        try {
            for (Field cache : PeriodicCache.class.getFields()) {
                if (cache.getType() == PeriodicCache.class) {
                    ((PeriodicCache) cache.get(null)).clearEntries();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Nor the makeup database an earlier test opened: the union stays open on that test's files,
     * and its built-in and live helpers (and its finished open) are bound to that test's app. It is
     * closed (the app's own closeDb) and given helpers of this app, as a new process builds them;
     * the panels' registry read from it (palettes, patterns, looks) is read again when it opens.
     */
    private void forgetMakeupDatabase() {
        YmkDatabase.closeDb();
        try {
            Object union = DatabaseOpenHelper.UnionDatabaseOpenHelper.INSTANCE;
            for (String name : new String[]{"builtIn", "live"}) {
                Field helper = union.getClass().getDeclaredField(name);
                helper.setAccessible(true);
                Constructor<?> create = helper.getType().getDeclaredConstructor(Context.class);
                create.setAccessible(true);
                helper.set(union, create.newInstance(this));
            }
            Field opened = DatabaseOpenHelper.class.getDeclaredField("initTask");
            opened.setAccessible(true);
            opened.set(union, null);
            for (Field registry : PanelDataCenter.class.getDeclaredFields()) {
                if (Modifier.isStatic(registry.getModifiers()) && Map.class.isAssignableFrom(registry.getType())) {
                    registry.setAccessible(true);
                    ((Map<?, ?>) registry.get(null)).clear();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Nor has it the launcher banners an earlier test loaded, nor their query that the test left
     * in flight (its end, posted to the main looper, was dropped with that test).
     */
    private static void forgetLauncherBanners() {
        try {
            Class<?> request = LauncherBannerRequest.class;
            Field pending = request.getDeclaredField("pendingRequest");
            Field empty = request.getDeclaredField("EMPTY_DISPOSABLE");
            pending.setAccessible(true);
            empty.setAccessible(true);
            pending.set(null, empty.get(null));
            Field items = request.getDeclaredField("bannerItems");
            items.setAccessible(true);
            ((java.util.List<?>) items.get(null)).clear();
            Field banners = request.getDeclaredField("banners");
            banners.setAccessible(true);
            Field defaultBanner = LauncherBannerRequest.Banner.class.getDeclaredField("DEFAULT_BANNER");
            defaultBanner.setAccessible(true);
            @SuppressWarnings("unchecked")
            java.util.List<Object> loaded = (java.util.List<Object>) banners.get(null);
            loaded.clear();
            loaded.add(defaultBanner.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new start of the app has no content server init: one that failed in an earlier test of
     * this JVM stays, because its clearing, posted to the main looper, was dropped with that test,
     * and so does one an earlier test loaded (from its own server, e.g. naming its store pages) or
     * left in flight (failing later, it would be handed to this test's first requests).
     */
    private static void forgetFailedContentInit() {
        try {
            Field resolver = NetworkTaskManager.class.getDeclaredField("urlResolver");
            resolver.setAccessible(true);
            Object handler = resolver.get(NetworkTaskManagerProvider.getInstance());
            Field pending = YMKInitDomainHandler.class.getDeclaredField("pendingInit");
            pending.setAccessible(true);
            ListenableFuture<?> init = (ListenableFuture<?>) pending.get(handler);
            if (init != null) {
                pending.set(handler, null);
                Field loaded = YMKInitDomainHandler.class.getDeclaredField("initResponse");
                loaded.setAccessible(true);
                loaded.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
