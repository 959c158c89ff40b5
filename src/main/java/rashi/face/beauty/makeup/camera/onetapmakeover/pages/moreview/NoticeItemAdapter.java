/*
 * Feeds an expandable list with notices fetched from the network. The constructor shows a loading
 * indicator and chains a default-version fetch into a first page request. getGroupView asks for a
 * further page when the last row is bound. Both paths end in the same two callbacks. The success
 * callback merges the page into groupIds and groupsById on the main thread and refreshes the list.
 * The error callback empties the displayed rows and shows an error that offers the retry listener.
 * Tapping a child's action button logs the tap and opens the notice's action URL.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.moreview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.Log;
import com.pf.common.utility.HangupFilters;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.NoticeItemClick;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.NoticeItemUrlClick;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.notice.Notice;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkManager2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ApiResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.NoticeListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.ActionUrlHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationLogger;

/**
 * Expandable list of notices in which each group has exactly one child that shows the same notice
 * in detail. Pages are appended lazily when the last group row is bound, until a page brings no
 * notice that is not already listed.
 */
public class NoticeItemAdapter extends BaseExpandableListAdapter {

    /**
     * Display order of notices. Ids are appended as received, and an id that arrives again is
     * listed once, resolving to the last notice stored under it.
     */
    private final List<Long> groupIds = new ArrayList<>();
    private final NetworkManager2 networkManager = NetworkManager2.getInstance();
    private final Map<Long, Notice> groupsById = new HashMap<>();
    /**
     * Starts true so that the first bind of the last row can trigger a load.
     */
    private boolean hasMore = true;
    /**
     * Group count at which the last load-more request was fired, starting at 0. A new request goes
     * out only when the count differs, so rebinding the same last row while a page is in flight
     * sends nothing. For example, with 3 rows, binding row 2 sets this to 3; a second bind of row
     * 2 then skips the request.
     */
    private int requestedGroupCount;
    private final BaseFragmentActivity activity;
    private final View.OnClickListener retryListener;
    /**
     * Holds the total count reported by the most recent page.
     */
    private long nextCursor;

    /**
     * Shared by the initial load and every load-more request, so both paths merge pages the same
     * way; observeOn places it on the main thread.
     */
    private final Consumer<NoticeListResponse> pageLoadedCallback = new Consumer<NoticeListResponse>() {
        @Override
        public void accept(NoticeListResponse response) throws Exception {
            onPageLoaded(response);
        }

        // Appends the page. A page with no new notice sets hasMore to false, which stops all
        // further load-more requests.
        public void onPageLoaded(NoticeListResponse response) {
            Collection<Notice> notices = response.getNotices();
            int added = 0;
            for (Notice notice: notices) {
                long groupId = notice.getId();
                if (!groupIds.contains(groupId)) {
                    groupIds.add(groupId);
                    added++;
                }
                // Runs even for an id already listed, so a repeated notice replaces the stored one
                // without moving its row.
                groupsById.put(notice.getId(), notice);
            }
            // For example, with 3 notices listed, a response of 4 notices holding one new id gives
            // added = 1 and loading continues; a response of only the known 3 gives 0.
            hasMore = added > 0;
            if (nextCursor != response.getTotalCount()) {
                nextCursor = response.getTotalCount();
            }
            // Redrawing binds the new last row, which is what fires the next load-more request.
            notifyDataSetChanged();
        }
    };

    private final Consumer<Throwable> pageErrorCallback = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable t) throws Exception {
            onPageError(t);
        }

        public void onPageError(Throwable t) throws Exception {
            // The message is built from the cause of the throwable, not from the throwable itself.
            showError(YMKNetworkAPI.getErrorMessage(t.getCause()));
        }
    };

    public NoticeItemAdapter(BaseFragmentActivity activity, View.OnClickListener retryListener) {
        this.activity = activity;
        this.retryListener = retryListener;
        // Loading starts in the constructor, so the activity must already accept disposables.
        loadGroups();
    }

    private void loadGroups() {
        showLoading();
        // The subscription is handed to the activity to hold; doFinally hides the loading
        // indicator after either success or error.
        activity.addDisposable(new MakeupApi.FetchDefaultVersion()
                .setActivity(activity)
                .toObservable()
                .flatMap(new Function<ApiResponse, SingleSource<NoticeListResponse>>() {
                    @Override
                    public SingleSource<NoticeListResponse> apply(ApiResponse apiResponse) throws Exception {
                        return requestNextPage(apiResponse);
                    }

                    public SingleSource<NoticeListResponse> requestNextPage(ApiResponse apiResponse) throws Exception {
                        return buildPageRequest();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxHangUpSingle.<NoticeListResponse>create(HangupFilters.forActivity(activity)))
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        hideLoading();
                    }
                })
                .subscribe(pageLoadedCallback, pageErrorCallback));
    }

    /**
     * Requests from the epoch with a limit one above the current row count. The first load
     * therefore asks for 1 notice; once 3 are listed, the next request asks for 4, and the notices
     * already listed are absorbed by the id check.
     */
    private Single<NoticeListResponse> buildPageRequest() {
        Date startTime = new Date(0);
        int limit = groupIds.size() + 1;
        return new MakeupApi.FetchPagedByDate(startTime, limit).setActivity(activity).toObservable();
    }

    @Override
    public int getGroupCount() {
        return groupIds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null when no notice is stored under the id.
        long groupId = getGroupId(groupPosition);
        if (groupsById.containsKey(groupId))
            return groupsById.get(groupId);
        return null;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        long groupId = getGroupId(groupPosition);
        Notice item = groupsById.get(groupId);
        // The click event is sent only for a group whose notice is stored.
        if (item != null) {
            long id = item.getId();
            new NoticeItemClick(id).send();
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The single child carries the group's own notice.
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The notice id doubles as the group id; a position outside groupIds throws.
        return groupIds.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child shares id 0, which fits one child per group with stable ids off.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Notice notice = (Notice) getGroup(groupPosition);
        Long groupId = getGroupId(groupPosition);

        NoticeGridItem item;
        if (convertView != null)
            item = (NoticeGridItem) convertView;
        else
            item = new NoticeGridItem(activity);

        item.setTag(groupPosition);

        long noticeNewBadgeTime = networkManager.getNewBadgeState().getBadgeTime(NewBadgeState.BadgeViewType.NoticeView);
        // The new icon shows when the notice id exceeds the badge time stored for the notice view.
        boolean showNewIcon = (groupId > noticeNewBadgeTime);

        item.setNewIconVisibility(showNewIcon ? View.VISIBLE : View.INVISIBLE);

        if (notice != null) {
            item.setFeature(notice.getFeature());
            item.setDate(notice.getDate().toString());
        }

        // Only a bind of the last row, while hasMore is set, can start a request.
        if (hasMore && groupPosition >= getGroupCount() - 1) {
            // request to load more
            if (requestedGroupCount != getGroupCount()) {
                requestedGroupCount = getGroupCount();
                // This path does not call showLoading, though its doFinally still calls
                // hideLoading.
                activity.addDisposable(buildPageRequest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(RxHangUpSingle.<NoticeListResponse>create(HangupFilters.forActivity(activity)))
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                hideLoading();
                            }
                        })
                        .subscribe(pageLoadedCallback, pageErrorCallback));
            }
        }
        // The arrow reflects whether the group is expanded.
        if (isExpanded) {
            item.showArrowUp();
        } else {
            item.showArrowDown();
        }

        return item;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Notice notice = (Notice) getChild(groupPosition, childPosition);

        NoticeGridItemChild item;
        if (convertView != null) {
            item = (NoticeGridItemChild) convertView;
        } else {
            item = new NoticeGridItemChild(activity);
            // The listener is attached only to newly created views; recycled views keep it, and it
            // finds its notice through the tag refreshed below.
            item.setActionOnclickListener(actionClickListener);
        }
        // The action listener reads this tag to find the group, so it must be reset on every bind
        // of a reused view.
        item.setTag(groupPosition);
        item.setFeatureDescription(notice.getFeatureDescription());
        item.setActionName(notice.getActionName());
        item.setActionVisible(true);

        return item;
    }

    private void showLoading() {
        LoadingDialogs.show(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
    }

    private void hideLoading() {
        if (!LoadingDialogs.isShowing(Globals.ActivityType.Notice)) {
            LoadingDialogs.hide(Globals.ActivityType.Notice);
        }
    }

    private void showError(String message) {
        // Empties the displayed ids so no rows remain behind the error view.
        clearGroups();
        LoadingDialogs.showError(Globals.ActivityType.Notice, retryListener, message);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Clicks on a child are handled by its action button, not by row selection.
        return false;
    }

    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Integer groupPosition = (Integer) v.getTag();
            Notice notice = (Notice) getGroup(groupPosition);
            String actionUrl = notice.getActionUrl();

            // The click event is sent before the launch attempt, so it is recorded even when the
            // launch fails.
            new NoticeItemUrlClick(notice.getId()).send();
            try {
                // The launch uses the activity registered in Globals for the notice type, while
                // the failure dialog uses this adapter's activity.
                ActionUrlHelper.startActivityByActionUrl(actionUrl, Globals.getInstance().getActivity(Globals.ActivityType.Notice), new Intent());
            } catch (Throwable e) {
                Log.e("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ConsultationLogger.logInfoWithError("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Empties only the display order; stored notices stay in groupsById and are replaced if their
     * ids arrive again.
     */
    public void clearGroups() {
        groupIds.clear();
        notifyDataSetChanged();
    }
}
