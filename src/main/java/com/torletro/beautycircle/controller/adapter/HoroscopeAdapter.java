/*
 * Shows horoscope posts for one selected index in a single-column list, one row per month counting
 * back from the current month. A page asks NetworkPost.listHoroscope for "Monthly" results and
 * takes, from each list in the result, the post at selectedMonth. bindItem hides the circle panel
 * and the title on each row and labels the row with its month. clearCache removes the stored
 * horoscope response from the cache database.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import com.pf.common.utility.PromisedTask;

@SuppressLint("ViewConstructor")
public class HoroscopeAdapter extends PfBasePostListAdapter {
    private int selectedMonth;
    private final int monthCount = 3;

    public HoroscopeAdapter(Activity activity, ViewGroup owner, int itemLayout, PostListListener listener, String pageName) throws NullPointerException {
        super(activity, owner, itemLayout,
                HoroscopeAdapter.class.getName(),
                listener, true);

        // The page size is fixed at three, so each request asks for three results.
        pageSize = monthCount;
    }

    public void setSelectedMonth(int month) {
        selectedMonth = month;
    }

    @Override
    protected void onItemClick(Post item) {
        // A post without an id ignores the click, and the base click handling is not called.
        if (item.postId != null) {
            Intents.openPost(activity, item.postId, true, 0, null, null, "Horoscope_Fortune");
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // A plain vertical list, unlike the staggered grids of the other feeds.
        return new LinearLayoutManager(context);
    }

    @Override
    protected void bindItem(Post post, int position, PostListViewHolder holder) {
        super.bindItem(post, position, holder);

        // Hide top circle panel
        holder.root.findViewById(R.id.post_top_panel).setVisibility(View.GONE);

        // Hide post title
        holder.root.findViewById(R.id.post_title).setVisibility(View.GONE);

        // Enable horoscope header if need
        View headerView = holder.root.findViewById(R.id.post_horoscope_header);
        // The header is always shown, but its title only on the first row.
        headerView.setVisibility(View.VISIBLE);
        holder.root.findViewById(R.id.post_horoscope_header_title)
                .setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Set the relative month
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        // Row n shows the month n months before now. In February, row 1 is January of the same
        // year and gets "MMM" ("JAN"), while row 2 falls in the previous year and gets "MMM yy", a
        // month followed by that year's last two digits.
        cal.add(Calendar.MONTH, -position);
        String date;
        if (cal.get(Calendar.YEAR) == currentYear) {
            // Locale.US keeps the English month abbreviations and their upper-casing the same on
            // any device locale.
            date = new SimpleDateFormat("MMM", Locale.US).format(cal.getTime()).toUpperCase(Locale.US);
        } else {
            date = new SimpleDateFormat("MMM yy", Locale.US).format(cal.getTime()).toUpperCase(Locale.US);
        }
        holder.root.<TextView>findViewById(R.id.post_horoscope_header_index).setText(date);
    }


    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int sourceId, int pageSize, boolean forceReload) {
        Long userId = AccountManager.getUserId();
        int month = selectedMonth;
        // selectedMonth is checked against the number of sign names; an index out of that range
        // returns null without a request. Past this check the page is never null, though it may
        // hold no posts.
        if (month < 0 || month >= HoroscopeUtils.signNames.length) {
            return null;
        }

        NetworkCommon.PageResult<Post> page = new NetworkCommon.PageResult<>();
        page.results = new ArrayList<>();

        NetworkPost.HoroscopeResult savedPageResult = fetchMonthlyPosts(sourceId, pageSize, "Monthly", userId);
        if (savedPageResult != null && !CollectionUtils.isEmpty(savedPageResult.results)) {
            for (ArrayList<Post> monthlyPost : savedPageResult.results) {
                // Lists that are null or too short for the index are skipped, so the page can have
                // fewer posts than the three requested.
                if (monthlyPost != null && month < monthlyPost.size()) {
                    Post post = monthlyPost.get(month);
                    page.results.add(post);
                }
            }
        }
        return page;
    }

    /**
     * Passes the source position, page size, type, the current time in milliseconds, the user id
     * and false, runs the result through createTask, and returns null after printing the trace if
     * the call fails.
     */
    private NetworkPost.HoroscopeResult fetchMonthlyPosts(int sourceId, int pageSize, String type, Long userId) {
        NetworkPost.HoroscopeResult result;
        try {
            result = NetworkPost.listHoroscope(
                    sourceId,
                    pageSize,
                    type,
                    System.currentTimeMillis(),
                    userId,
                    false)
                    .then(createTask(activity))
                    .get();
        } catch (CancellationException|InterruptedException|PromisedTask.TaskError e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    public void clearCache() {
        // Clear horoscope saved cache
        if (NetworkService.initResponse != null
                && NetworkService.initResponse.post != null
                && NetworkService.initResponse.post.listHoroscope != null) {
            CacheDatabase.getCacheDao().deleteById(NetworkService.initResponse.post.listHoroscope);
        }
    }
}
