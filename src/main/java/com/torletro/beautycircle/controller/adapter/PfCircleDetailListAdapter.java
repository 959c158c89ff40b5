/*
 * Shows a grid of circles for one profile, for the circles it follows, or for search results,
 * picking the source by listType (1, 2 or 3) in loadRemotePage, which waits on a network task for
 * each page. Besides real circles, the list carries placeholder entries told apart by id: -1 is
 * the add-circle tile, -2 the liked-posts circle and -3 the brand training circle. Both binding
 * and click handling branch on these ids. On the first page of a user's own list, likeCircle is
 * put in front, the training circle is fetched and inserted afterwards, and onLoadingChanged adds
 * or removes the add tile. bindCircleView repeats the item binding for views outside the adapter.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CircleButtonHelper;
import com.renvivel.model.Model;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CancellationException;

public class PfCircleDetailListAdapter extends PfPagingArrayAdapter<CircleDetail, PfCircleDetailListAdapter.ItemViewHolder> {
    protected Activity activity;
    /**
     * Selects the data source: 1 is the user's circles, 2 the circles the user follows, 3 search
     * results; any other value loads nothing.
     */
    protected final int listType;
    /**
     * Profile whose circles are listed; it is compared with the signed-in account to decide
     * whether the add tile and the training circle appear.
     */
    protected long userId;
    /**
     * Last built liked-posts circle (id -2), kept so later first pages and count updates reuse it
     * instead of fetching it again.
     */
    private CircleDetail likeCircle = null;
    private CircleDetail userCircle = null;
    /**
     * Cleared whenever the liked-posts or training circle has been inserted or updated; nothing in
     * this class sets it to true.
     */
    public boolean loading2 = false;

    /**
     * Null until search() is called; while it is null, search pages come back null without a
     * network call.
     */
    private String searchKeyword = null;

    @Override
    protected void onItemClick(CircleDetail model) {
        openCircle(model);
    }

    @Override
    protected void bindItem(CircleDetail model, int pos, ItemViewHolder holder) {
        bindCircleHolder(model, pos, holder);
    }

    @Override
    protected void onItemShown(CircleDetail model) {
        onCircleBound(model);
    }

    /**
     * Page size is 20. The cache key includes both the viewed user and the signed-in account, so
     * pages cached for one viewer are not reused for another. Example: listType 2, userId 7 and
     * signed-in user 9 give a key ending in "_Following_7_9". Search lists start with no cache key
     * until search() sets one per keyword.
     */
    public PfCircleDetailListAdapter(Activity activity, ViewGroup recyclerView, long userId, int listType, PostListListener listener) {
        super(activity, recyclerView, R.layout.bc_view_item_circle, 20, null, listener, true);
        this.activity = activity;
        this.userId = userId;
        this.listType = listType;

        switch (this.listType) {
            case 1:
                setCacheKey(PfCircleDetailListAdapter.class.getName() + "_User_" + userId + "_" + AccountManager.getUserId());
                break;
            case 2:
                setCacheKey(PfCircleDetailListAdapter.class.getName() + "_Following_" + userId + "_" + AccountManager.getUserId());
                break;
            case 3:
                setCacheKey(null);
                break;
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, BcUtils.getPhoneType());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Header (-200) and footer (-201) rows take the whole width
            private boolean isSpanAll(int viewType) {
                return viewType == -200 || viewType == -201;
            }

            @Override
            public int getSpanSize(int position) {
                // Header and footer rows fill all BcUtils.getPhoneType() columns, while every
                // circle takes one cell.
                return this.isSpanAll(PfCircleDetailListAdapter.this.getItemViewType(position)) ? BcUtils.getPhoneType() : 1;
            }
        });
        return layoutManager;
    }

    /**
     * Clicks are ignored while a page is loading and for circles with no id. Example: id -2 opens
     * the liked posts of circleCreatorId, which refreshLikeCircle sets to the viewed userId; any
     * id other than -1, -2 and -3 opens the circle's detail page.
     */
    protected void openCircle(final CircleDetail circle) {
        if (circle == null || circle.id == null || isLoading()) {
            return;
        }

        if (circle.id == -1) {
            Intents.goEditCircle(
                    activity,
                    null,
                    false);
        } else if (circle.id == -2) {
            Intents.goLikedPosts(activity, circle.circleCreatorId); //get UserId not CircleCreatorId
        } else if (circle.id == -3) {
            Intents.goPostList(
                    activity,
                    PostListActivity.PostListType.BRAND_TRAINING,
                    false
            );
        } else {
            Intents.goCircleDetail(
                    activity,
                    circle);
        }
    }

    protected void bindCircleHolder(final CircleDetail circle, int pos, ItemViewHolder holder) {
        // The tag lets later click handling recover the bound circle from the view.
        holder.root.setTag(circle);
        // The add tile hides every circle view and returns early, so none of the fields below are
        // touched for it.
        if (Defaults.orZero(circle.id) == -1) {
            // For normal model (add button position)
            holder.circlePanel.setVisibility(View.GONE);
            holder.lockView.setVisibility(View.GONE);
            holder.imageOnePlus.setVisibility(View.GONE);
            holder.addPanel.setVisibility(View.VISIBLE);
            return;
        } else {
            // For normal model
            holder.circlePanel.setVisibility(View.VISIBLE);
            // A recycled holder may last have shown the add tile, so both panels are switched back
            // explicitly.
            holder.addPanel.setVisibility(View.GONE);
        }


        // Circle name
        if (holder.nameText != null) {
            holder.nameText.setText(circle.circleName);
        }

        // Post count
        if (holder.countText != null && circle.postCount != null) {
            holder.countText.setText(circle.postCount.toString());
        }

        // Secret circle: Lock icon
        if (holder.lockView != null && circle.isSecret != null) {
            holder.lockView.setVisibility(circle.isSecret ? View.VISIBLE : View.GONE);
        }

        // Liked, training and R_ON circles: view button only.
        if (holder.editButton != null) {
            // The button has three outcomes. Placeholders -2 and -3 and circles whose gAttr is
            // "R_ON" get a view button, editable circles get an edit button, and all others are
            // handed to CircleButtonHelper.
            if (circle.id == -2 || circle.id == -3
                    || "R_ON".equals(circle.gAttr)) {
                holder.editButton.setText(R.string.bc_circle_view_button);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.goCircleDetail(activity, circle);
                    }
                });
                // Common circles: People can edit these circles if they have had the right.
            } else if (circle.isEditable != null && circle.isEditable) {
                holder.editButton.setText(R.string.bc_edit_circle_edit_button);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.goEditCircle(
                                activity,
                                circle,
                                true);
                    }
                });
            } else {
                CircleButtonHelper.bind(holder.editButton, holder.editButton, circle);
            }
        }

        // Thumbnail
        if (circle.postThumbnails != null) {
            // First picture + Plus
            if (holder.imageOne != null && holder.imageOnePlus != null && circle.postThumbnails.size() > 0) {
                // Each slot without a thumbnail is cleared with a null URI so a recycled holder
                // does not keep the previous circle's images. Example: two thumbnails fill slots
                // one and two, clear slot three and hide the plus icon. An empty list shows the
                // plus icon and clears slot one.
                holder.imageOne.setImageURI(circle.postThumbnails.get(0));
                holder.imageOnePlus.setVisibility(View.GONE);
            } else {
                if (holder.imageOne != null) {
                    holder.imageOne.setImageURI(null);
                }
                if (holder.imageOnePlus != null) {
                    holder.imageOnePlus.setVisibility(View.VISIBLE);
                }
            }

            // Second picture
            if (holder.imageTwo != null && circle.postThumbnails.size() > 1) {
                holder.imageTwo.setImageURI(circle.postThumbnails.get(1));
            } else if (holder.imageTwo != null) {
                holder.imageTwo.setImageURI(null);
            }

            // Third picture
            if (holder.imageThree != null && circle.postThumbnails.size() > 2) {
                holder.imageThree.setImageURI(circle.postThumbnails.get(2));
            } else if (holder.imageThree != null) {
                holder.imageThree.setImageURI(null);
            }
        }

        // These listeners replace the ones set on the edit button above, so placeholder circles
        // always open their own screens whichever button text was chosen.
        if (circle.id == -2) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.goLikedPosts(activity, circle.circleCreatorId); //get UserId not CircleCreatorId
                }
            };
            holder.root.setOnClickListener(listener);
            if (holder.editButton != null) {
                holder.editButton.setOnClickListener(listener);
            }
        } else if (circle.id == -3) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.goPostList(
                            activity,
                            PostListActivity.PostListType.BRAND_TRAINING,
                            false
                    );
                }
            };
            holder.root.setOnClickListener(listener);
            if (holder.editButton != null) {
                holder.editButton.setOnClickListener(listener);
            }
        }
    }

    @Override
    protected NetworkCommon.PageResult<CircleDetail> loadRemotePage(int start, int limit, boolean forceRefresh) {
        NetworkCommon.PageResult<CircleDetail> networkResult = null;

        switch (listType) {
            case 1:
                networkResult = loadUserCircles(start, limit);
                break;
            case 2:
                networkResult = loadFollowingCircles(start, limit);
                break;
            case 3:
                networkResult = searchCircles(start, limit);
                break;
            default:
                break;
        }
        return networkResult;
    }

    /**
     * Waits for the request with get() before returning. onError passes nonzero codes to
     * handleError, which requires activity to be a BaseActivity. Cancellation, interruption and
     * task errors are printed and leave the result null.
     */
    private NetworkCommon.PageResult<CircleDetail> loadUserCircles(int start, int count) {
        NetworkCommon.PageResult<CircleDetail> networkResult = null;
        Long currentUserId = AccountManager.getUserId();
        try {
            networkResult = NetworkCircle.listCircle(
                    userId,
                    currentUserId,
                    start,
                    count
            ).then(new PromisedTask<NetworkCommon.PageResult<CircleDetail>, Void, NetworkCommon.PageResult<CircleDetail>>() {
                @Override
                protected void onError(int progress) {
                    super.onError(progress);
                    if (progress != 0) {
                        ((BaseActivity) activity).handleError(progress);
                    }
                }

                @Override
                protected NetworkCommon.PageResult<CircleDetail> run(NetworkCommon.PageResult<CircleDetail> circlePageResult) {
                    return circlePageResult;
                }
            })
                    .get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }

        // Insert Like Circle
        if (start == 0 && networkResult != null && networkResult.results != null) {
            if (likeCircle != null) {
                if (likeCircle.postCount != null && likeCircle.postCount > 0) {
                    networkResult.results.add(0, likeCircle);
                    if (networkResult.totalSize != null) {
                        networkResult.totalSize += 1;
                    }
                }
            }
        }

        //Insert Training Circle
        if (start == 0 && networkResult != null && networkResult.results != null) {
            // Starts the training-circle fetch, whose callback inserts that circle once the task
            // delivers it.
            loadPage();
        }

        return networkResult;
    }

    @Override
    protected void onLoadingChanged(boolean loading) {
        final Long currentUserId = AccountManager.getUserId();
        if (currentUserId != null && currentUserId == userId) {
            if (listType == 1) {
                // Add button (id -1) on the user's own circle list
                final boolean removeAddButton = containsId(-1L);
                // startPos discounts the footer row when footerLayoutRes is set.
                final int startPos = footerLayoutRes == null ? 0 : 1;
                if (loading && getCount() - startPos > (removeAddButton ? 1 : 0)) {
                    CircleDetail addButtoModel = new CircleDetail();
                    addButtoModel.id = -1L;
                    addItem(addButtoModel);
                } else {
                    removeItemById(-1L);
                }
            }

        }
    }

    /**
     * Keeps the liked-posts circle in step with a new like count. A positive count updates the
     * existing -2 row or builds it, and a count of zero or less removes the row. Example: count 4
     * with no -2 row calls refreshLikeCircle(4).
     */
    public void syncLikeCircle(int postCount) {
        final boolean needShow = postCount > 0;
        final boolean contain = containsId(-2L);
        if (needShow) {
            if (contain) {
                updateLikeCount(postCount);
            } else {
                refreshLikeCircle(postCount);
            }
        } else {
            if (contain) {
                removeItemById(-2L);
            }
        }
    }

    /**
     * Without a cached likeCircle there is no model to update, so the circle is rebuilt from the
     * server.
     */
    private void updateLikeCount(int postCount) {
        if (likeCircle != null) {
            loading2 = false;
            likeCircle.postCount = (long) postCount;
            notifyDataSetChanged();
        } else {
            refreshLikeCircle(postCount);
        }
    }

    /**
     * Asks for followings with the "All" filter and repackages only the circles part of the reply
     * as a page. A reply without circles gives null, and errors are handled as in loadUserCircles.
     */
    private NetworkCommon.PageResult<CircleDetail> loadFollowingCircles(int start, int count) {
        NetworkCommon.PageResult<CircleDetail> networkResult = null;
        Long currentUserId = AccountManager.getUserId();
        try {
            networkResult = NetworkUser.listFollowing(userId, currentUserId, "All", start, count)
                    .then(new PromisedTask<NetworkUser.ListFollowingResult, Void, NetworkCommon.PageResult<CircleDetail>>() {
                        @Override
                        protected NetworkCommon.PageResult<CircleDetail> run(NetworkUser.ListFollowingResult listFollowingResult) {
                            if (listFollowingResult.circles == null) {
                                return null;
                            } else {
                                NetworkCommon.PageResult<CircleDetail> circlePageResult = new NetworkCommon.PageResult<CircleDetail>();
                                circlePageResult.results = listFollowingResult.circles.results;
                                circlePageResult.totalSize = listFollowingResult.circles.totalSize;
                                return circlePageResult;
                            }
                        }

                        @Override
                        protected void onError(int progress) {
                            super.onError(progress);
                            if (progress != 0) {
                                ((BaseActivity) activity).handleError(progress);
                            }
                        }
                    }).get();
        } catch (CancellationException | InterruptedException | PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return networkResult;
    }

    /**
     * Every exception is printed and swallowed, leaving the result null.
     */
    private NetworkCommon.PageResult<CircleDetail> searchCircles(int start, int count) {
        NetworkCommon.PageResult<CircleDetail> networkResult = null;
        try {
            if (searchKeyword != null) {
                networkResult = NetworkSearch.searchCircle(
                        searchKeyword,
                        AccountManager.getUserId(),
                        start,
                        count
                ).get();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return networkResult;
    }

    /**
     * Uses a ProfileLikesAdapter for the viewed user only as a loader. When its posts arrive, the
     * callback reuses an existing -2 row or the cached likeCircle, or else builds a new one. It
     * then fills in the count and up to three thumbnails and inserts the circle at the head of
     * this list.
     */
    public void refreshLikeCircle(final int postCount) {
        Long[] cids = {userId};
        ProfileLikesAdapter adapter = new ProfileLikesAdapter(activity, null, 0, cids, null) {
            @Override
            protected void onDataChanged() {
                final ArrayList<Post> items = getItems();
                if (items == null) return;

                // Search for the liked posts circle (id -2)
                for (CircleDetail circle : PfCircleDetailListAdapter.this.getItems()) {
                    if (circle.id != null && circle.id.equals(-2L)) {
                        likeCircle = circle;
                        break;
                    }
                }

                // Not found, add new one
                if (likeCircle == null) {
                    likeCircle = new CircleDetail();
                    likeCircle.id = -2L;
                    likeCircle.circleName = activity.getString(R.string.bc_post_like);
                    likeCircle.lastModified = new Date(System.currentTimeMillis());
                    likeCircle.isSecret = false;
                }
                likeCircle.circleCreatorId = PfCircleDetailListAdapter.this.userId;
                likeCircle.postCount = (long) postCount;
                likeCircle.postThumbnails = new ArrayList<>();
                // Example: five liked posts yield the original-file URLs of the first three only.
                for (Post oneLikePost : items) {
                    // Choose thumbnail from first 3 posts
                    Uri url = oneLikePost.getOriginalFileUrl();
                    likeCircle.postThumbnails.add(url);
                    if (likeCircle.postThumbnails.size() >= 3) {
                        break;
                    }
                }

                // A count of zero or less removes the row instead of inserting it.
                if (likeCircle.postCount <= 0) {
                    PfCircleDetailListAdapter.this.removeItemById(-2L);
                } else {
                    PfCircleDetailListAdapter.this.insertItem(likeCircle, 0);
                    PfCircleDetailListAdapter.this.notifyDataSetChanged();
                    PfCircleDetailListAdapter.this.listener.onError(PfCircleDetailListAdapter.this.getCount());
                }

                PfCircleDetailListAdapter.this.loading2 = false;
                super.onDataChanged();
                // Re-evaluates the add tile now that the row count has changed.
                PfCircleDetailListAdapter.this.onLoadingChanged(true);
            }
        };
        adapter.refresh();
    }

    /**
     * Runs only when the viewed profile is the signed-in user's. The task result is cast to
     * CircleDetail, inserted at position 0, and the add tile is then re-evaluated.
     */
    private void loadPage() {
        Long currentUserId = AccountManager.getUserId();
        if (currentUserId == null || userId != currentUserId) {
            return;
        }
        PromisedTask task = BrandCircleListAdapter.getTrainingCircle();
        task.then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object circle) {
                setUserCircle((CircleDetail) circle);
            }

            protected void setUserCircle(CircleDetail circle) {
                userCircle = circle;

                PfCircleDetailListAdapter.this.insertItem(userCircle, 0);

                PfCircleDetailListAdapter.this.notifyDataSetChanged();
                PfCircleDetailListAdapter.this.listener.onError(PfCircleDetailListAdapter.this.getCount());
                loading2 = false;
                PfCircleDetailListAdapter.this.onDataChanged();
                PfCircleDetailListAdapter.this.onLoadingChanged(true);
            }
        });
    }

    /**
     * Does not reload by itself; the next page load reads the new keyword, and each keyword gets
     * its own cache key.
     */
    public void search(String searchKeyword) {
        this.searchKeyword = searchKeyword;
        setCacheKey(PfCircleDetailListAdapter.class.getName() + "_Search_" + this.searchKeyword);
    }

    /**
     * Static version of the item binding for a view outside this adapter. Views are looked up by
     * id on each call, and root gets its own click listener: the -1 tile opens the add-circle
     * editor, and other circles open the detail page of the CircleDetail in the view's tag.
     */
    public static void bindCircleView(final Activity activity, final CircleDetail circle, View root) {
        root.setTag(circle);

        final View circlePanel = root.findViewById(R.id.circle_panel);
        final View addPanel = root.findViewById(R.id.circle_add_panel);
        final View lockView = root.findViewById(R.id.circle_lock);
        final View imageOnePlus = root.findViewById(R.id.circle_image_one_plus);

        if (Defaults.orZero(circle.id) == -1) {
            // For normal model (add button position)
            circlePanel.setVisibility(View.GONE);
            lockView.setVisibility(View.GONE);
            imageOnePlus.setVisibility(View.GONE);
            addPanel.setVisibility(View.VISIBLE);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.goEditCircle(
                            activity,
                            null,
                            false);
                }
            });
            return;
        } else {
            // For normal model
            circlePanel.setVisibility(View.VISIBLE);
            addPanel.setVisibility(View.GONE);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, so the listener follows later setTag calls on
                    // the same view.
                    if (v.getTag() == null || !(v.getTag() instanceof CircleDetail)) {
                        return;
                    }
                    Intents.goCircleDetail(activity, (CircleDetail) v.getTag());
                }
            });
        }


        // Circle name
        TextView nameView = (TextView) root.findViewById(R.id.circle_name);
        if (nameView != null) {
            nameView.setText(circle.circleName);
        }

        // Post count
        TextView countView = (TextView) root.findViewById(R.id.circle_count);
        if (countView != null && circle.postCount != null) {
            countView.setText(circle.postCount.toString());
        }

        // Secret circle: Lock icon
        if (lockView != null && circle.isSecret != null) {
            lockView.setVisibility(circle.isSecret ? View.VISIBLE : View.GONE);
        }

        // Liked, training and R_ON circles: view button only.
        TextView editView = (TextView) root.findViewById(R.id.circle_edit);
        if (editView != null) {
            if (circle.id == -2 || circle.id == -3
                    || "R_ON".equals(circle.gAttr)) {
                editView.setText(R.string.bc_circle_view_button);
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.goCircleDetail(activity, circle);
                    }
                });
                // Common circles: People can edit these circles if they have had the right.
            } else if (circle.isEditable != null && circle.isEditable) {
                editView.setText(R.string.bc_edit_circle_edit_button);
                editView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intents.goEditCircle(
                                activity,
                                circle,
                                true);
                    }
                });
            } else {
                CircleButtonHelper.bind(editView, editView, circle);
            }
        }

        // Thumbnail
        if (circle.postThumbnails != null) {
            // First picture + Plus
            ImageView imageOneView = (ImageView) root.findViewById(R.id.circle_image_one);
            if (imageOneView != null && imageOnePlus != null && circle.postThumbnails.size() > 0) {
                imageOneView.setImageURI(circle.postThumbnails.get(0));
                imageOnePlus.setVisibility(View.GONE);
            } else {
                if (imageOneView != null) {
                    imageOneView.setImageURI(null);
                }
                if (imageOnePlus != null) {
                    imageOnePlus.setVisibility(View.VISIBLE);
                }
            }

            // Second picture
            ImageView imageTwoView = (ImageView) root.findViewById(R.id.circle_image_two);
            if (imageTwoView != null && circle.postThumbnails.size() > 1) {
                imageTwoView.setImageURI(circle.postThumbnails.get(1));
            } else if (imageTwoView != null) {
                imageTwoView.setImageURI(null);
            }

            // Third picture
            ImageView imageThreeView = (ImageView) root.findViewById(R.id.circle_image_three);
            if (imageThreeView != null && circle.postThumbnails.size() > 2) {
                imageThreeView.setImageURI(circle.postThumbnails.get(2));
            } else if (imageThreeView != null) {
                imageThreeView.setImageURI(null);
            }
        }

        if (circle.id == -2) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.goLikedPosts(activity, circle.circleCreatorId); //get UserId not CircleCreatorId
                }
            };
            root.setOnClickListener(listener);
            if (editView != null) {
                editView.setOnClickListener(listener);
            }
        } else if (circle.id == -3) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.goPostList(
                            activity,
                            PostListActivity.PostListType.BRAND_TRAINING,
                            false
                    );
                }
            };
            root.setOnClickListener(listener);
            if (editView != null) {
                editView.setOnClickListener(listener);
            }
        }
    }

    /**
     * Empty hook run from onItemShown; subclasses override it to react when a circle is shown.
     */
    protected void onCircleBound(CircleDetail circle) {
    }

    /**
     * Looks up each item view once per holder. Any field may be null when the layout lacks that
     * id, which is why binding checks each one.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        View root;
        View circlePanel, addPanel;
        TextView nameText;
        TextView countText;
        View lockView;
        TextView editButton;
        ImageView imageOne;
        View imageOnePlus;
        ImageView imageTwo;
        ImageView imageThree;

        public ItemViewHolder(View view) {
            super(view);
            root = view;
            circlePanel = view.findViewById(R.id.circle_panel);
            addPanel = view.findViewById(R.id.circle_add_panel);
            nameText = (TextView) view.findViewById(R.id.circle_name);
            countText = (TextView) view.findViewById(R.id.circle_count);
            lockView = view.findViewById(R.id.circle_lock);
            editButton = (TextView) view.findViewById(R.id.circle_edit);
            imageOne = (ImageView) view.findViewById(R.id.circle_image_one);
            imageOnePlus = view.findViewById(R.id.circle_image_one_plus);
            imageTwo = (ImageView) view.findViewById(R.id.circle_image_two);
            imageThree = (ImageView) view.findViewById(R.id.circle_image_three);
        }
    }
}
