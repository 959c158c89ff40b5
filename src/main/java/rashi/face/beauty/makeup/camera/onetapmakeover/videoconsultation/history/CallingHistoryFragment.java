/*
 * Shows the one-to-one consultation call history between the signed-in account and one
 * counterpart, read from the fragment arguments as either BA info or customer info. The list has
 * three parts: a header item for the counterpart, an optional saved-look section at index 0, and
 * one date header per call whose sub-items are the products from that call's cart.
 * onActivityCreated parses the arguments and then calls setupRecyclerView. Paging starts from
 * onLoadMore, which goes through reloadHistory or loadCallHistory into callHistoryCallback; that
 * callback fills the shared items list and then fetches product details to rebuild the headers.
 * Two loading flags and nextCursor coordinate these requests. While a guest call history is
 * present and nobody is signed in, list and header actions are blocked and leaving the screen
 * first asks the user to continue or register.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.BrandCallLauncher;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import daltarex.pages.live.fragment.BaseProductFragment;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.torletro.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.torletro.you.activity.ChatDialogActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvivel.model.network.account.UserInfo;
import com.renvivel.model.network.store.AddProductResponse;
import com.renvivel.model.network.store.QueryProductByLookResponse;
import com.renvivel.model.network.store.QueryProductBySkuResponse;
import com.pf.common.PfCommon;
import com.pf.common.base.Preconditions2;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;

import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;
import com.pf.common.utility.ViewChain;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.ActivityHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.SenderIntentHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKLiveCamEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneCallingEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneConsultationEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKOneToOneHistory;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusySession;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.VideoConsultationUtility;
import rashi.face.beauty.makeup.camera.onetapmakeover.videoconsultation.CallingHistoryActivity;

import w.PfImageView;
import ui.dialogs.AlertDialog;

/**
 * The fragment is its own item-click and endless-scroll listener. setupRecyclerView registers it
 * on the adapter, so onItemClick and onLoadMore are driven by the list it builds.
 */
public class CallingHistoryFragment extends Fragment
        implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.EndlessScrollListener {
    private static final String TAG = "CallingHistoryFragment";
    /**
     * Set only when the arguments carry BAInfo. When it is non-null the screen is in BA mode: the
     * counterpart header shows online status and a call button, product rows get cart and try
     * controls, the history is queried with the USER role, and events are filled from this object.
     */
    private DoNetworkUser.BAInfo baInfo;
    /**
     * Set only when BAInfo is absent and CustomerInfo is present, so at most one of baInfo and
     * customerInfo is non-null after onActivityCreated.
     */
    private DoNetworkUser.CustomerInfo customerInfo;
    /**
     * Raw value of the BackActivity argument. It is passed to YMKOneToOneHistory as the page
     * source and copied into the page field of every history event sent here.
     */
    private String backActivity;

    /**
     * Lets only one error or offline dialog be open at a time. The show methods set it before
     * showing, and each dialog's dismiss listener clears it.
     */
    private volatile boolean dialogShowing;
    /**
     * baLoading covers the counterpart-info request and customerLoading covers the call-history
     * request. isLoading is true while either is in flight, and reloadHistory will not start a
     * reload during that time.
     */
    private volatile boolean baLoading;
    private volatile boolean customerLoading;
    private boolean isLoading() {
        return baLoading || customerLoading;
    }
    private void setBaLoading(boolean loading) {
        this.baLoading = loading;
    }
    private void setCustomerLoading(boolean loading) {
        this.customerLoading = loading;
    }

    /**
     * Holds the Rx subscriptions for the saved-look loads and the listBAs lookup. onDestroy clears
     * it, which disposes them so their consumers no longer run on a dead fragment.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Taken from the host when it is a BaseFragmentActivity, otherwise wrapped around the plain
     * activity. addAllToCart uses it to open a busy session.
     */
    private BaseFragmentActivity.Support support;

    /**
     * The order matters: support is resolved first, then the arguments are parsed, then
     * setupRecyclerView builds the header from baInfo or customerInfo. If the outer argument
     * parsing throws, the fragment navigates back and skips list setup entirely.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = Preconditions2.checkNotNull(getActivity());
        support = activity instanceof BaseFragmentActivity
                ? ((BaseFragmentActivity)activity).getSupport()
                : new BaseFragmentActivity.Support(activity);

        Bundle args = getArguments();
        if (args != null) {
            try {
                // The counterpart arguments are URL-encoded JSON. The string is decoded as UTF-8
                // and then parsed with Gson into the typed info class, and BAInfo is checked first
                // so it wins when both arguments are present.
                if (!TextUtils.isEmpty(args.getString("BAInfo"))) {
                    String baJson = URLDecoder.decode(args.getString("BAInfo"), "UTF-8");
                    baInfo = new Gson().fromJson(baJson, new TypeToken<DoNetworkUser.BAInfo>(){}.getType());
                } else if(!TextUtils.isEmpty(args.getString("CustomerInfo"))) {
                    String customerJson = URLDecoder.decode(args.getString("CustomerInfo"), "UTF-8");
                    customerInfo = new Gson().fromJson(customerJson, new TypeToken<DoNetworkUser.CustomerInfo>(){}.getType());
                }
                if (!TextUtils.isEmpty(args.getString("BackActivity"))) {
                    backActivity = args.getString("BackActivity");
                    YMKOneToOneHistory.setPageSource(backActivity);
                }

                // A guest call history has its own try block, so bad guest data is only logged and
                // does not send the user back the way a failure in the outer block does.
                if (!TextUtils.isEmpty(args.getString("GuestCallHistory"))) {
                    try {
                        String txt = URLDecoder.decode(args.getString("GuestCallHistory"), "UTF-8");
                        guestCallHistory = new Gson().fromJson(txt, new TypeToken<DoNetworkCall.CallHistory>(){}.getType());
                    } catch (Throwable e) {
                        Log.e(TAG, "" + e);
                    }
                }
                // The saved looks are wrapped read-only and handed to SavedLookHeaderItem on the
                // first loadSavedLooks call. With no such argument the field keeps its empty
                // default.
                ArrayList<String> look = args.getStringArrayList("GuestSavedLook");
                if(!CollectionUtils.isEmpty(look)) {
                    try {
                        guestSavedLooks = Collections.unmodifiableList(look);
                    } catch (Throwable e) {
                        Log.e(TAG, "" + e);
                    }
                }
            } catch (Throwable e) {
                Log.d(TAG, "" + e);
                navigateBack();
                return;
            }
        }
        setupRecyclerView();
    }

    /**
     * Each resume logs a SHOW event and runs loadSavedLooks. The first run creates the saved-look
     * header, and later runs re-initialise it, so returning to the screen updates that section.
     */
    @Override
    public void onResume() {
        super.onResume();
        trackHistoryEvent(YMKOneToOneHistory.Operation.SHOW, null);
        loadSavedLooks();
    }

    /**
     * Kept because setupRecyclerView, which runs later from onActivityCreated, looks up the
     * recycler view inside this root.
     */
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if(swipeRefreshLayout != null) {
            // The swipe layout gets a translucent dark backdrop and one brand colour for each
            // spinner segment. Its refresh listener ends in reloadHistory(false).
            swipeRefreshLayout.setBackgroundColor(PfCommon.getContext().getResources().getColor(R.color.daltarex_background_black_alpha_75));
            swipeRefreshLayout.setColorSchemeResources(R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            swipeRefreshLayout.setEnabled(true);

            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the pending saved-look and BA-lookup subscriptions. Future-based callbacks are
        // not tracked here and are checked against a live activity where they touch the UI.
        disposables.clear();
    }

    /**
     * Shown only when the activity is still alive, and it cannot be cancelled, so the user must
     * pick a button. Continue logs the choice, dismisses the dialog and runs continueAction.
     * Register only logs and dismisses, leaving the user on this screen.
     */
    private static void showContinueWithoutAccountDialog(Activity activity,
                                                         Runnable continueAction) {
        if (HangupFilters.isActivityAlive(activity)) {
            new AlertDialog.StyledBuilder(activity).setMessageRes(R.string.promote_register_title)
                    .setTitleRes(R.string.promote_register_message)
                    .setPositiveButtonColor(AlertDialog.defaultTextColor)
                    .setPositiveButton(R.string.dialog_continue, (di, which) -> onContinueWithoutAccount(continueAction, di, which))
                    .setNegativeButtonColor(AlertDialog.highlightTextColor)
                    .setNegativeButton(R.string.dialog_register, (di, which) -> onRegisterClicked(di, which))
                    .setCancelable(false)
                    .show();
            // The SHOW event is sent only in the branch where the dialog was actually shown.
            new YMKOneToOneContinueWithoutAccountEvent.ContinueWithoutAccountBuilder(
                    YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW).send();
        }
    }

    private static void onContinueWithoutAccount(Runnable continueAction, DialogInterface di, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.ContinueWithoutAccountBuilder(
                YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE).send();
        di.dismiss();
        continueAction.run();
    }

    private static void onRegisterClicked(DialogInterface di, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.ContinueWithoutAccountBuilder(
                YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER).send();
        di.dismiss();
    }

    /**
     * The back logic is wrapped in a Runnable so it can run at once or later as the continue
     * action of the guest dialog. Its order of precedence is: a finish-only flag, then an explicit
     * back-target class, then ActivityHelper.handleBack, and finally a sender reply or opening
     * home before finishing.
     */
    public void navigateBack() {
        Runnable continueWithoutAccountCallback = new Runnable() {
            @Override
            public void run() {
        // Checked inside the Runnable because it may run after the guest dialog closes, and the
        // activity may be gone by then.
        if (!HangupFilters.isActivityAlive(getActivity())) {
            return;
        }

        Intent backActivityIntent = getActivity().getIntent();
        if (backActivityIntent != null) {
            // When the launching intent asks only to finish, the activity closes at once and no
            // back target is opened.
            if (backActivityIntent
                    .getBooleanExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                getActivity().finish();
                return;
            }
            if (ActivityHelper.hasBackTarget(getActivity())) {
                // The back-target class comes from the launching intent as a serializable Class
                // extra. It is started fresh from the application context before this activity
                // finishes.
                Intent newIntent = new Intent(Globals.getInstance().getApplicationContext(),
                        (Class<?>) backActivityIntent.getSerializableExtra(PfCommon.getContext().getResources()
                                .getString(R.string.BACK_TARGET_CLASS)));
                CallingHistoryFragment.this.startActivity(newIntent);
                getActivity().finish();
                return;
            }
            // When handleBack reports that it dealt with the back action, the consultation source
            // is set to history and the activity is not finished here.
            if (ActivityHelper.handleBack(getActivity())) {
                YMKOneToOneConsultationEvent.setSource(
                        YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.getName(), null);
                return;
            }
        }
        // With a sender intent, a reply is sent back to it. If this activity is the task root,
        // home is opened so that finishing does not leave the task empty.
        if (SenderIntentHelper.hasSenderIntent(getActivity())) {
            CallingHistoryFragment.this.startActivity(SenderIntentHelper.createSenderReply(getActivity()));
        } else if (getActivity().isTaskRoot()) {
            ActivityHelper.openHome(getActivity());
        }

        getActivity().finish();
            }
        };

        // A pending guest call first asks the user to continue without an account. Only the
        // continue button goes on to leave the screen.
        if (isGuestCallPending()) {
            showContinueWithoutAccountDialog(getActivity(), continueWithoutAccountCallback);
            return;
        }

        continueWithoutAccountCallback.run();
    }

    /**
     * Builds the adapter over the current items list and tunes the FlexibleAdapter options:
     * headers shown and expandable items opened at start-up, entry animations only on forward
     * scrolling, and notifications for moved or changed items.
     */
    private void setupRecyclerView() {
        adapter = new FlexibleAdapter<>(items);
        adapter.addListener(this)
                .setDisplayHeadersAtStartUp(true)
                .expandItemsAtStartUp()
                .setAnimationOnReverseScrolling(false)
                .setAnimationOnForwardScrolling(true)
                .setAnimateToLimit(Integer.MAX_VALUE)
                .setNotifyMoveOfFilteredItems(true)
                .setNotifyChangeOfUnfilteredItems(true)
                .setAnimationEntryStep(true)
                .setAnimationDuration(200L);

        recyclerView = rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(Preconditions2.checkNotNull(getActivity())));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A throwaway HistoryProductItem is created only to read its layout id, so offsets and the
        // divider drawable apply only to product rows and not to date headers or the counterpart
        // header.
        recyclerView.addItemDecoration(new FlexibleItemDecoration(getActivity()).addItemViewType(new HistoryProductItem(null, null).getLayoutRes()).withOffset(1).withDivider(R.drawable.divider_history_product_item,
                new Integer[]{new HistoryProductItem(null, null).getLayoutRes()}));

        // The EndlessProgressItem is the loading row. With loading-more at start-up turned on, the
        // first page is requested through onLoadMore, and because nextCursor starts at -1 that
        // first call goes to reloadHistory.
        adapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);
        // The BA header starts with online status shown and taken from the stored isActive flag.
        // The customer header never shows status and uses an empty avatar string when none is
        // stored.
        if (baInfo != null) {
            targetItem = new BaInfoItem(baInfo.getBaAccount().getUserId(), true,
                baInfo.getBaAccount().getAvatar(), baInfo.getBaAccount().getName(), baInfo.isActive());
        } else if (customerInfo != null) {
            targetItem = new BaInfoItem(customerInfo.getUserAccount().getUserId(), false,
                !TextUtils.isEmpty(customerInfo.getUserAccount().getAvatar()) ? customerInfo.getUserAccount().getAvatar() : "",
                customerInfo.getUserAccount().getName(), false);
        }
        // The counterpart item is a scrollable header, so it sits above the date headers and moves
        // with the list instead of being part of items.
        adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = ()
        -> {
            onRefresh();
        };

    /**
     * If a target-info or call-history request is still running, the reload is skipped and only
     * the spinner is stopped. Otherwise the list and cursor are reset and three independent
     * requests start: saved looks, counterpart info, and the first history page.
     */
    public void reloadHistory(boolean loadSavedLooks) {
        if (isLoading()) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // A new list replaces the old one. Rows on screen stay until the next updateDataSet, and
        // the saved-look header comes back only when its own load reports a non-zero count.
        items = new ArrayList<>();
        // -1 makes loadCallHistory send a null cursor, which fetches the first page again.
        nextCursor = -1;
        if (loadSavedLooks) {
            loadSavedLooks();
        } else {
            refreshSavedLooks();
        }
        refreshTargetInfo(false);
        loadCallHistory(false);
    }

    /**
     * Only BA mode has a saved-look section, and nothing happens once the activity is gone. The
     * first call creates the header with the guest looks and a size listener, and later calls
     * re-initialise it. Both results go through savedLooksConsumer, and errors are only logged.
     */
    private void loadSavedLooks() {
        if (baInfo == null || !HangupFilters.isActivityAlive(getActivity())) {
            return;
        }

        Single<CallingHistorySavedLooksAdapter> step;
        if (savedLookHeaderItem == null) {
            savedLookHeaderItem = new SavedLookHeaderItem(getActivity(), baInfo.getId(), guestSavedLooks);
            // Whenever the header reports a new total, a count above zero shows the section and
            // zero hides it.
            savedLookHeaderItem.setItemSizeListener(totalCount -> CallingHistoryFragment.this.onSavedLookCountChanged(totalCount));
            step = savedLookHeaderItem.ensurePlaceholderItem();
        } else {
            step = savedLookHeaderItem.reInit();
        }
        Disposable disposable = step.subscribe(savedLooksConsumer,
            (Consumer<Throwable>) error -> CallingHistoryFragment.logSavedLookLoadError(error));
        disposables.add(disposable);
    }

    private void onSavedLookCountChanged(int newCount) {
        updateSavedLookSection(newCount > 0);
    }

    private static void logSavedLookLoadError(Throwable e) throws Exception {
        Log.e(TAG, "[initSavedLookHeaderItem] failed", e);
    }

    /**
     * Needs an earlier loadSavedLooks to have created the header. In customer mode the header is
     * never created, so this only logs and returns.
     */
    private void refreshSavedLooks() {
        if (savedLookHeaderItem == null) {
            Log.e(TAG, "savedLookHeaderItem is null");
            return;
        }
        Disposable disposable = savedLookHeaderItem.refresh().subscribe(savedLooksConsumer,
            (Consumer<Throwable>) error -> CallingHistoryFragment.logSavedLookRefreshError(error));
        disposables.add(disposable);
    }

    private static void logSavedLookRefreshError(Throwable e) throws Exception {
        Log.e(TAG, "[addLookSection] failed", e);
    }

    /**
     * Shared by the load and refresh paths. It shows the section only when the loaded adapter has
     * at least one look.
     */
    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = ignored -> onSavedLooksLoaded(ignored);

    private void onSavedLooksLoaded(CallingHistorySavedLooksAdapter accessor) throws Exception {
        updateSavedLookSection(accessor.getItemCount() != 0);
    }

    /**
     * The header is removed before it is re-inserted, so it appears at most once and always at
     * index 0, above the date headers. The list is then pushed to the adapter without animation.
     */
    private void updateSavedLookSection(boolean shouldShows) {
        items.remove(savedLookHeaderItem);
        if (shouldShows) {
            savedLookHeaderItem.setExpanded(true);
            items.add(0, savedLookHeaderItem);
        }
        adapter.updateDataSet(items, false);
    }

    private boolean hasTargetInfo() {
        return baInfo != null || customerInfo != null;
    }

    /**
     * Sets baLoading and clears it on every path that ends the request. In BA mode a non-null isBA
     * result updates the header's online status. A null result falls back to a user-info lookup
     * with the same id, which keeps baLoading set until that lookup finishes. In customer mode the
     * user info is fetched directly.
     */
    private void refreshTargetInfo(final boolean needRefresh) {
        if (!hasTargetInfo()) {
            return;
        }

        setBaLoading(true);
        if (baInfo != null) {
            DoNetworkBA.queryIsBAWithCache(baInfo.getBaAccount().getUserId(), needRefresh)
            .then(new PromisedTask.ResultCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                @Override
                protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> isBAResultResult) {
                    // An empty response is sent to onError, so it gets the connection dialog and
                    // clears the flag the same way a network error does.
                    if (isBAResultResult == null) {
                        onError(new PromisedTask.TaskError(new IOException("Query result is empty!")).setErrorCode(-2147483645));
                        return;
                    }

                    if(isBAResultResult.getResult() != null) {
                        applyBaResult(isBAResultResult);
                    } else {
                        fetchCustomerInfo(baInfo.getBaAccount().getUserId());
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError taskError) {
                    try {
                        Log.d(new Object[]{TAG, "refreshTargetInfo isBA onError: " + taskError});
                        showErrorDialog(R.string.check_connection_prompt, false);
                    } finally {
                        setBaLoading(false);
                    }
                }

                @Override
                protected void onCancelled() {
                    try {
                        super.onCancelled();
                    } finally {
                        setBaLoading(false);
                    }
                }

                // When the first current item is already a BaInfoItem, it is updated in place and
                // rebound at position 0. A different first item means the header is missing, so
                // scrollable headers are cleared and a new one is added. An empty list simply gets
                // a new header.
                private void applyBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> baInfoResult) {
                    try {
                        if (!CollectionUtils.isEmpty(adapter.getCurrentItems())) {
                            if (adapter.getCurrentItems().get(0) instanceof BaInfoItem) {
                                targetItem = (AbstractFlexibleItem) adapter.getCurrentItems().get(0);
                                ((BaInfoItem)targetItem).showOnlineStatus = true;
                                ((BaInfoItem) targetItem).online = baInfoResult.getResult().isActive();
                                adapter.notifyItemChanged(0);
                            } else {
                                adapter.removeAllScrollableHeaders();
                                targetItem = new BaInfoItem(baInfo.getBaAccount().getUserId(), true,
                                    baInfo.getBaAccount().getAvatar(), baInfo.getBaAccount().getName(), baInfoResult.getResult().isActive());
                                adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                            }
                        } else {
                            targetItem = new BaInfoItem(baInfo.getBaAccount().getUserId(), true,
                                baInfo.getBaAccount().getAvatar(), baInfo.getBaAccount().getName(), baInfoResult.getResult().isActive());
                            adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                        }
                    } finally {
                        setBaLoading(false);
                    }
                }
            });
        } else if (customerInfo != null) {
            fetchCustomerInfo(customerInfo.getId());
        }
    }

    /**
     * Needs a signed-in account for the caller id and token. Without one it logs and clears
     * baLoading, because refreshTargetInfo set it before calling here.
     */
    private void fetchCustomerInfo(long targetCustomerId) {
        UserInfo accountInfo = AccountManager.getUserInfo();
        if (accountInfo == null) {
            Log.d(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setBaLoading(false);
            return;
        }

        NetworkUser.queryUserInfo(targetCustomerId, accountInfo.id, AccountManager.getAccountToken())
                .then(new PromisedTask.ResultCallback<UserInfo>() {
                    @Override
                    protected void onDone(UserInfo userInfo) {
                    // A null user is routed through onError, which shows a connection or not-found
                    // dialog and clears baLoading in its finally block.
                    if (userInfo == null) {
                        onError(new PromisedTask.TaskError(new IOException("Target userInfo is null!")).setErrorCode(-2147483645));
                        return;
                    }

                    try {
                        if (!CollectionUtils.isEmpty(adapter.getCurrentItems())) {
                            if (adapter.getCurrentItems().get(0) instanceof BaInfoItem) {
                                targetItem = (AbstractFlexibleItem) adapter.getCurrentItems().get(0);
                                ((BaInfoItem)targetItem).showOnlineStatus = baInfo != null;
                                ((BaInfoItem)targetItem).online = false;
                                ((BaInfoItem)targetItem).displayName = userInfo.displayName;
                                ((BaInfoItem)targetItem).avatarUrl
                                    = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                                adapter.notifyItemChanged(0);
                            } else {
                                adapter.removeAllScrollableHeaders();
                                targetItem = new BaInfoItem(targetCustomerId, false,
                                    userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "",
                                    userInfo.displayName, false);
                                adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                            }
                        } else {
                            targetItem = new BaInfoItem(targetCustomerId, false,
                                userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "",
                                userInfo.displayName, false);
                            adapter.addScrollableHeaderWithDelay(targetItem, 0L, true);
                        }
                    } finally {
                        setBaLoading(false);
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    try {
                        super.onError(error);
                        Log.d(new Object[]{TAG, "refreshTargetInfo NetworkUser.userInfo onError: " + error});
                        // Error codes 400 and 426 show the user-does-not-exist message. Any other
                        // failure, including a null error, shows the check-connection prompt.
                        if (error != null && (error.errorCode == 400 || error.errorCode == 426)) {
                            showErrorDialog(R.string.bc_user_user_does_not_exist, false);
                        } else {
                            showErrorDialog(R.string.check_connection_prompt, false);
                        }
                    } finally {
                        setBaLoading(false);
                    }
                }

                @Override
                protected void onCancelled() {
                    try {
                        super.onCancelled();
                    } finally {
                        setBaLoading(false);
                    }
                }
            });
    }

    /**
     * SimpleDateFormat keeps mutable state between calls, so each thread gets its own instance.
     * The US locale keeps month names and the AM/PM marker in English whatever the device locale,
     * and hh gives a 12-hour clock.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }
    };

    /**
     * Used both for real paged queries and for the immediate future built from a guest call
     * history, so both show the same rows.
     */
    private final FutureCallback<DoNetworkCall.CallHistoryResponse> callHistoryCallback = new DefaultFutureCallback<DoNetworkCall.CallHistoryResponse>() {
        @Override
        public void onSuccess(DoNetworkCall.CallHistoryResponse callHistoryResponse) {
            handleResponse(callHistoryResponse);
        }

        // Works in two phases. First it appends one date header per call with placeholder product
        // rows (their look is null, so they show a spinner) and pushes the list. Then it asks for
        // details of every SKU on the page and replaces those headers with rebuilt ones.
        public void handleResponse(final DoNetworkCall.CallHistoryResponse callHistoryResponse) {
            List<String> productList = new ArrayList<>();
            final List<AbstractFlexibleItem> historyHeaders = new ArrayList<>();

            try {
                // A response without a next cursor sets -2, so onLoadMore stops asking and only
                // completes the load-more state.
                nextCursor = callHistoryResponse.getNext() != null ? callHistoryResponse.getNext() : -2;
                for (DoNetworkCall.CallHistory history : callHistoryResponse.getResults()) {
                    // Call times are epoch milliseconds, formatted with the thread's date pattern
                    // into the header label.
                    HistoryHeaderItem date = new HistoryHeaderItem(Preconditions2.checkNotNull(dateFormat.get()).format(new Date(history.getTime())));
                    // The empty-header text depends on the mode: BA mode says no product was tried
                    // on, and customer mode uses the BA-side wording.
                    date.setEmptyText(baInfo != null ? PfCommon.getContext().getString(R.string.no_product_try_on)
                        : PfCommon.getContext().getString(R.string.history_no_item_for_ba));
                    if (history.getProductsHistory() != null
                        && !CollectionUtils.isEmpty(history.getProductsHistory().getCart())) {
                        for (String sku : history.getProductsHistory().getCart()) {
                            date.addSubItem(new HistoryProductItem(sku, null));
                        }
                        // SKUs from every call on the page go into one detail query. A SKU that
                        // appears in several calls is listed more than once.
                        productList.addAll(history.getProductsHistory().getCart());
                    }
                    items.add(date);
                    historyHeaders.add(date);
                }
                adapter.updateDataSet(items, false);
            } finally {
                if (!CollectionUtils.isEmpty(productList)) {
                    FutureUtils.attach(NetworkStore.INSTANCE.queryProductsByLook(productList),
                        new DefaultFutureCallback<List<QueryProductByLookResponse>>() {
                        @Override
                        public void onSuccess(List<QueryProductByLookResponse> queryProductBySkuResponses) {
                            handleProducts(queryProductBySkuResponses);
                        }

                        public void handleProducts(List<QueryProductByLookResponse> queryProductByLookResponses) {
                            // Removes only this page's placeholder headers and appends rebuilt
                            // ones at the end, so headers from earlier pages and the saved-look
                            // header keep their places.
                            items.removeAll(historyHeaders);
                            for (DoNetworkCall.CallHistory history : callHistoryResponse.getResults()) {
                                HistoryHeaderItem date = new HistoryHeaderItem(Preconditions2.checkNotNull(dateFormat.get()).format(new Date(history.getTime())));
                                date.setEmptyText(baInfo != null ? PfCommon.getContext().getString(R.string.no_product_try_on)
                                    : PfCommon.getContext().getString(R.string.history_no_item_for_ba));
                                if (!CollectionUtils.isEmpty(queryProductByLookResponses) &&
                                    history.getProductsHistory() != null &&
                                    !CollectionUtils.isEmpty(history.getProductsHistory().getCart())) {
                                    for (String sku : history.getProductsHistory().getCart()) {
                                        // SKUs that have no matching product in the response are
                                        // left out, so a call whose products are all missing gets
                                        // a header that shows its empty text.
                                        if (BaseProductFragment.Util.findProduct(queryProductByLookResponses, sku) != null) {
                                            date.addSubItem(new HistoryProductItem(sku,
                                                BaseProductFragment.Util.findProduct(queryProductByLookResponses, sku)));
                                        }
                                    }
                                }
                                items.add(date);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            super.onFailure(t);
                            // On failure the rebuilt headers have no product rows. Calls that had
                            // a cart show the unable-to-load text, and calls without one keep the
                            // normal empty text.
                            items.removeAll(historyHeaders);
                            for (DoNetworkCall.CallHistory history : callHistoryResponse.getResults()) {
                                HistoryHeaderItem date = new HistoryHeaderItem(Preconditions2.checkNotNull(dateFormat.get()).format(new Date(history.getTime())));
                                date.setEmptyText(history.getProductsHistory() != null &&
                                    !CollectionUtils.isEmpty(history.getProductsHistory().getCart()) ? PfCommon.getContext().getString(R.string.unable_to_load_please_try_again)
                                        : baInfo != null ? PfCommon.getContext().getString(R.string.no_product_try_on)
                                            : PfCommon.getContext().getString(R.string.history_no_item_for_ba));
                                items.add(date);
                            }
                        }

                        @Override
                        public void cleanup() {
                            adapter.updateDataSet(items, false);
                            setCustomerLoading(false);
                        }
                    });
                } else {
                    setCustomerLoading(false);
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            try {
                super.onFailure(t);
                showErrorDialog(R.string.check_connection_prompt, false);
            } finally {
                setCustomerLoading(false);
            }
        }

        @Override
        public void cleanup() {
            swipeRefreshLayout.setRefreshing(false);
            adapter.onLoadMoreComplete((List) null);
        }
    };

    private DoNetworkCall.CallHistory guestCallHistory;
    /**
     * Guest mode needs both a guest call history and no signed-in user. Signing in ends it even
     * while the history field is still set.
     */
    private boolean isGuestCallPending() {
        return guestCallHistory != null && AccountManager.getUserInfo() == null;
    }

    /**
     * With no counterpart there is nothing to query. In guest mode the stored call is fed straight
     * into callHistoryCallback with pull-to-refresh disabled and the layout frozen;
     * customerLoading is not set on this path. Otherwise the cursor (-1 becomes null) selects the
     * page.
     */
    private void loadCallHistory(boolean append) {
        if (!hasTargetInfo()) {
            return;
        }

        if (isGuestCallPending()) {
            swipeRefreshLayout.setEnabled(false);
            recyclerView.setLayoutFrozen(true);

            FutureUtils.attach(Futures.immediateFuture(
                DoNetworkCall.CallHistoryResponse.ofHistory(guestCallHistory)), callHistoryCallback);
            return;
        }

        // Reaching this point means guest mode is over, so the guest history is dropped for good
        // and refreshing and scrolling are turned back on.
        guestCallHistory = null;
        swipeRefreshLayout.setEnabled(true);
        recyclerView.setLayoutFrozen(false);

        setCustomerLoading(true);
        UserInfo accountInfo = AccountManager.getUserInfo();
        if (accountInfo == null) {
            Log.d(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setCustomerLoading(false);
            return;
        }

        long userId = accountInfo.id;
        // The role describes the other side: in BA mode the viewer queries as USER against the
        // BA's user id, and otherwise as BA against the customer id. hasTargetInfo already ensures
        // that one of the two is set.
        DoNetworkManager.UserRole userRole = baInfo != null ? DoNetworkManager.UserRole.USER
                : DoNetworkManager.UserRole.BA;
        long targetId = baInfo != null ? baInfo.getBaAccount().getUserId()
                : customerInfo!=null ? customerInfo.getId() : -1;

        FutureUtils.attach(VideoConsultationUtility.queryCallHistory(
            userId, userRole, targetId, nextCursor == -1 ? null : nextCursor, append), callHistoryCallback);
    }

    public void onRefresh() {
        reloadHistory(false);
    }

    /**
     * -2 means the last page was reached, so the adapter is told loading is done without a
     * request. -1 means nothing has loaded yet, so a full reload runs. Any other value fetches the
     * next page and appends it.
     */
    @Override
    public void onLoadMore(int lastPosition, int currentPage) {
        if (-2 == nextCursor) {
            adapter.onLoadMoreComplete((List) null);
            return;
        }

        if (-1 == nextCursor) {
            reloadHistory(false);
            return;
        }

        loadCallHistory(true);
    }

    /**
     * The end of paging is tracked by nextCursor, so the adapter's no-more notice needs no action
     * here.
     */
    @Override
    public void noMoreLoad(int newItemsSize) {

    }

    /**
     * In guest mode every click is consumed and nothing happens. A product row runs the same
     * action as its try button with a null view, which that listener does not read. Other rows
     * return false and the adapter handles them as usual.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        if (isGuestCallPending()) {
            return true;
        }

        AbstractFlexibleItem item = adapter.getItem(position);
        if (item != null && item instanceof HistoryProductItem) {
            ((HistoryProductItem) item).tryItListener.onClick(null);
            return true;
        }
        return false;
    }

    private FlexibleAdapter<AbstractFlexibleItem> adapter;
    private RecyclerView recyclerView;
    private AbstractFlexibleItem targetItem;
    /**
     * The adapter is built over this list, and every later change is pushed with updateDataSet.
     * reloadHistory swaps in a new list, while the history and saved-look callbacks change
     * whichever list is current.
     */
    private List<AbstractFlexibleItem> items = new ArrayList<>();
    // -1: nothing loaded yet, -2: no more pages
    private volatile long nextCursor = -1;
    private SavedLookHeaderItem savedLookHeaderItem;
    private List<String> guestSavedLooks = Collections.emptyList();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * An inner class so its listeners can reach the fragment's activity, mode and guest state.
     * itemGuid is a SKU from a call's cart, and look stays null until product details arrive,
     * which is the placeholder state.
     */
    public class HistoryProductItem extends AbstractFlexibleItem<HistoryProductItem.HistoryProductViewHolder> {
        /**
         * Adds one SKU to the cart after checking that the activity is alive and the user is not a
         * pending guest. The host is cast to CallingHistoryActivity to reach its cart widget.
         * Without a widget it only logs and sends no event.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HangupFilters.isActivityAlive(getActivity())) {
                    return;
                }

                if (isGuestCallPending()) {
                    return;
                }

                CallingHistoryActivity cartWidgetHolder = (CallingHistoryActivity) getActivity();
                ShoppingCartWidget shoppingCartWidget = cartWidgetHolder.getShoppingCartWidget();
                if (shoppingCartWidget != null) {
                    trackHistoryEvent(YMKOneToOneHistory.Operation.ADD_TO_CART, itemGuid);
                    shoppingCartWidget.addProduct(itemGuid);
                    return;
                }
                Log.e("HistoryProductItem", "onAddToCartButtonClickListener shoppingCartWidget is null");
            }
        };
        /**
         * Handles the add-all button on look rows. It has the same guards and cast as the single
         * add, then adds every buyable product in the look's product list.
         */
        private final View.OnClickListener addAllToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HangupFilters.isActivityAlive(getActivity())) {
                    return;
                }

                if (isGuestCallPending()) {
                    return;
                }

                ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget != null) {
                    addAllToCart(look.productRefs, shoppingCartWidget);
                    return;
                }
                Log.e("HistoryProductItem", "onAddAllToCartClickListener shoppingCartWidget is null");
            }

            // An empty product list stops before a busy session is opened. Otherwise the session
            // stays open until the chain ends, because doFinally closes it after either success or
            // error. Filtering and the network waits run on the IO scheduler, and the result is
            // handled on the main thread.
            private void addAllToCart(Collection<QueryProductBySkuResponse> products, ShoppingCartWidget widget) {
                if (CollectionUtils.isEmpty(products)) {
                    Log.e("HistoryProductItem", "addAllToCart no available products");
                    return;
                }

                BusySession session = support.openSession(0L, 0);
                Single.fromCallable((Callable<List<QueryProductBySkuResponse>>) () -> CallingHistoryFragment.HistoryProductItem.this.filterBuyable(products))
                    .flatMap(new Function<List<QueryProductBySkuResponse>, SingleSource<Pair<String, Integer>>>() {
                        @Override
                        public SingleSource<Pair<String, Integer>> apply(List<QueryProductBySkuResponse> products) throws Exception {
                            if (!CollectionUtils.isEmpty(products)) {
                                return addFirstProduct(products);
                            }
                            return Single.error(new RuntimeException("There is no available products!"));
                        }

                        // The first product is added on its own, and its response supplies the
                        // cart id that the other products are added to. It is removed from the
                        // filtered list, which is a fresh copy, so the look's own product list is
                        // not changed.
                        private SingleSource<Pair<String, Integer>> addFirstProduct(List<QueryProductBySkuResponse> products) {
                            Long cartId = widget.getCartId();
                            String productGuid = products.remove(0).productId;
                            if (productGuid == null) {
                                return Single.error(new RuntimeException("firstProduct.productId is null"));
                            }
                            return Single.fromFuture(NetworkStore.INSTANCE.addProduct(productGuid, cartId))
                                .flatMap((Function<AddProductResponse, SingleSource<? extends Pair<String, Integer>>>)
                                    addProductResponse -> combineAddResults(products, addProductResponse));
                        }
                        // The cart id returned as a string is parsed to a long and held in
                        // accountId. A non-numeric id makes Long.valueOf throw, and the error
                        // consumer receives that error.
                        private SingleSource combineAddResults(List<QueryProductBySkuResponse> others,
                                AddProductResponse addProductResponse) throws Exception {
                            if (addProductResponse.cartId == null) {
                                return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                            }
                            long accountId = Long.valueOf(addProductResponse.cartId);
                            // When only one product was buyable, the result is that first
                            // response's cart id and total.
                            if (CollectionUtils.isEmpty(others)) {
                                return Single.just(Pair.create(addProductResponse.cartId, addProductResponse.totalQuantity));
                            }

                            // zip waits for every remaining add request. One failed request fails
                            // the whole chain, and the toast and cart update are then skipped.
                            return Single.zip(buildAddRequests(others, accountId),
                                totalQuantityMapper(addProductResponse.cartId, addProductResponse.totalQuantity));
                        }

                        private Function<Object[], Pair<String, Integer>> totalQuantityMapper(
                                String cartId, int firstCartTotal) {
                            return (Object[] o) -> maxQuantity(firstCartTotal, cartId, o);
                        }

                        // Takes the largest total reported by any response, since the last add to
                        // finish holds the fullest count. For example, a first total of 3 and
                        // later totals of 4 and 5 give 5. Null responses are skipped.
                        private Pair maxQuantity(int firstCartTotal, String cartId, Object[] addResponses)
                                throws Exception {
                            int maxQuantity = firstCartTotal;
                            for (Object object : addResponses) {
                                AddProductResponse addProductResponse = (AddProductResponse) object;
                                if (addProductResponse != null && maxQuantity < addProductResponse.totalQuantity) {
                                    maxQuantity = addProductResponse.totalQuantity;
                                }
                            }
                            return Pair.create(cartId, maxQuantity);
                        }

                        // Products without a product id are skipped, so only addressable products
                        // are sent to the cart.
                        private Iterable<SingleSource<AddProductResponse>> buildAddRequests(
                                Iterable<QueryProductBySkuResponse> others, long accountId) {
                            Collection<SingleSource<AddProductResponse>> requests = new ArrayList<>();
                            for (QueryProductBySkuResponse product : others) {
                                if (product.productId == null) {
                                    continue;
                                }
                                requests.add(
                                    Single.fromFuture(NetworkStore.INSTANCE.addProduct(product.productId, accountId)));
                            }
                            return requests;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe((Consumer<Pair>) cartIdQuantity -> onAddAllComplete(widget, cartIdQuantity),
                        (Consumer<Throwable>) error -> logAddAllError(error));
            }

            // A missing quantity counts as 0. The toast and the widget's cart update run only if
            // the activity still passes the hang-up filter.
            private void onAddAllComplete(ShoppingCartWidget widget, Pair cartIdQuantity) throws Exception {
                int totalQuantity = cartIdQuantity.second != null ? (int) cartIdQuantity.second : 0;
                Log.d("HistoryProductItem", "addAllToCart complete with total: " + totalQuantity);
                if (HangupFilters.forActivity(getActivity()).pass()) {
                    Toasts.showCustomView(getActivity(), R.layout.add_to_cart);
                    widget.updateCartItem((String) cartIdQuantity.first, totalQuantity);
                }
            }

            private void logAddAllError(Throwable error) throws Exception {
                Log.e("HistoryProductItem", "addAllToCart error: ", error);
            }
        };

        /**
         * Opens the try-on deep link for this row. A look guid takes priority and opens the look
         * route. Otherwise a SKU guid opens the route named by its SKU type. With neither, nothing
         * opens. Any failure, including a row without details, is only logged.
         */
        private final View.OnClickListener tryItListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HangupFilters.forActivity(getActivity()).pass()) {
                    if (isGuestCallPending()) {
                        return;
                    }

                    try {
                        trackHistoryEvent(YMKOneToOneHistory.Operation.TRY_IT, itemGuid);

                        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);
                        if (!TextUtils.isEmpty(look.lookGuid)) {
                            HttpRequest lookRequest = new HttpRequest("ymk://action/shopmakeupcam/look?");
                            lookRequest.addFormField("Guid", look.lookGuid);
                            lookRequest.addFormField("SourceType", look.sourceType);
                            lookRequest.addFormField("FROM_ONE_ON_ONE_HISTORY", true);
                            Intents.openUri(getActivity(), Uri.parse(lookRequest.buildUrl()));
                            return;
                        }

                        if (!TextUtils.isEmpty(look.skuGuid)) {
                            HttpRequest skuRequest = new HttpRequest("ymk://action/shopmakeupcam/" + look.skuType + "?");
                            skuRequest.addFormField("SkuGuid", look.skuGuid);
                            skuRequest.addFormField("SkuItemGuid", look.skuItemGuid);
                            skuRequest.addFormField("SourceType", look.sourceType);
                            skuRequest.addFormField("FROM_ONE_ON_ONE_HISTORY", true);
                            Intents.openUri(getActivity(), Uri.parse(skuRequest.buildUrl()));
                            return;
                        }
                    } catch (Throwable throwable) {
                        Log.d("HistoryProductItem", "", throwable);
                    }
                }
            }
        };

        /**
         * The SKU from the call's cart. It is the product id for single cart adds and for TRY_IT
         * and ADD_TO_CART events.
         */
        private final String itemGuid;
        private QueryProductByLookResponse look;

        /**
         * A null look is never stored, so placeholder rows and the layout-probe item keep a null
         * look and bind as loading rows.
         */
        HistoryProductItem(String itemGuid, QueryProductByLookResponse look) {
            this.itemGuid = itemGuid;
            if (look != null) {
                this.look = look;
            }
        }

        private boolean isBaMode() {
            return baInfo != null;
        }

        /**
         * Identity equality lets removeAll and remove match exact instances, so the same SKU
         * bought in two calls stays as two distinct rows.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        @Override
        public HistoryProductViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new HistoryProductViewHolder(view, adapter);
        }

        /**
         * A row without details shows only the progress bar. Otherwise the brand becomes the title
         * and the product name the description, and the prices are numeric strings compared as
         * floats.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapter, final HistoryProductViewHolder holder, int position, List payloads) {
            if (look == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.buttonGroup.setVisibility(View.GONE);
                return;
            }

            holder.progressBar.setVisibility(View.GONE);
            Glide.with(holder.itemView).load(look.imageUrl).into(holder.thumbImage);

            if (!TextUtils.isEmpty(look.brandName)) {
                holder.titleText.setText(look.brandName);
                holder.descriptionText.setText(look.productName);
                holder.descriptionText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(look.productName);
                holder.descriptionText.setVisibility(View.GONE);
            }
            holder.priceText.setText(look.formattedSellingPrice);
            // The struck-through price is hidden when the original price is not above the selling
            // price, or is 0. For example, original 20 and selling 15 shows 15 with 20 struck
            // through, while original 15 and selling 15 hides it.
            if ((look.originalPrice != null && look.sellingPrice != null
                    && Float.valueOf(look.originalPrice) <= Float.valueOf(look.sellingPrice))
                    || (look.originalPrice != null
                    && (Float.valueOf(look.originalPrice).equals(Float.valueOf("0"))))) {
                holder.strikethroughPriceText.setVisibility(View.GONE);
            } else if (look.sellingPrice != null
                    && (Float.valueOf(look.sellingPrice).equals(Float.valueOf("0")))) {
                holder.strikethroughPriceText.setVisibility(View.GONE);
                holder.priceText.setText(look.formattedOriginalPrice);
            } else {
                holder.strikethroughPriceText.setVisibility(View.VISIBLE);
                holder.strikethroughPriceText.setText(look.formattedOriginalPrice);
            }

            holder.buttonGroup.setVisibility(View.VISIBLE);
            // Rows without a look guid are single products and show price and add-to-cart. Look
            // rows get the generic look title in place of the brand or product name.
            if (TextUtils.isEmpty(look.lookGuid)) {
                holder.addToCartButton.setVisibility(View.VISIBLE);
                holder.priceContainer.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(R.string.item_look_title);
            }

            // Outside BA mode the cart area is hidden, and no try or cart listeners are attached.
            if (!isBaMode()) {
                holder.cartContainer.setVisibility(View.GONE);
                return;
            }

            // The try button needs a deep-link target: it is hidden when there is neither a SKU
            // nor a look guid, or when there is a SKU guid without the SKU type that names the
            // route.
            if ((TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.lookGuid))
                    || (!TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.skuType))) {
                holder.tryLookButton.setVisibility(View.GONE);
            } else {
                holder.tryLookButton.setVisibility(View.VISIBLE);
                holder.tryLookButton.setOnClickListener(tryItListener);
            }
            // A sold-out product, or a look with no buyable products, gets the disabled style and
            // no click listener. Otherwise looks get add-all and single products get add-to-cart.
            if (look.isSoldOut || hasNoBuyableProducts()) {
                holder.addToCartText.setText(R.string.ycs_sold_out);
                holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                holder.addToCartButton.setOnClickListener(null);
            } else {
                boolean isLook = !TextUtils.isEmpty(look.lookGuid);
                holder.addToCartText.setText(isLook ? R.string.shop_add_all_to_cart : R.string.daltarex_shopping_list_add_to_cart);
                holder.addToCartText.setBackgroundResource(R.drawable.daltarex_squircle_btn_light_pink_background_selector);
                holder.addToCartButton.setOnClickListener(isLook ? addAllToCartListener : addToCartListener);
            }
        }

        /**
         * buttonGroup chains the thumbnail, price, details and cart views, so a placeholder row
         * can hide them together while its spinner shows.
         */
        class HistoryProductViewHolder extends FlexibleViewHolder {
            private final View itemContainer;
            private final ImageView thumbImage;
            private final View detailContainer;
            private final TextView titleText;
            private final TextView descriptionText;
            private final View priceContainer;
            private final TextView priceText;
            private final TextView strikethroughPriceText;
            private final View cartContainer;
            private final View tryLookButton;
            private final View addToCartButton;
            private final TextView addToCartText;
            private final View progressBar;

            private final ViewChain buttonGroup;

            HistoryProductViewHolder(View view, FlexibleAdapter adapter) {
                super(view, adapter);

                this.itemContainer = view;
                thumbImage = view.findViewById(R.id.shopping_thumb);
                detailContainer = view.findViewById(R.id.detail_container);
                titleText = view.findViewById(R.id.shopping_title);
                descriptionText = view.findViewById(R.id.shopping_description);
                priceContainer = view.findViewById(R.id.shopping_price_container);
                priceText = view.findViewById(R.id.shopping_price);
                strikethroughPriceText = view.findViewById(R.id.shopping_price_strikethrough);
                cartContainer = view.findViewById(R.id.shopping_cart_container);
                tryLookButton = view.findViewById(R.id.shopping_try_look);
                addToCartButton = view.findViewById(R.id.add_to_cart_btn);
                addToCartText = (TextView) view.findViewById(R.id.add_to_cart_text);
                progressBar = view.findViewById(R.id.shopping_progress_bar);

                buttonGroup = ViewChain.of(thumbImage, priceContainer,
                        detailContainer, cartContainer);
            }

            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
                AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.1f);
            }
        }

        /**
         * Applies only to looks: true when a look guid is set and no product in the look passes
         * filterBuyable.
         */
        private boolean hasNoBuyableProducts() {
            return !TextUtils.isEmpty(look.lookGuid) && CollectionUtils.isEmpty(filterBuyable(look.productRefs));
        }

        /**
         * A null input gives an empty list. Otherwise it returns a new list of products that are
         * not sold out, are buyable and can be added to a cart. addFirstProduct removes an item
         * from this returned list.
         */
        private List<QueryProductBySkuResponse> filterBuyable(Iterable<QueryProductBySkuResponse> products) {
            if (products == null) {
                return Collections.emptyList();
            }

            List<QueryProductBySkuResponse> available = new ArrayList<>();
            for (QueryProductBySkuResponse product : products) {
                if (!product.isSoldOut && product.isBuyable && product.isAbleToAddToCart) {
                    available.add(product);
                }
            }
            return available;
        }
    }

    /**
     * The call button and its label are chained so one call can show, hide or activate both.
     */
    private static class BaInfoViewHolder extends FlexibleViewHolder {
        final PfImageView avatarView;
        final TextView nameText;
        final TextView infoText;
        final TextView onlineStatusText;
        final View messageButton;
        final View callButton;
        final View callButtonText;
        ViewChain callButtonGroup;

        BaInfoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            avatarView = view.findViewById(R.id.ba_avatar);
            nameText = view.findViewById(R.id.ba_name_text);
            infoText = view.findViewById(R.id.ba_info_text);
            onlineStatusText = view.findViewById(R.id.ba_online_status);
            messageButton = view.findViewById(R.id.ba_message_button);
            callButton = view.findViewById(R.id.ba_calling_button);
            callButtonText = view.findViewById(R.id.ba_calling_button_text);
            callButtonGroup = ViewChain.of(callButton, callButtonText);
        }
    }

    /**
     * The counterpart header. Its name, avatar and status fields are changed in place by the
     * counterpart-info callbacks and then rebound through notifyItemChanged(0). A userId of -1 is
     * treated as unknown by the profile and message actions.
     */
    private class BaInfoItem extends AbstractFlexibleItem<BaInfoViewHolder> {
        private final long userId;
        private String displayName;
        private String avatarUrl;
        private boolean online;
        private boolean showOnlineStatus;

        BaInfoItem(long userId, boolean showOnlineStatus,
                   String avatar, String displayName, boolean online) {
            this.userId = userId;
            avatarUrl = avatar;
            this.displayName = displayName;
            this.online = online;
            this.showOnlineStatus = showOnlineStatus;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }

        @Override
        public BaInfoViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new BaInfoViewHolder(view, adapter);
        }

        /**
         * A hidden item binds nothing. A missing avatar falls back to the default mugshot.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapter, BaInfoViewHolder holder, int position, List payloads) {
            if (!isVisible()) {
                return;
            }

            if (!TextUtils.isEmpty(avatarUrl)) {
                holder.avatarView.setImageURI(Uri.parse(avatarUrl));
            } else {
                holder.avatarView.setImageResource(R.drawable.bc_avatar_mugshot);
            }
            holder.avatarView.setOnClickListener(view -> openProfile(view));
            holder.nameText.setText(!TextUtils.isEmpty(displayName) ? displayName : "");

            holder.onlineStatusText.setVisibility(showOnlineStatus ? View.VISIBLE : View.GONE);
            // The status branch tints the dot and text green-style or grey-style by online state
            // and activates the call button only when online. Without status, the text names the
            // counterpart and the call controls are hidden. The message button is wired in both
            // cases.
            if (showOnlineStatus) {
                holder.infoText.setText(R.string.history_have_a_look);
                holder.onlineStatusText.setText(online ?
                    R.string.bc_online : R.string.bc_offline);
                holder.onlineStatusText.setTextColor(PfCommon.getContext().getResources().getColor(
                        online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background));
                Drawable online_dot = ResourcesCompat.getDrawable(PfCommon.getContext().getResources(),
                        R.drawable.dot_online_status, null);
                if(online_dot != null) {
                    online_dot.setColorFilter(PfCommon.getContext().getResources().getColor(
                            online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background),
                        PorterDuff.Mode.SRC_ATOP);
                }
                holder.onlineStatusText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    online_dot, null, null, null);
                holder.callButton.setOnClickListener(v -> onCallClicked(v));
                holder.callButtonGroup.setVisibility(View.VISIBLE);
                holder.callButtonGroup.setActivated(online);
            } else {
                holder.infoText.setText(String.format(
                    PfCommon.getContext().getString(R.string.history_have_a_look_for_ba),
                    displayName));
                holder.callButtonGroup.setVisibility(View.GONE);
            }

            holder.messageButton.setOnClickListener(view -> onMessageClicked(view));
        }

        /**
         * Blocked for a pending guest. A known id opens the profile and logs BA_PROFILE, and -1
         * shows the user-does-not-exist dialog.
         */
        private void openProfile(View view) {
            if (isGuestCallPending()) {
                return;
            }

            if (userId != -1) {
                Intents.openUserProfile(getActivity(), userId, MeTabItem.MeListMode.Unknown);
                trackHistoryEvent(YMKOneToOneHistory.Operation.BA_PROFILE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        /**
         * This listener is attached only on items with showOnlineStatus, which is set only in BA
         * mode, so baInfo is available here. An online, known BA starts building the call, and
         * anything else shows the offline dialog. The CALL event is logged in every non-guest case
         * before the call request resolves.
         */
        private void onCallClicked(View view) {
            if (isGuestCallPending()) {
                return;
            }

            if (online && userId != -1) {
                FutureUtils.attach(BrandCallLauncher.buildBrandCall(baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name),
                        new DefaultFutureCallback<HttpRequest>() {
                    @Override
                    public void onSuccess(HttpRequest httpRequest) {
                        handleCallUrl(httpRequest);
                    }

                    // Builds the intent that returns here after the call, with CLEAR_TOP, the same
                    // URL-encoded JSON arguments that onActivityCreated decodes, and the original
                    // back-target class. The fee per minute comes from the built call request.
                    public void handleCallUrl(HttpRequest httpRequest) {
                        if (HangupFilters.forActivity(getActivity()).pass()) {
                            Intent callIntent = new Intent(PfCommon.getContext(), CallingHistoryActivity.class);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                if (customerInfo != null) {
                                    ActivityHelper.putExtra(callIntent, "CustomerInfo",
                            URLEncoder.encode(new Gson().toJson(customerInfo), "UTF-8"));
                                }
                                if (baInfo != null) {
                                    ActivityHelper.putExtra(callIntent, "BAInfo",
                                        URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log.d(TAG, "", e);
                            }
                            if (HangupFilters.isActivityAlive(getActivity()) && ActivityHelper.hasBackTarget(getActivity())) {
                                Intent backActivityIntent = getActivity().getIntent();
                                callIntent.putExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_CLASS),
                                        (Serializable) backActivityIntent.getSerializableExtra(PfCommon.getContext().getResources().getString(R.string.BACK_TARGET_CLASS)));
                            }
                            String FeePerMin = httpRequest.getFormField("FeePerMin");
                            // With a known brand account the call starts straight away. With a
                            // brand id of -1, the first BA returned by listBAs for the signed-in
                            // user is called instead, together with that BA's brand. If nobody is
                            // signed in, no call starts.
                            if (baInfo.getBrandAccount().getUserId() != -1) {
                                String brandId = String.valueOf(baInfo.getBrandAccount().getUserId());
                                ActivityHelper.startCall(getActivity(), String.valueOf(baInfo.getBaAccount().getUserId()),
                                        baInfo.getBaAccount().getName(), brandId, baInfo.getBaAccount().getAvatar(), String.valueOf(online),
                                        FeePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, callIntent);
                            } else if (AccountManager.getUserId() != null) {
                                disposables.add(DoNetworkUser.listBAs(AccountManager.getUserId().longValue(), 1,
                                        null, false).toSingle()
                                        .map(result -> extractBa(result)).subscribe((Consumer<DoNetworkUser.BAInfo>) calledBa -> {
                                            ActivityHelper.startCall(getActivity(), String.valueOf(calledBa.getBaAccount().getUserId()),
                                                    calledBa.getBaAccount().getName(), String.valueOf(calledBa.getBrandAccount().getUserId()),
                                                    calledBa.getBaAccount().getAvatar(), String.valueOf(online),
                                                    FeePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name,
                                                    callIntent);
                                }, (Consumer<Throwable>) error -> logCallError(error)));
                            }
                        }
                    }

                    // A null or empty listBAs result throws, so the error consumer logs it and no
                    // call starts.
                    private DoNetworkUser.BAInfo extractBa(DoNetworkUser.Result result) throws Exception {
                        if (result == null || CollectionUtils.isEmpty((Collection) result.getResult())) {
                            throw new IllegalArgumentException("The listCalledBA result is null or empty");
                        }
                        return (DoNetworkUser.BAInfo) ((List) result.getResult()).get(0);
                    }

                    private void logCallError(Throwable e) throws Exception {
                        Log.e(TAG, "Something wrong when listCalledBA at meeting finish", e);
                    }

                    // If the call request cannot be built, the offline dialog is shown, the same
                    // as when the BA is not online.
                    @Override
                    public void onFailure(Throwable t) {
                        super.onFailure(t);
                        showBaOfflineDialog(baInfo.getBaAccount().getName());
                    }
                });
            } else {
                showBaOfflineDialog(baInfo.getBaAccount().getName());
            }
            trackHistoryEvent(YMKOneToOneHistory.Operation.CALL, null);
        }

        /**
         * Blocked for a pending guest. A known id opens the chat screen with that user id and logs
         * MESSAGE, and -1 shows the not-found dialog.
         */
        private void onMessageClicked(View view) {
            if (isGuestCallPending()) {
                return;
            }

            if (userId != -1) {
                Intent intent = new Intent (getActivity(), ChatDialogActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);

                trackHistoryEvent(YMKOneToOneHistory.Operation.MESSAGE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }
    }

    /**
     * Skipped if the activity is gone or another dialog is open. With needReturn set, dismissing
     * navigates back. Every call in this class passes false, so dismissing only clears the flag.
     */
    private void showErrorDialog(int messageResId, boolean needReturn) {
        if (!HangupFilters.isActivityAlive(getActivity())) {
            return;
        }

        if(!dialogShowing) {
            dialogShowing = true;
            AlertDialog dialog = new AlertDialog.StyledBuilder(getActivity()).useNoTitleStyle()
                .setPositiveButton(R.string.dialog_Ok,
                    (di, which) -> dismissErrorDialog(di, which))
                .setTitleRes(messageResId).create();
            dialog.setOnDismissListener(di -> onErrorDialogDismissed(needReturn, di));
            dialog.show();
        }
    }

    private static void dismissErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onErrorDialogDismissed(boolean needReturn, DialogInterface di) {
        dialogShowing = false;
        if (needReturn) {
            navigateBack();
        }
    }

    /**
     * The nickname is coloured by starting the span at the first % in the raw format string and
     * running it for the nickname's length. For example, a format beginning with the placeholder
     * and a five-letter nickname colours characters 0 to 5.
     */
    private void showBaOfflineDialog(String nickname) {
        if (!HangupFilters.isActivityAlive(getActivity())) {
            return;
        }

        if(!dialogShowing) {
            dialogShowing = true;
            Spannable spannable = new SpannableString(String.format(
                PfCommon.getContext().getResources().getString(R.string.ba_is_not_online), nickname));
            int start = PfCommon.getContext().getResources().getString(R.string.ba_is_not_online).indexOf("%");
            int end = nickname.length() + start;
            int fg_color = PfCommon.getContext().getResources().getColor(R.color.call_panel_text_color_pink);
            spannable.setSpan(new ForegroundColorSpan(fg_color),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog dialog = new AlertDialog.StyledBuilder(getActivity()).useNoTitleStyle()
                .setTitle(spannable)
                .setPositiveButton(R.string.dialog_Ok,
                    (di, which) -> dismissOfflineDialog(di, which))
                .create();
            dialog.setOnDismissListener(di -> CallingHistoryFragment.this.onOfflineDialogDismissed(di));
            dialog.show();
        }
    }

    private static void dismissOfflineDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dismissing refreshes the counterpart info so the header shows the BA's current online
     * status, then clears the dialog flag.
     */
    private void onOfflineDialogDismissed(DialogInterface dialog) {
        refreshTargetInfo(false);
        dialogShowing = false;
    }

    /**
     * Only logs the CART event. The cart screen itself is not opened here.
     */
    public void openCart() {
        trackHistoryEvent(YMKOneToOneHistory.Operation.CART, null);
    }

    /**
     * In BA mode the event is filled from baInfo at once. Otherwise, with a signed-in user, the
     * user's own BA status is queried first, and the event is sent only if that result is
     * non-null, marked as sent by the BA side. Any thrown error is logged, and no event is sent.
     */
    private void trackHistoryEvent(YMKOneToOneHistory.Operation eventIdentifier, String productId) {
        try {
            if (baInfo != null) {
                new YMKOneToOneHistory.HistoryBuilder().runSafely(
                    builder -> fillEventFields(productId, builder)).send(eventIdentifier);
            } else if (AccountManager.getUserInfo() != null) {
                FutureUtils.attach(VideoConsultationUtility.queryBaStatus(AccountManager.getUserInfo().id, true),
                    new DefaultFutureCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    public void onSuccess(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        handleBaStatus(result);
                    }

                    public void handleBaStatus(DoNetworkBA.Result<DoNetworkBA.IsBAResult> baStatusResult) {
                        if (baStatusResult.getResult() != null) {
                            new YMKOneToOneHistory.HistoryBuilder().runSafely(
                                builder -> fillBaEventFields(baStatusResult, productId, builder)).send(eventIdentifier);
                        }
                    }

                    // The BA side reports itself as the BA, its brand from the status result, and
                    // the customer as caller, with applier set to true. The product id is added
                    // only for product actions.
                    private void fillBaEventFields(DoNetworkBA.Result<DoNetworkBA.IsBAResult> session, String productId,
                                                   YMKOneToOneHistory.HistoryBuilder builder) throws Exception {
                        builder.baId = String.valueOf(AccountManager.getUserInfo().id);
                        builder.brandId = String.valueOf(session.getResult().getBrandId());
                        builder.callerBcId = String.valueOf(customerInfo.getId());
                        builder.page = backActivity;
                        builder.applier = true;
                        if (!TextUtils.isEmpty(productId)) {
                            builder.productId = productId;
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            Log.d(TAG, "", throwable);
        }
    }

    /**
     * The user side reports the viewed BA and brand, and the signed-in user as caller when there
     * is one, with applier set to false.
     */
    private void fillEventFields(String productId, YMKOneToOneHistory.HistoryBuilder builder) throws Exception {
        builder.baId = String.valueOf(baInfo.getBaAccount().getUserId());
        builder.brandId = String.valueOf(baInfo.getBrandAccount().getUserId());
        if (AccountManager.getUserInfo() != null) {
            builder.callerBcId = String.valueOf(AccountManager.getUserInfo().id);
        }
        builder.page = backActivity;
        builder.applier = false;
        if (!TextUtils.isEmpty(productId)) {
            builder.productId = productId;
        }
    }

}
