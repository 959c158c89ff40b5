package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pf.common.android.ActivityTracker;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;

/**
 * What the store's pages know of their categories' new items (MoreMakeupActivity.newItemCache),
 * and their waiting cursor and network error: both are shown in the page's container view (of the
 * screen in front), one page type at a time per container.
 */
public final class LoadingDialogs {
    private LoadingDialogs() {
    }

    /** Whether the category has items the user has not seen yet. */
    public static boolean hasNewItems(Collection<CategoryType> categoriesWithNewItems, CategoryType type) {
        return categoriesWithNewItems.contains(type);
    }

    /** The page (a category, under its badge key) is left: its new items count as seen. */
    public static void dismiss(String badgeKey, long categoryId) {
        NetworkManager2.getInstance().getNewBadgeState().setViewed(badgeKey, categoryId);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<Globals.ActivityType, WeakReference<ViewGroup>> containers = new EnumMap<>(Globals.ActivityType.class);
    private static final Set<Globals.ActivityType> errorsShown = ConcurrentHashMap.newKeySet();

    /** Shows the waiting cursor in the container (containerId) of the screen in front. */
    public static void show(final Globals.ActivityType type, final int containerId) {
        runOnMain(() -> {
            Activity activity = ActivityTracker.getCurrentActivity();
            ViewGroup container = activity == null ? null : (ViewGroup) activity.findViewById(containerId);
            if (container == null) {
                return;
            }
            containers.put(type, new WeakReference<>(container));
            errorsShown.remove(type);
            container.removeAllViews();
            container.addView(new ProgressBar(activity));
            container.setVisibility(View.VISIBLE);
        });
    }

    /** Whether the page's network error is shown (it stays until the page is loaded again or hidden). */
    public static boolean isShowing(Globals.ActivityType type) {
        return errorsShown.contains(type);
    }

    /** Takes the waiting cursor (or error) of the page away. */
    public static void hide(final Globals.ActivityType type) {
        errorsShown.remove(type);
        runOnMain(() -> {
            ViewGroup container = containerOf(type);
            if (container != null) {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }
        });
    }

    /** Shows the message in the page's container; a tap on it calls the retry listener. */
    public static void showError(final Globals.ActivityType type, final View.OnClickListener retryListener, final String message) {
        errorsShown.add(type);
        runOnMain(() -> {
            ViewGroup container = containerOf(type);
            if (container == null) {
                return;
            }
            TextView error = new TextView(container.getContext());
            error.setText(message);
            error.setOnClickListener(retryListener);
            container.removeAllViews();
            container.addView(error);
            container.setVisibility(View.VISIBLE);
        });
    }

    private static ViewGroup containerOf(Globals.ActivityType type) {
        WeakReference<ViewGroup> container = containers.get(type);
        return container == null ? null : container.get();
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
