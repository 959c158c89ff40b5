/*
 * Hosts a pager of daily horoscope cards with optional looping, swipe control and timed
 * auto-rotation. onResume loads at most once per calendar day unless an account change has set
 * needsRefresh. In launcher mode loadHoroscope first tries a same-day cached copy keyed by locale:
 * it shows that copy and only re-caches the fresh result, otherwise it fetches and shows the
 * result. showHoroscope builds the adapter, pager listener and rotator, then marks the page ready.
 * Callers coordinate through runWhenReady, waitForImageReady and setErrorCallback, which store
 * one-shot Runnables that are later posted on the main-thread handler.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BeautyCircleLogger;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.HoroscopeCardPagerAdapter;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.torletro.beautycircle.view.widgetpool.common.NonSwipableViewPager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.renvivel.model.network.account.UserInfo;
import com.pf.common.PfCommon;
import com.pf.common.cache.CachePolicies.SameDayPolicy;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class DailyHoroscopeFragment extends Fragment {

    private NonSwipableViewPager viewPager;
    private HoroscopeCardPagerAdapter adapter;
    /**
     * A no-op default, so pagerListener can forward every event without a null check;
     * setPageChangeListener replaces it.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener();
    /**
     * Applied only when showHoroscope builds a new adapter, so it must be set before a load to
     * take effect.
     */
    private HoroscopeCardPagerAdapter.HoroscopeActionListener displayMode = HoroscopeCardPagerAdapter.HoroscopeActionListener.NONE;
    private boolean autoRotate;
    private boolean manualRotation = true;
    /**
     * These defaults hold unless readArguments overrides them from the fragment arguments.
     */
    private boolean fakeInfinity = true;
    private boolean launcherMode = true;
    private boolean pageReady;
    private boolean greetingVisible = true;

    /**
     * -1 means "use the sign index from the loaded horoscope".
     */
    private int initialIndex = -1;
    /**
     * Used only to log how long the image-ready wait took.
     */
    private long requestTimeMillis;
    /**
     * Stamped at the start of every loadHoroscope call; onResume compares it with today.
     */
    private long lastUpdateMillis;

    /**
     * Each pending callback is one-shot: it is cleared right after being posted or run.
     */
    private Runnable pendingOnReady;
    private Runnable pendingImageReady;
    private Runnable pendingOnFailure;
    private Runnable pendingOnError;

    private AutoRotateHelper rotator;
    private ViewPager.OnPageChangeListener pagerListener;
    /**
     * Main-looper handler for the pending callbacks, the image-ready timeout and the rotation
     * steps, so all of them run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the account changes while the fragment is not resumed. It forces the next onResume
     * to reload and to skip the cache.
     */
    private boolean needsRefresh;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so the listener lives exactly as long as the
        // fragment.
        AccountManager.addAccountListener(accountListener);
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountListener);
        super.onDestroy();
    }

    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo user) {
            // With no token, horoscopes are switched off through a static flag on the adapter
            // class, which all adapter instances share.
            if (AccountManager.getAccountToken() == null) {
                // getAccountToken() == null means clear
                HoroscopeCardPagerAdapter.horoscopeEnabled = false;
            }

            if (adapter != null) {
                // When resumed, the cards redraw now; otherwise the reload is deferred to onResume
                // through needsRefresh.
                if (isResumed()) {
                    adapter.notifyDataSetChanged();
                } else {
                    needsRefresh = true;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bc_fragment_daily_horoscope, container, false);
    }

    @SuppressWarnings("unchecked")
    public final <V extends View> V findView(int viewId) {
        // Throws NullPointerException when called before the view exists or after it is destroyed.
        // The cast to V is unchecked.
        return (V) Objects.requireNonNull(getView()).findViewById(viewId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads unless the last load was today and no refresh is pending; a never-loaded fragment
        // has time 0, which is not today. needsRefresh is cleared only after loadHoroscope, which
        // reads it to bypass the cache.
        if (!(DateUtils2.isToday(new Date(lastUpdateMillis)) && !needsRefresh)) {
            loadHoroscope();
            needsRefresh = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here, which comes before onResume, so they are in place for the first
        // load.
        readArguments();
    }

    private void onHoroscopeLoaded(HoroscopeUtils.DailyHoroscope horoscope) {
        if (horoscope != null && horoscope.posts != null) {
            // A birthday horoscope turns off auto-rotation before showHoroscope, so the rotator is
            // not started for it.
            if (horoscope.isBirthday) {
                disableAutoRotation();
            }
            if (isAdded() && !isRemoving()) {
                showHoroscope(horoscope);
            }
        }
    }

    public void loadHoroscope() {
        lastUpdateMillis = System.currentTimeMillis();
        // The locale is part of the key, so a cached horoscope in one language is never shown for
        // another.
        final String cacheKey = "CUSTOM_KEY_LAST_LAUNCHER_HOROSCOPE_CACHE_" + AccountManager.getLocale();
        HoroscopeUtils.DailyHoroscope horoscope = null;
        if (launcherMode && !needsRefresh) {
            // Any exception while reading the cache, such as a null entry or a parse failure,
            // leaves horoscope null and falls through to a network fetch. Expired entries are
            // deleted.
            try {
                final Cache cache = CacheDatabase.getCacheDao().getCache(cacheKey);
                final boolean isExpired = new SameDayPolicy().isExpired(cache.lastModified, cacheKey);
                if (!isExpired) {
                    horoscope = Model.fromJson(HoroscopeUtils.DailyHoroscope.class, cache.data);
                } else {
                    CacheDatabase.getCacheDao().deleteById(cacheKey);
                }
            } catch (Exception ignore) {
                // Do not use cached horoscope.
            }
        }
        if (horoscope != null) {
            // Has cache, first show cache and request latest horoscope.
            Log.d("Launcher Horoscope has cache");
            // The cached copy is shown now; the fresh result is only written to the cache and
            // appears on a later load.
            onHoroscopeLoaded(horoscope);

            HoroscopeUtils.fetchDailyHoroscope(launcherMode, true).then(new PromisedTask.ResultCallback<HoroscopeUtils.DailyHoroscope>() {
                @Override
                protected void onDone(HoroscopeUtils.DailyHoroscope obj) {
                    if (obj == null || obj.posts == null) {
                        // Do nothing
                    } else {
                        Log.d("Launcher Horoscope update cache");
                        CacheDatabase.getCacheDao().putData(cacheKey, obj.toString());
                    }
                }
            });

        } else {
            // No cache, request latest horoscope.
            Log.d("Launcher Horoscope no cache, query data");
            HoroscopeUtils.fetchDailyHoroscope(launcherMode, false).then(new PromisedTask.ResultCallback<HoroscopeUtils.DailyHoroscope>() {
                @Override
                protected void onDone(final HoroscopeUtils.DailyHoroscope obj) {
                    // A null result or a result without posts posts the pending failure callback
                    // once and reports a failure code.
                    if (obj == null || obj.posts == null) {
                        if (pendingOnFailure != null) {
                            handler.post(pendingOnFailure);
                            pendingOnFailure = null;
                        }
                        fail(-2147483644);
                    } else {
                        // Only launcher mode writes the cache, matching the read side above.
                        if (launcherMode) {
                            Log.d("Launcher Horoscope write cache");
                            CacheDatabase.getCacheDao().putData(cacheKey, obj.toString());
                        }
                        onHoroscopeLoaded(obj);
                    }
                }

                @Override
                protected void onError(int errorCode) {
                    // A network error runs only the one-shot error callback; the failure callback
                    // is left pending.
                    if (pendingOnError != null) {
                        handler.post(pendingOnError);
                        pendingOnError = null;
                    }
                }
            });
        }
    }

    private void readArguments() {
        Bundle extras = getArguments();
        if (extras == null) {
            return;
        }
        // Each key falls back to the field's current value when absent.
        fakeInfinity = extras.getBoolean("BUNDLE_KEY_FAKE_INFINITY", fakeInfinity);
        autoRotate = extras.getBoolean("BUNDLE_KEY_AUTO_ROTATION", autoRotate);
        manualRotation = extras.getBoolean("BUNDLE_KEY_MANUAL_ROTATION", manualRotation);
        launcherMode = extras.getBoolean("BUNDLE_KEY_YMK_LAUNCHER_MODE", launcherMode);
        initialIndex = extras.getInt("BUNDLE_KEY_HOROSCOPE_INDEX", initialIndex);
    }

    public boolean isPageReady() {
        return pageReady;
    }

    private static boolean isLoggedIn() {
        return AccountManager.getUserInfo() != null;
    }

    /**
     * Each call builds a new adapter and swaps it into the pager, so a reload discards the earlier
     * card state.
     */
    private void showHoroscope(HoroscopeUtils.DailyHoroscope horoscope) {
        adapter = new HoroscopeCardPagerAdapter(getActivity(), horoscope, launcherMode);
        adapter.setListener(displayMode);
        if (fakeInfinity) {
            adapter.setInfinite(true);
        }

        if (initialIndex < 0) {
            initialIndex = horoscope.signIndex;
        }
        // Example: signIndex 3 with 12 posts gives 3 + 120 = 123, leaving room to move backwards
        // in the looping range. On a later call initialIndex already holds 123, so it becomes 243.
        if (fakeInfinity) {
            initialIndex += horoscope.posts.size() * 10;
        }
        // The adapter runs this when the card at initialIndex completes, which releases any
        // waitForImageReady callback early.
        adapter.setCompletionCallback(initialIndex, new Runnable() {
            @Override
            public void run() {
                notifyImageReady();
            }
        });

        viewPager = findView(R.id.daily_horo_viewpager);
        viewPager.setSwipeEnabled(manualRotation);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialIndex, false);

        // A new rotator is made for the new pager; it starts only if autoRotate is still set.
        rotator = new AutoRotateHelper(viewPager);
        if (autoRotate) {
            resumeAutoRotation();
        }

        // Removes the previous listener so reloads do not stack duplicate listeners on the pager.
        if (pagerListener != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Forwards to the external listener first, then keeps the adapter's current index
                // in step with scrolling.
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                adapter.setCurrentIndex(position);
            }

            @Override
            public void onPageSelected(int position) {
                pageListener.onPageSelected(position);
                adapter.playAnimation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                pageListener.onPageScrollStateChanged(state);
                // Any drag or settle cancels the pending rotation step, and each return to idle
                // schedules a fresh one after the full 4-second interval.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    rotator.pause();
                } else {
                    rotator.resume();
                }
            }
        };
        viewPager.addOnPageChangeListener(pagerListener);

        // Marks the page ready, then posts the waiting runWhenReady callback once.
        pageReady = true;
        if (pendingOnReady != null) {
            handler.post(pendingOnReady);
            pendingOnReady = null;
        }

        if (launcherMode) {
            View greeting = findView(R.id.daily_horo_greeting);
            if (greeting != null) {
                greeting.setVisibility(View.VISIBLE);
            }
            // Reapplies greetingVisible, which defaults to true, to the views that were just
            // shown.
            showGreeting(greetingVisible);
            TextView dateText = findView(R.id.daily_horo_date);
            if (dateText != null && adapter != null) {
                dateText.setText(adapter.getDateText());
            }

            View seeMoreBtn = findView(R.id.daily_horo_see_more_btn);
            if (seeMoreBtn != null) {
                seeMoreBtn.setVisibility(View.VISIBLE);
                seeMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapter != null) {
                            adapter.openHoroscope();
                        }
                    }
                });
            }
        }
    }

    public void showGreeting(boolean show) {
        // Without a view or a context it returns before recording the state, so greetingVisible
        // stays unchanged.
        if (getView() == null || getContext() == null) {
            return;
        }
        greetingVisible = show;

        final ImageView greetingIcon = findView(R.id.daily_horo_greeting_icon);
        final TextView greetingText = findView(R.id.daily_horo_greeting_text);
        final TextView horoscopeTitle = findView(R.id.daily_horo_title);
        TextView date = findView(R.id.daily_horo_date);
        // Does nothing if any of the four views is absent from this layout.
        if (greetingIcon == null || greetingText == null || horoscopeTitle == null || date == null) {
            return;
        }

        if (show) {
            greetingIcon.setVisibility(View.VISIBLE);
            horoscopeTitle.setVisibility(View.VISIBLE);
            HoroscopeUtils.showGreeting(getContext(), greetingIcon, greetingText);
        } else {
            greetingIcon.setVisibility(View.GONE);
            horoscopeTitle.setVisibility(View.GONE);
            greetingText.setText(R.string.bc_daily_horoscope);
        }
    }

    /**
     * Whichever comes first runs the callback: the adapter's completion or this 1500 ms timer. The
     * later one finds it null. A repeat call replaces the callback and restarts the timer.
     */
    public void waitForImageReady(Runnable onReady) {
        requestTimeMillis = System.currentTimeMillis();
        pendingImageReady = onReady;
        handler.removeCallbacks(imageReadyChecker);
        handler.postDelayed(imageReadyChecker, 1500);
    }

    private void notifyImageReady() {
        // Check, run and clear happen on the main thread, where the timer also fires, so the
        // callback runs at most once.
        PfCommon.runOnMainThread(new Runnable() {
            @Override public void run() {
                if (pendingImageReady != null) {
                    Log.d("Image Ready, Delay: " + (System.currentTimeMillis() - requestTimeMillis));
                    pendingImageReady.run();
                    pendingImageReady = null;
                }
            }
        });
    }

    private final Runnable imageReadyChecker = new Runnable() {
        @Override
        public void run() {
            notifyImageReady();
        }
    };

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setDisplayMode(HoroscopeCardPagerAdapter.HoroscopeActionListener mode) {
        displayMode = mode;
    }

    /**
     * Before the page is ready, or for a null runnable, both callbacks are stored, replacing
     * earlier ones. When ready, the runnable runs now and onFailure is not stored.
     */
    public void runWhenReady(Runnable runnable, Runnable onFailure) {
        if (!pageReady || runnable == null) {
            pendingOnReady = runnable;
            pendingOnFailure = onFailure;
        } else {
            runnable.run();
            pendingOnReady = null;
        }
    }

    /**
     * One-shot; it is posted only when a fetch with no cached copy ends in a network error.
     */
    public void setErrorCallback(Runnable runnable) {
        pendingOnError = runnable;
    }

    /**
     * Only clears the flag; a step already scheduled still fires but does nothing, since
     * rotateTask checks it.
     */
    public void disableAutoRotation() {
        autoRotate = false;
    }

    public HoroscopeCardPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Does nothing before showHoroscope has created the rotator.
     */
    public void resumeAutoRotation() {
        if (rotator != null) {
            rotator.resume();
        }
    }

    /**
     * Jumps without animation; ignored before the pager exists.
     */
    public void setCurrentPage(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position, false);
        }
    }

    /**
     * Returns 0 when no click date has been stored.
     */
    public static long getLastClickDate() {
        return BeautyCircleLogger.getInstance().getLong("LastDailyHoroscopeClickDate", 0);
    }

    public static boolean isFeatureEnabled() {
        return false;
    }

    /**
     * An inner class that uses the fragment's handler and autoRotate flag and steps the pager on a
     * fixed interval.
     */
    public class AutoRotateHelper {

        private final ViewPager viewPager;
        private final long intervalMillis = TimeUnit.SECONDS.toMillis(4);

        private final Runnable rotateTask = new Runnable() {
            @Override
            public void run() {
                // Advances only for a signed-out user with auto-rotate on, the fragment attached,
                // and more than one page. The task does not reschedule itself: the animated move
                // ends idle, and the page listener's resume schedules the next step.
                if (autoRotate & !isLoggedIn() && isAdded() && !isRemoving()
                        && viewPager.getAdapter() != null
                        && viewPager.getAdapter().getCount() > 1) {
                    // At Integer.MAX_VALUE it jumps to the middle instead of adding 1, which would
                    // overflow to Integer.MIN_VALUE.
                    if (Integer.MAX_VALUE == viewPager.getCurrentItem()) {
                        viewPager.setCurrentItem(Integer.MAX_VALUE / 2);
                    } else {
                        int currentIndex = viewPager.getCurrentItem();
                        viewPager.setCurrentItem(currentIndex + 1, true);
                    }
                }
            }
        };

        private AutoRotateHelper(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        public void resume() {
            // Re-enables rotation, overriding disableAutoRotation, and replaces any step already
            // scheduled with a new one.
            autoRotate = true;
            pause();
            handler.postDelayed(rotateTask, intervalMillis);
        }

        /**
         * Cancels only the scheduled step and leaves autoRotate as it is.
         */
        public void pause() {
            handler.removeCallbacks(rotateTask);
        }
    }

}
