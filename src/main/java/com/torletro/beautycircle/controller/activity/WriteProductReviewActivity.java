/*
 * Lets a user rate a product SKU and, if they choose, write a full photo-based review that is
 * created or edited as a post. onCreate first loads the SKU, either from an intent JSON extra or
 * from the network. Only then does initFromIntent choose one of three starts: bind a post passed
 * in, load a post by id, or open an empty full review. Each photo block is a ReviewItemFragment
 * kept in items, and its completion is tracked in completedItems and incompleteItems.
 * onRightBtnClick asks unfinished blocks to complete, and every completion event calls
 * tryFinishPosting, which sends createPost or updatePost once all blocks, or the generated SKU
 * cover, are done. The submitting flag gates that send sequence.
 */
package com.torletro.beautycircle.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.SkuItemAdapter;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.controller.clflurry.HashtagEvent;
import com.torletro.beautycircle.controller.clflurry.ProductSubmitReviewsEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.controller.fragment.ReviewItemFragment;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.YMKCNetworkPost;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.SocialActions;
import com.renvivel.model.Model;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toasts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import w.AdapterView;
import w.HorizontalGridView;
import w.PfImageView;
import ui.dialogs.AlertDialog;

/**
 * Relies on inherited helpers such as getTopBar, showBusyIndicator, showProgressDialog and
 * handleBackPressed for the top bar, the busy and progress dialogs, and closing.
 */
public class WriteProductReviewActivity extends BaseActivity {

    /**
     * Index of the chosen color in skuInfo.metadata.skuItems, or -1 when none is chosen. It starts
     * from the itemIndex extra and is kept in step by the grid's click listener and by
     * selectSkuItemByGuid.
     */
    private int selectedIndex;
    /**
     * The item at selectedIndex; it feeds the SKU tag and the keywords of the built post.
     */
    private Sku.SkuItem selectedSkuItem;
    /**
     * Set by addSkuCover when a submit finds no photos. From then on tryFinishPosting waits on
     * coverUploaded instead of on block completion, and buildCompletePost builds the main post
     * itself.
     */
    private boolean hasSkuCover;
    /**
     * Set when the rendered cover upload returns a file id; the cover branch of tryFinishPosting
     * reads only this flag.
     */
    private boolean coverUploaded;
    /**
     * The user's circle whose defaultType is MY_REVIEWS, cached by loadCircleByType; its id goes
     * into the circleIds of each built post.
     */
    private CircleBasic myReviewCircle;
    private View deletePostButton;
    private View fullReviewButton;
    private View ratingOnlyPanel;
    private View fullReviewPanel;
    private HorizontalGridView colorGrid;
    private SkuItemAdapter skuItemAdapter;
    private RatingBar ratingBar;
    /**
     * Captured in onCreate and replaced when enableFullReview succeeds. uploadCoverPhoto uses this
     * field, while createPost, updatePost and loadPostForEdit each read the token again
     * themselves.
     */
    private String accountToken;

    /**
     * True from the start of a full submit until it ends. onRightBtnClick ignores taps while it is
     * true, and createPost and updatePost return at once while it is false.
     */
    private boolean submitting = false;
    /**
     * File id and metadata of the uploaded cover, appended to the main post's attachment files by
     * buildCompletePost.
     */
    private PostBase.PostAttachmentFile coverAttachment = null;
    private PostBase.PostAttachmentFile extraAttachment = null;
    private EditText titleEdit = null;
    private EditText contentEdit = null;
    private ScrollView scroller = null;

    /**
     * Comes from the IsForceToFeed extra; on success finishReview opens the home trending tab
     * before closing.
     */
    private boolean forceToFeed = false;
    private Sku.SkuInfo skuInfo = null;
    private boolean hasRating = false;
    /**
     * False means rating-only: submitting just sends the star rating and closes.
     */
    private boolean fullReview = false;
    /**
     * Id of the post being edited, taken from the bound main post and null for a new review; used
     * by deletePost and copied into each built main post.
     */
    private Long postId = null;
    /**
     * True when the intent carries either a CompletePost JSON or a PostId other than -1; it
     * selects updatePost over createPost and changes the titles and close behavior.
     */
    private boolean editMode = false;
    /**
     * The post as first loaded, kept as it was so buildPostUpdate can tell which sub posts were
     * removed.
     */
    private CompletePost originalPost = null;
    /**
     * True only while bindPost rebuilds the blocks; onRightBtnClick returns early during that
     * time.
     */
    private boolean bindingPost = false;

    private String dialogTitle = null;
    private String sharedTitle = null;
    private String sharedText = null;
    /**
     * Sent as the post type by createPost; replaced by the bound post's type when one is bound.
     */
    private String postType = "SKU_REVIEW";
    /**
     * Orders blocks by the difference of their hashCode values. The two sets below are used only
     * for membership, size and a loop over all elements, so the order itself carries no meaning.
     */
    private Comparator<ReviewItemFragment> itemComparator = new Comparator<ReviewItemFragment>() {
        @Override
        public int compare(ReviewItemFragment o1, ReviewItemFragment o2) {
            int h1 = o1.hashCode();
            int h2 = o2.hashCode();
            return h1 - h2;
        }
    };
    /**
     * Every block added by addItemView starts in incompleteItems; onCompletionChanged moves it
     * between the two sets, and tryFinishPosting derives progress from the size of incompleteItems
     * measured against items.
     */
    private TreeSet<ReviewItemFragment> completedItems = new TreeSet<>(itemComparator);
    private TreeSet<ReviewItemFragment> incompleteItems = new TreeSet<>(itemComparator);
    /**
     * Blocks in screen order. The first supplies the main post's content in buildCompletePost and
     * the rest become sub posts; addPhotoItems keeps an empty block at the end.
     */
    private ArrayList<ReviewItemFragment> items = new ArrayList<>();
    private PromisedTask<?, ?, ?> uploadTask = null;
    /**
     * Tags returned by the result for request 48169; refreshSmartTags shows one view per entry.
     */
    private ArrayList<String> smartTags = new ArrayList<>();
    /**
     * Attached to the delete button by bindPost, and only in edit mode.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDeletePost();
        }
    };
    /**
     * Given to each progress dialog; cancelling it clears submitting, so createPost and updatePost
     * return early and the top-bar button responds again.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            submitting = false;
        }
    };
    /**
     * Receives events from every block created by addItemView.
     */
    private ReviewItemFragment.ReviewItemListener itemListener = new ReviewItemFragment.ReviewItemListener() {
        @Override
        public void onProgress(Float progress) {
        }

        @Override
        public void onActivated(ReviewItemFragment item) {
        }

        @Override
        public void onCompletionChanged(ReviewItemFragment item, boolean isCompleted) {
            Log.d("isCompleted: ", isCompleted, ", ", item);
            // Each change calls tryFinishPosting again. Outside a submit that only computes
            // progress; during a submit it refreshes the dialog and sends the post once the last
            // block completes.
            if (isCompleted) {
                completedItems.add(item);
                incompleteItems.remove(item);
                tryFinishPosting();
            } else {
                completedItems.remove(item);
                incompleteItems.add(item);
                tryFinishPosting();
            }
        }

        @Override
        public void onFailed(ReviewItemFragment item) {
            Log.e(item);
            // Any block failure ends the submit through onUploadFailed.
            onUploadFailed();
        }

        @Override
        public void onRemoveRequested(ReviewItemFragment item) {
            // The last block is the trailing empty one and cannot be removed. Any other block has
            // its view detached, leaves items and incompleteItems, and hands focus to the first
            // block.
            if (items.get(items.size() - 1) != item) {
                ViewGroup layout = (ViewGroup) findViewById(R.id.write_post_layout);
                layout.removeView(item.getView());
                items.remove(item);
                items.get(0).requestInputFocus();
                incompleteItems.remove(item);
            }
        }
    };
    private ReviewItemFragment pendingItem = null;
    private PromisedTask<Void, Void, Void> coverTask = null;
    private PromisedTask<?, ?, NetworkFile.UploadFileResult> uploadFileTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_write_product_review);

        // Views
        accountToken = AccountManager.getAccountToken();
        ratingOnlyPanel = findViewById(R.id.product_rating_only_panel);
        fullReviewPanel = findViewById(R.id.product_full_review_panel);
        fullReviewButton = findViewById(R.id.product_full_review_btn);
        fullReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProductSubmitReviewsEvent("submit_full");
                enableFullReview();
                // Adds a block at once, without waiting for the account request started by
                // enableFullReview; the isEmpty check stops a second tap from adding another
                // block.
                if (items.isEmpty())
                    addItemView();
            }
        });
        titleEdit = (EditText) findViewById(R.id.write_post_title);
        contentEdit = (EditText) findViewById(R.id.write_post_content);
        scroller = (ScrollView) findViewById(R.id.scroller);
        deletePostButton = findViewById(R.id.bc_delete_post_btn);

        // Fetch SkuInfo
        loadSkuInfo(new Runnable() {
            @Override
            public void run() {
                // initFromIntent needs skuInfo, for bindPost's color selection and for the SKU
                // tag, so it runs only after loadSkuInfo succeeds. If the SKU can't be loaded, it
                // never runs.
                initFromIntent(savedInstanceState);
            }
        });
    }

    /**
     * Asks for an account token, prompting sign-in with the write-posts title. Only on success
     * does it swap the rating panel for the full review panel; failure or cancel only shows a
     * debug toast and leaves the panels unchanged.
     */
    private void enableFullReview() {
        RegisterEvent.sources = "input_review";
        AccountManager.requestAccountToken(this, ResourceUtils.getString(R.string.bc_promote_register_title_write_posts), new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(String accountToken) {
                // Re-reads the bar because the user may have rated before switching; a missing bar
                // counts as 0, which means no rating.
                float rating = (ratingBar != null) ? ratingBar.getRating() : 0;
                hasRating = rating > 0;
                ratingOnlyPanel.setVisibility(View.GONE);
                fullReviewPanel.setVisibility(View.VISIBLE);
                fullReview = true;

                // Starts the MY_REVIEWS circle lookup without blocking; the -1 it returns is
                // ignored, and the result lands in myReviewCircle.
                resolveCircleId(true);

                bindSkuItems();

                WriteProductReviewActivity.this.accountToken = accountToken;
            }

            @Override
            public void onFail() {
                Toasts.showDebug("getAccountToken Fail");
            }

            @Override
            public void onCancel() {
                Toasts.showDebug("getAccountToken Cancel");
            }
        }, null, 0);
    }

    private void loadSkuInfo(final Runnable callback) {
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no preselected color; bindSkuItems applies only values that are within
            // range.
            selectedIndex = intent.getIntExtra("itemIndex", -1);
            // The current field value is the default, so a missing extra keeps rating-only mode.
            fullReview = intent.getBooleanExtra("isFullReview", fullReview);
            String skuInfoJson = intent.getStringExtra("skuInfo");
            if (skuInfoJson != null) {
                skuInfo = Model.fromJson(Sku.SkuInfo.class, skuInfoJson);
                bindSkuInfo();
                callback.run();
            } else {
                // With no JSON extra the SKU is fetched by the bcSkuId extra, which is 0 when
                // absent.
                long skuId = intent.getLongExtra("bcSkuId", 0);
                NetworkProduct.getSkuInfo(skuId, AccountManager.getUserId())
                        .then(new PromisedTask.ResultCallback<NetworkProduct.GetSkuInfoResult>() {
                            @Override
                            protected void onDone(NetworkProduct.GetSkuInfoResult result) {
                                // A null result returns early, so the callback never runs and the
                                // screen stays unbound.
                                if (result == null || result.results == null)
                                    return;
                                skuInfo = result.results;
                                bindSkuInfo();
                                callback.run();
                            }
                        });
            }
        }
    }

    /**
     * Fills the product header. It does nothing unless the product_info view, skuInfo and its
     * metadata all exist, and in that case ratingBar stays unset.
     */
    private void bindSkuInfo() {
        View productInfo = findViewById(R.id.product_info);
        if (productInfo != null && skuInfo != null && skuInfo.metadata != null) {
            PfImageView thumb = (PfImageView) productInfo.findViewById(R.id.product_thumb);
            TextView name = (TextView) productInfo.findViewById(R.id.product_name);
            TextView brand = (TextView) productInfo.findViewById(R.id.brand_name);
            ratingBar = (RatingBar) productInfo.findViewById(R.id.product_rating);

            thumb.setImageURI(skuInfo.imgOri);
            name.setText(skuInfo.metadata.skuName);
            brand.setText(skuInfo.brandName);
            if (skuInfo.curRating != null) {
                // The saved rating is truncated to whole stars: 3.7 shows as 3. hasRating follows
                // the same truncated value, so 0.5 counts as no rating.
                ratingBar.setRating(skuInfo.curRating.intValue());
                hasRating = skuInfo.curRating.intValue() > 0;
            }
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A change by the user re-evaluates hasRating and may reveal the submit
                    // button.
                    hasRating = rating > 0;
                    updateTopBar();
                }
            });
        }
    }

    /**
     * Posts to the UI thread, so it can be called from the task body in loadCircleByType as well
     * as from the rating listener. It only acts when a rating exists; nothing is reset when
     * hasRating is false.
     */
    private void updateTopBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasRating) {
                    getTopBar().setButtons(-1056964608, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);
                    // The button reads as the save string in edit mode and as the submit string
                    // otherwise.
                    getTopBar().setRightButtonText(editMode ? R.string.bc_top_bar_save_btn : R.string.bc_top_bar_submit_btn);
                }
            }
        });
    }

    private void bindSkuItems() {
        colorGrid = (HorizontalGridView) findViewById(R.id.color_items);
        if (colorGrid != null && skuInfo != null && skuInfo.metadata != null && skuInfo.metadata.skuItems != null && !skuInfo.metadata.skuItems.isEmpty()) {
            // The cell layout for the whole grid is chosen from the first item alone.
            skuItemAdapter = new SkuItemAdapter(this, SkuItemAdapter.getLayoutResId(skuInfo.metadata.skuItems.get(0)));
            skuItemAdapter.addAll(skuInfo.metadata.skuItems);
            colorGrid.setAdapter(skuItemAdapter);
            // Single choice mode
            colorGrid.setChoiceMode(1);
            colorGrid.setOnItemClickListener(new w.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(w.AdapterView<?> parent, View view, int position, long id) {
                    // A tap updates both the item and the index, so buildSkuTag and buildKeywords
                    // use the new color.
                    selectedSkuItem = skuItemAdapter.getItem(position);
                    selectedIndex = position;
                    colorGrid.setSelection(selectedIndex);
                }
            });
            // Applies a preselection from the itemIndex extra or from an earlier
            // selectSkuItemByGuid call; -1 or an out-of-range value leaves nothing checked.
            if (selectedIndex >= 0 && selectedIndex < skuItemAdapter.getCount()) {
                selectedSkuItem = skuItemAdapter.getItem(selectedIndex);
                colorGrid.setItemChecked(selectedIndex, true);
                colorGrid.setSelection(selectedIndex);
            }
        }
    }

    private void initFromIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String postJson = null;
        long postId = -1;
        CompletePost completePost = null;
        if (intent != null) {
            forceToFeed = intent.getBooleanExtra("IsForceToFeed", false);
            // A PostId other than -1 means edit mode even without the post JSON; the post is then
            // fetched by loadPostForEdit.
            postId = intent.getLongExtra("PostId", -1L);
            postJson = intent.getStringExtra("CompletePost");
            // A post passed as JSON is both the bound content and the originalPost used later for
            // diffing.
            if (postJson != null) {
                completePost = Model.fromJson(CompletePost.class, postJson);
                editMode = true;
                originalPost = completePost;
            }
            if (postId != -1L)
                editMode = true;
        }
        setTopBarTitle(editMode ? R.string.bc_product_review_edit_title : R.string.bc_product_review_title);
        // Starts with a different top-bar setup from the one in updateTopBar; updateTopBar
        // switches to the submit or save button once a rating exists.
        getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.ButtonStyle.DEFAULT, 0, 0);

        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            sharedTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
            // A shared title pre-fills the title field.
            if (sharedTitle != null)
                titleEdit.setText(sharedTitle);
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Images are accepted from a single share, a multiple share or the third action
            // string, in each case only when the type starts with image/.
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                handleSharedImages(intent);
            } else if ((Intent.ACTION_SEND_MULTIPLE.equals(action) || "com.xxxxxxxxxxxxxx.action.BCPOST".equals(action)) && type != null && type.startsWith("image/")) {
                handleSharedImages(intent);
            }
        }

        dialogTitle = getString(R.string.bc_write_post_dialog_title);
        // The savedInstanceState checks leave a recreated screen to onRestoreInstanceState, so the
        // post is not bound twice. The order is: post JSON first, then remote post id, and
        // otherwise an empty full review when one is requested.
        if (completePost != null && savedInstanceState == null)
            bindPost(completePost, true);
        else if (completePost == null && postId != -1L && savedInstanceState == null)
            loadPostForEdit(postId);
        else if (fullReview && savedInstanceState == null) {
            // The account request in enableFullReview is asynchronous, so the first block is added
            // without waiting for it.
            enableFullReview();
            addItemView();
        }
    }

    /**
     * Reads the stream extra as a single Uri first, as ACTION_SEND sends it; if that is absent, it
     * reads a Uri list. Both are passed on as strings with fromShare set.
     */
    private void handleSharedImages(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            ArrayList<String> ipaths = new ArrayList<>();
            String k = imageUri.toString();
            ipaths.add(k);
            addPhotoItems(ipaths, true);
        } else {
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                ArrayList<String> ipaths = new ArrayList<>();
                for (Uri u : imageUris) {
                    String k = u.toString();
                    ipaths.add(k);
                }
                addPhotoItems(ipaths, true);
            }
        }
    }

    /**
     * Rebuilds the tag row from scratch, inflating one view per tag. A null list, which
     * getStringArrayListExtra returns when the extra is missing, leaves the row as it was.
     */
    private void refreshSmartTags() {
        if (smartTags == null)
            return;
        View smartTagsCaption = findViewById(R.id.post_smart_tags);
        ViewGroup smartTagsContainer = (ViewGroup) findViewById(R.id.post_smart_tags_container);
        if (smartTagsCaption == null || smartTagsContainer == null)
            return;
        smartTagsContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String tag : smartTags) {
            View smartTag = inflater.inflate(R.layout.bc_view_item_smart_tag, smartTagsContainer, false);
            TextView name = (TextView) smartTag.findViewById(R.id.bc_smart_tag);
            name.setText(tag);
            smartTagsContainer.addView(smartTag);
        }
    }

    /**
     * Fetches the full post by id for editing, with the busy indicator shown during the request.
     */
    private void loadPostForEdit(long postId) {
        showBusyIndicator();
        NetworkPost.queryCompletePost(AccountManager.getAccountToken(), postId, null)
                .then(new PromisedTask.ResultCallback<CompletePost>() {
                    @Override
                    protected void onDone(CompletePost completePost) {
                        // A result without a mainPost is dropped without a message, but the busy
                        // indicator still hides.
                        if (completePost != null && completePost.mainPost != null) {
                            originalPost = completePost;
                            bindPost(completePost, true);
                        }
                        hideBusyIndicator();
                    }

                    @Override
                    protected void onCancelled() {
                        // Cancellation is handled like a failed lookup and shows the same
                        // not-found dialog.
                        onError(-2147483643);
                    }

                    @Override
                    protected void onError(int error) {
                        hideBusyIndicator();
                        // Couldn't find the post by the postId.
                        new AlertDialog.StyledBuilder(WriteProductReviewActivity.this).useNoTitleStyle().setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls the base class's handleBackPressed directly, which
                                // bypasses this class's override and its discard prompt.
                                WriteProductReviewActivity.super.handleBackPressed();
                            }
                        }).setMessage(R.string.bc_dialog_message_post_not_existed).show();
                    }
                });
    }

    /**
     * Requires a token before showing the confirmation; the delete uses the postId field set by
     * bindPost.
     */
    private void confirmDeletePost() {
        AccountManager.requestAccountToken(this, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(final String token) {
                if (token == null)
                    return;
                new AlertDialog.StyledBuilder(WriteProductReviewActivity.this).useNoTitleStyle()
                        .setNegativeButton(R.string.bc_post_cancel, null)
                        .setPositiveButton(R.string.bc_post_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showBusyIndicator();
                                NetworkPost.deletePost(token, postId).then(new PromisedTask.ResultCallback<Void>() {
                                    @Override
                                    protected void onDone(Void result) {
                                        hideBusyIndicator();
                                        RefreshManager.postEvent.notifyListeners(null);
                                        // Listeners are told that posts changed, and the caller
                                        // gets result code 48257 before the screen closes.
                                        setResult(48257);
                                        WriteProductReviewActivity.super.handleBackPressed();
                                    }

                                    @Override
                                    protected void onError(int error) {
                                        hideBusyIndicator();
                                        handleError(error);
                                        Log.e("DeletePost: ", error);
                                    }

                                    @Override
                                    protected void onCancelled() {
                                        hideBusyIndicator();
                                    }
                                });
                            }
                        })
                        .setMessage(R.string.bc_post_delete_confirm_text)
                        .show();
            }

            @Override
            public void onFail() {
                Toasts.showDebug("Get AccountToken Fail");
            }

            @Override
            public void onCancel() {
                Toasts.showDebug("Get AccountToken Cancel");
            }
        });
    }

    private void addPhotoItems(ArrayList<String> ipaths, boolean fromShare) {
        if (fromShare && ipaths != null) {
            // For shared images, one empty block is added first; then each non-empty path adds one
            // more block and fills block i. With two paths on an empty screen, blocks 0, 1 and 2
            // exist, blocks 0 and 1 get images, and block 2 is the empty tail.
            addItemView();
            for (int i = 0; i < ipaths.size(); i++) {
                String p = ipaths.get(i);
                if (!TextUtils.isEmpty(p)) {
                    if (items.size() != 0)
                        addItemView();
                    items.get(i).setImagePath(p);
                }
            }
            // Shared text becomes the first block's description.
            if (sharedText != null)
                items.get(0).setDescription(sharedText);
        } else if (!editMode && items.isEmpty() || ipaths != null) {
            if (ipaths == null) {
                Intent intent = getIntent();
                if (intent != null) {
                    // With no paths given, the FilePath and Content extras are read instead,
                    // following the same fill-by-index pattern.
                    ArrayList<String> ufiPaths = intent.getStringArrayListExtra("FilePath");
                    if (ufiPaths != null) {
                        for (int i = 0; i < ufiPaths.size(); i++) {
                            String p = ufiPaths.get(i);
                            if (!TextUtils.isEmpty(p)) {
                                if (items.size() != 0)
                                    addItemView();
                                items.get(i).setImagePath(p);
                            }
                        }
                    }

                    String content = intent.getStringExtra("Content");
                    if (content != null)
                        items.get(0).setDescription(content);
                }
            } else if (ipaths.size() > 0) {
                // k is the block count before appending; each path adds a block and fills index
                // i+k. For example, with block 0 holding a photo and block 1 empty, one path
                // creates block 2 and fills it.
                int k = items.size();
                for (int i = 0; i < ipaths.size(); i++) {
                    String p = ipaths.get(i);
                    if (!TextUtils.isEmpty(p)) {
                        if (items.size() != 0)
                            addItemView();
                        items.get(i + k).setImagePath(p);
                    }
                }

                // Calls refreshState on every block except the last.
                for (int i = 0; i < items.size() - 1; i++) {
                    items.get(i).refreshState();
                }
            }
        }
    }

    private void bindPost(CompletePost completePost, boolean isFirstTime) {
        if (completePost == null)
            return;

        // bindingPost makes onRightBtnClick ignore taps while the blocks are rebuilt.
        bindingPost = true;
        // Binding always switches to full review, which includes the account request.
        enableFullReview();
        if (editMode) {
            deletePostButton.setVisibility(View.VISIBLE);
            deletePostButton.setOnClickListener(deleteClickListener);
        }
        Post mainPost = completePost.mainPost;

        if (mainPost != null) {
            // Stores the id used by deletePost and by every later buildCompletePost.
            postId = mainPost.postId;
            titleEdit.setText(mainPost.title);
            contentEdit.setText(mainPost.content);
            // The color is selected by guid in a separate task; see selectSkuItemByGuid for how
            // the grid catches up.
            if (mainPost.tags != null && mainPost.tags.skuTag != null && mainPost.tags.skuTag.item != null)
                selectSkuItemByGuid(mainPost.tags.skuTag.item.guid);
            if (mainPost.postType != null)
                postType = mainPost.postType;

            // Bind blocks
            boolean canEdit = mainPost.getEditStatus() != 0;
            // The main post fills the first block, and each sub post gets its own block after it,
            // in list order. canEdit is true for any edit status other than 0.
            addItemView().bindPost(mainPost, canEdit);
            if (completePost.subPosts != null) {
                for (SubPost subPost : completePost.subPosts) {
                    addItemView().bindSubPost(subPost, canEdit);
                }
            }
        }
        bindingPost = false;
    }

    private void finishReview(boolean success) {
        submitting = false;
        if (success) {
            if (forceToFeed) {
                Intents.openHome(this, Intents.TabMode.TRENDING_MODE);
            }
            setResult(RESULT_OK);
            // Closes through the base class; calling this class's override instead would re-enter
            // finishReview(false).
            super.handleBackPressed();
        } else {
            // Edit mode closes with RESULT_CANCELED and does not ask first.
            if (editMode) {
                setResult(RESULT_CANCELED);
                super.handleBackPressed();
            } else {
                // A new review with both text fields empty closes with no result set and no
                // prompt. Otherwise a dialog asks first, and only its negative button discards and
                // closes; the photo blocks are not checked.
                if (contentEdit.length() == 0 && titleEdit.length() == 0) {
                    super.handleBackPressed();
                } else {
                    new AlertDialog.StyledBuilder(this).useNoTitleStyle()
                            .setNegativeButton(R.string.bc_write_post_cancel_postive_option, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    WriteProductReviewActivity.super.handleBackPressed();
                                }
                            })
                            .setPositiveButton(R.string.bc_write_post_cancel_nagtive_option, null)
                            .setMessage(R.string.bc_write_post_cancel_desc)
                            .show();
                }
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        new ProductSubmitReviewsEvent("back");
        finishReview(false);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("outState before super: ", outState);
        super.onSaveInstanceState(outState);
        Log.i("outState after super: ", outState);
        outState.putString("CompletePost", buildCompletePost(true).toString());
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        Log.i("savedInstanceState: ", savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);

        // Loads the SKU info again before binding, because bindPost needs it for color selection
        // and tags; a saved state without a main post binds nothing.
        if (savedInstanceState != null) {
            CompletePost completePost;
            String postDataJson = savedInstanceState.getString("CompletePost");
            if (postDataJson != null)
                completePost = Model.fromJson(CompletePost.class, postDataJson);
            else
                completePost = null;
            if (completePost != null && completePost.mainPost != null) {
                final CompletePost fcompletePost = completePost;
                loadSkuInfo(new Runnable() {
                    @Override
                    public void run() {
                        bindPost(fcompletePost, false);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", data);
        super.onActivityResult(requestCode, resultCode, data);

        // A block waiting on a result receives it first and is then cleared, so it gets each
        // result at most once.
        if (pendingItem != null) {
            pendingItem.onActivityResult(requestCode, resultCode, data);
            pendingItem = null;
        }

        // Request 48169 carries smart tags; any other OK result with data is checked for
        // picker_result image paths, and a non-empty list is appended as blocks.
        if (requestCode == 48169 && resultCode == RESULT_OK) {
            smartTags = data.getStringArrayListExtra("smartTags");
            refreshSmartTags();
        }  else if (resultCode == RESULT_OK && data != null) {
            ArrayList<String> imagePathList = data.getStringArrayListExtra("picker_result");
            if (!CollectionUtils.isEmpty(imagePathList))
                addPhotoItems(imagePathList, false);
        }
    }

    private ReviewItemFragment addItemView() {
        // The first flag is true only for the first block; the other constructor flags are fixed.
        // The block joins items and incompleteItems before its view exists.
        ReviewItemFragment item = new ReviewItemFragment(WriteProductReviewActivity.this, items.isEmpty(), false, true);
        item.setInputHint(0);
        item.setEditable(true);
        items.add(item);
        incompleteItems.add(item);
        item.setListener(itemListener);

        // Attach to the screen
        ViewGroup layout = (ViewGroup) findViewById(R.id.write_post_layout);
        // The view is created here and appended at the bottom of write_post_layout, so blocks
        // appear in the same order as items.
        View v = item.onCreateView(LayoutInflater.from(this), layout, null);
        layout.addView(v);

        // Set as current
        item.setCurrent(true);

        // Returned so bindPost can bind a post or sub post into the new block.
        return item;
    }

    @Override
    public void onRightBtnClick(View view) {
        // Ignores taps during a send and during bindPost, so a submit can't start twice or run on
        // half-bound blocks.
        if (submitting || bindingPost) {
            return;
        }
        new ProductSubmitReviewsEvent("submit");

        // Rating-only mode sends just the rating, with no post id. With a rating of 0,
        // updateRating returns null and nothing further happens.
        if (!fullReview) {
            final PromisedTask<?, ?, NetworkProduct.UpdateRatingResult> updateRatingTask = updateRating((Long) null);
            if (updateRatingTask != null) {
                updateRatingTask.then(new PromisedTask.ResultCallback<NetworkProduct.UpdateRatingResult>() {
                    @Override
                    protected void onDone(NetworkProduct.UpdateRatingResult result) {
                        finishReview(true);
                    }

                    @Override
                    protected void onError(int error) {
                        Toasts.showResource(R.string.bc_error_network_error);
                        super.onError(error);
                    }
                });
            }
            return;
        }

        // A full review needs at least 20 characters of content; the title is not checked.
        if (contentEdit.length() < 20) {
            new AlertDialog.StyledBuilder(this)
                    .setTitleRes(R.string.bc_product_review_too_short_pure_title)
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessage(R.string.bc_product_review_too_short_pure_desc)
                    .show();
            return;
        }

        // Set before the photo scan, and cleared again if a description turns out to have no
        // photo.
        submitting = true;
        ArrayList<Uri> imageUris = new ArrayList<>();
        // Collects image Uris and stops at the first block that has a description but no image,
        // scrolling to that block and showing why.
        for (ReviewItemFragment item : items) {
            Uri uri = item.getImageUri();
            if (uri != null) {
                imageUris.add(uri);
            } else if (item.hasDescription()) {
                scroller.smoothScrollTo((int) item.getView().getX(), (int) item.getView().getY());
                new AlertDialog.StyledBuilder(this).useNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setMessage(R.string.bc_write_post_message_need_photo_for_description)
                        .show();
                submitting = false;
                return;
            }
        }

        // If user doesn't select any photo, set SKU cover instead as the post cover.
        if (imageUris.isEmpty())
            addSkuCover();

        // Blocks finish asynchronously and report through onCompletionChanged, which calls
        // tryFinishPosting; with nothing incomplete it is called directly. With a SKU cover,
        // tryFinishPosting waits for the cover upload instead.
        if (!incompleteItems.isEmpty()) {
            for (ReviewItemFragment item : incompleteItems) {
                item.startCompleting();
            }
        } else {
            tryFinishPosting();
        }
    }

    /**
     * Truncates the bar to whole stars, so 4.5 sends 4, and returns null when that is 0; callers
     * treat null as no rating to send. postId links the rating to a created post, or is null in
     * rating-only mode.
     */
    private PromisedTask<?, ?, NetworkProduct.UpdateRatingResult> updateRating(Long postId) {
        int rating = (int) ratingBar.getRating();
        if (rating > 0) {
            return NetworkProduct.updateRating(skuInfo.id, postId, rating);
        }
        return null;
    }

    private boolean tryFinishPosting() {
        // Progress is the finished share scaled to 90%. Without a cover and with 4 blocks, 1 of
        // them incomplete: 3/4 = 0.75, times 0.9 gives 0.675, so nothing is sent; only when all 4
        // are done does it reach 0.9 and send. With a cover it jumps from 0 to 0.9 once
        // coverUploaded is set. With no blocks the share is 0/0, which is NaN and fails the
        // comparison.
        float inc = hasSkuCover ?
                (coverUploaded ? 1.0f : 0.0f) :
                (items.size() - incompleteItems.size()) / (float) items.size();
        float progress = 0.90f * inc;
        Log.d(incompleteItems.size(), ", ", coverAttachment != null, ", ", extraAttachment != null, ", ", progress);
        // Outside a submit it only computes; the dialog and the send happen only while submitting
        // is true.
        if (submitting) {
            showProgressDialog(dialogTitle, progress, cancelListener, null);
            if (progress >= 0.90f) {
                // Edit mode sends an update, otherwise a new post; the method returns true only
                // when a send was started.
                if (editMode) {
                    updatePost();
                } else {
                    createPost();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the photo-upload failure only during a submit, and clears submitting in every case.
     */
    private void onUploadFailed() {
        hideBusyIndicator();
        if (submitting) {
            new AlertDialog.StyledBuilder(this).useNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessage(R.string.bc_write_post_message_upload_photo_fail)
                    .show();
        }
        submitting = false;
    }

    /**
     * Returns null without SKU info; otherwise the truncated rating and the selected color go into
     * the tag.
     */
    private Tags.SkuTag buildSkuTag() {
        if (skuInfo == null)
            return null;
        int rating = (int) ratingBar.getRating();
        return Tags.SkuTag.create(skuInfo, selectedSkuItem, rating);
    }

    /**
     * Keywords come in this order: brand, long SKU name, then the selected color's nameL; each is
     * skipped when null. Returns null without SKU info.
     */
    private ArrayList<String> buildKeywords() {
        if (skuInfo == null)
            return null;
        ArrayList<String> keywords = new ArrayList<>();
        if (skuInfo.brandName != null)
            keywords.add(skuInfo.brandName);
        if (skuInfo.metadata != null && skuInfo.metadata.skuLongName != null)
            keywords.add(skuInfo.metadata.skuLongName);
        if (selectedSkuItem != null && selectedSkuItem.nameL != null)
            keywords.add(selectedSkuItem.nameL);
        return keywords;
    }

    /**
     * An empty title falls back to the default-title format, filled with brand then category name;
     * with no SKU info the empty title is kept.
     */
    private String buildTitle() {
        String title = titleEdit.getText().toString();
        if (title.isEmpty() && skuInfo != null) {
            title = String.format(
                    getString(R.string.bc_write_product_review_default_post_title),
                    skuInfo.brandName,
                    skuInfo.categoryName);
            Toasts.showDebug("Title: " + title);
        }
        return title;
    }

    /**
     * Returns an empty string for a null name, so the cover label is blank rather than formatted
     * with null.
     */
    private String defaultTitleFor(String name) {
        if (name == null)
            return "";
        return String.format(getString(R.string.bc_write_product_review_default_title), name);
    }

    /**
     * Returns the cached MY_REVIEWS circle id, or -1 when no user is signed in or no such circle
     * exists. With triggerLoad true it only starts the lookup and returns -1; with false it waits
     * on the task via get(), blocking the calling thread, then reads the id the task stored. A
     * failed wait is logged and also gives -1, and each uncached call starts a new request.
     */
    private long resolveCircleId(boolean triggerLoad) {
        if (myReviewCircle != null && myReviewCircle.id != null)
            return myReviewCircle.id;
        Long userId = AccountManager.getUserId();
        if (userId == null)
            return -1;
        PromisedTask<?, ?, CircleBasic> myReviewTask = loadCircleByType(userId, "MY_REVIEWS");
        if (triggerLoad)
            return -1;
        try {
            myReviewTask.get();
        } catch (InterruptedException | PromisedTask.TaskError e) {
            Log.e(e);
        }
        return (myReviewCircle != null && myReviewCircle.id != null) ? myReviewCircle.id : -1;
    }

    /**
     * Chains onto the circles request for the user, with the user id passed twice, and picks the
     * first circle whose defaultType equals the given type; when nothing matches, null is stored.
     * A missing page reports a fixed error code and returns null.
     */
    private PromisedTask<?, ?, CircleBasic> loadCircleByType(final long userId, final String defaultType) {
        return NetworkCircle.getCircles(userId, userId).then(new PromisedTask<NetworkCommon.PageResult<CircleBasic>, Void, CircleBasic>() {
            @Override
            protected CircleBasic run(NetworkCommon.PageResult<CircleBasic> result) {
                if (result == null || result.results == null) {
                    onError(-2147483645);
                    return null;
                }
                CircleBasic r = null;
                for (CircleBasic c : result.results) {
                    if (c != null && c.defaultType != null && defaultType.equals(c.defaultType)) {
                        r = c;
                        break;
                    }
                }
                // Stored as a side effect so resolveCircleId can read it after get() returns; the
                // top bar is then refreshed.
                myReviewCircle = r;
                updateTopBar();
                return r;
            }
        });
    }

    /**
     * Two shapes. With a SKU cover, the main post is built from the title, the content field, the
     * cover and any extra attachment, and item content is not added. Without one, the first item's
     * sub post supplies the attachments and tags, the cover and extra files are appended to that
     * list, and each later item goes in as a sub post. isForSave skips extractUserTags, so a saved
     * draft is stored as typed.
     */
    private CompletePost buildCompletePost(boolean isForSave) {
        Post post = null;
        ArrayList<SubPost> ssubPosts = new ArrayList<>();
        if (hasSkuCover) {
            post = new Post();
            post.postId = postId;
            post.title = buildTitle();
            post.content = contentEdit.getText().toString();
            post.attachments = new PostBase.PostAttachments();
            post.attachments.files = new ArrayList<>();
            if (coverAttachment != null)
                post.attachments.files.add(coverAttachment);
            if (extraAttachment != null)
                post.attachments.files.add(extraAttachment);
            post.circleIds = new ArrayList<>();
            // resolveCircleId(false) may block until the circle list loads, and it adds -1 when no
            // circle is found.
            post.circleIds.add(resolveCircleId(false));

            post.tags = new Tags();
            post.tags.skuTag = buildSkuTag();
            post.tags.keywords = buildKeywords();
        }

        // With a SKU cover, post is already set and hasSkuCover is true, so sub posts are built
        // for every item but none are kept.
        for (ReviewItemFragment item : items) {
            SubPost subPost = item.toSubPost(isForSave);
            if (subPost == null) {
                Log.w("subPost == null");
            }
            if (post == null) {
                post = new Post();
                post.postId = postId;
                post.title = buildTitle();
                post.content = contentEdit.getText().toString();
                // The main post reuses the first sub post's attachments object, so the cover and
                // extra files appended below also appear in that sub post's list.
                if (subPost != null)
                    post.attachments = subPost.attachments;
                if (coverAttachment != null && post.attachments != null && post.attachments.files != null)
                    post.attachments.files.add(coverAttachment);
                if (extraAttachment != null && post.attachments != null && post.attachments.files != null)
                    post.attachments.files.add(extraAttachment);

                post.circleIds = new ArrayList<>();
                post.circleIds.add(resolveCircleId(false));
                // The first sub post's tags object is reused and then given the SKU tag and
                // keywords; without tags a fresh Tags is used.
                if (subPost != null && subPost.tags != null)
                    post.tags = subPost.tags;
                else post.tags = new Tags();
                post.tags.skuTag = buildSkuTag();
                post.tags.keywords = buildKeywords();
            } else if (!hasSkuCover) {
                // Later items are added even when toSubPost returned null, so the list may hold
                // null entries; buildPostUpdate skips them.
                ssubPosts.add(subPost);
            }
        }
        if (post != null && !isForSave)
            post.extractUserTags();

        CompletePost completePost = new CompletePost();
        completePost.mainPost = post;
        completePost.subPosts = ssubPosts;

        return completePost;
    }

    /**
     * Splits the rebuilt sub posts. Entries without a subPostId move to newSubPosts, the rest stay
     * in subPosts (left null when none remain), and each id found in originalPost but no longer
     * present goes to deletedSubPosts as a bare id. For example, original ids 1, 2, 3 and current
     * blocks 1, 3 plus one new block give subPosts [1, 3], newSubPosts [new] and deletedSubPosts
     * [2]. It returns null when no main post was built.
     */
    private NetworkPost.PostUpdateRequest buildPostUpdate() {
        NetworkPost.PostUpdateRequest edit = null;
        final CompletePost newCompletePost = buildCompletePost(false);

        if (newCompletePost != null && newCompletePost.mainPost != null) {
            edit = new NetworkPost.PostUpdateRequest();
            edit.mainPost = newCompletePost.mainPost;

            // A post with a shared source sends only its main post, with no sub post changes.
            if (!newCompletePost.mainPost.hasSharedSource()) {
                // 1. Found the new appended items from the items in the new post
                if (newCompletePost.subPosts != null) {
                    // Removing through the iterator keeps the scan valid; what remains are sub
                    // posts that already have an id.
                    Iterator<SubPost> iterator = newCompletePost.subPosts.iterator();
                    while (iterator.hasNext()) {
                        SubPost newItem = iterator.next();
                        if (newItem != null && newItem.subPostId == null) {
                            iterator.remove();
                            if (edit.newSubPosts == null)
                                edit.newSubPosts = new ArrayList<>();
                            edit.newSubPosts.add(newItem);
                        }
                    }
                    if (!CollectionUtils.isEmpty(newCompletePost.subPosts))
                        edit.subPosts = newCompletePost.subPosts;
                }
                // 3. Found the removed items
                if (originalPost != null && originalPost.subPosts != null) {
                    for (SubPost oldItem : originalPost.subPosts) {
                        if (oldItem != null && oldItem.subPostId != null) {
                            boolean exists = false;
                            if (newCompletePost.subPosts != null) {
                                // Compares ids only against the remaining sub posts; new ones have
                                // no id, so they can't match.
                                for (SubPost newItem : newCompletePost.subPosts) {
                                    if (newItem != null && oldItem.subPostId.equals(newItem.subPostId)) {
                                        exists = true;
                                        break;
                                    }
                                }
                            }
                            if (!exists) {
                                if (edit.deletedSubPosts == null)
                                    edit.deletedSubPosts = new ArrayList<>();
                                SubPost del = new SubPost();
                                del.subPostId = oldItem.subPostId;
                                edit.deletedSubPosts.add(del);
                            }
                        }
                    }
                }
            }
        }
        return edit;
    }

    private void createPost() {
        Log.v(new Object[]{"Check is posting"});
        // Checks submitting again because the progress dialog's cancel may have cleared it while
        // blocks or the cover were uploading.
        if (!submitting)
            return;
        Log.v(new Object[]{"Check is sign in"});
        // Reads the token again instead of using the accountToken field.
        String accountToken = AccountManager.getAccountToken();
        if (accountToken == null) {
            hideBusyIndicator();
            new AlertDialog.StyledBuilder(this).useNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessage(R.string.bc_write_post_message_must_sign_in)
                    .show();
            submitting = false;
            return;
        }

        Log.v(new Object[]{"Start sending creatPosts request"});
        final CompletePost complete = buildCompletePost(false);
        Log.d("Sending createPosts");
        showBusyIndicator();
        if (complete != null) {
            if (complete.mainPost != null && complete.mainPost.tags != null &&
                    complete.mainPost.tags.userDefTags != null) {
                // Each user-defined tag on the main post is reported as a hashtag event before the
                // request.
                for (String tag : complete.mainPost.tags.userDefTags) {
                    new HashtagEvent("create", tag);
                }
            }

            // Sends the main post and its sub posts with the native_posting source and the current
            // postType.
            SocialActions.createPost(accountToken, "native_posting", postType, complete.mainPost, complete.subPosts).then(new PromisedTask.ResultCallback<YMKCNetworkPost.CreatePostsResult>() {
                @Override
                protected void onDone(final YMKCNetworkPost.CreatePostsResult createResult) {
                    new BC_CreatePost_From_UsageEvent("create_success");

                    Log.d("createPosts success");
                    // Drives the progress dialog to 100%, then runs the runnable, which sends the
                    // rating against the new post id.
                    showProgressDialog(dialogTitle, 1.0f, cancelListener, new Runnable() {
                        @Override
                        public void run() {
                            hideBusyIndicator();
                            submitting = false;
                            Long postId = (createResult != null && createResult.mainPost != null) ? createResult.mainPost.postId : null;
                            PromisedTask task = updateRating(postId);

                            // The confirmation dialog, whose OK closes with success, and the
                            // post-change notice both depend on updateRating returning a task,
                            // which means a rating above 0.
                            if (task != null) {
                                new AlertDialog.StyledBuilder(WriteProductReviewActivity.this)
                                        .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finishReview(true);
                                            }
                                        })
                                        .setTitleRes(R.string.bc_product_review_apply_pure_title)
                                        .setMessage(R.string.bc_product_review_apply_pure_desc)
                                        .show();
                                RefreshManager.postEvent.notifyListeners(null);
                            }
                        }
                    });
                }

                @Override
                protected void onError(int error) {
                    Log.e("Requesting createPosts error:", error);
                    // The failure text is the localized prefix followed by the formatted error
                    // code.
                    String message = getResources().getString(R.string.bc_write_post_message_create_post_fail) + NetworkUser.ErrorCode.format(error);
                    new AlertDialog.StyledBuilder(WriteProductReviewActivity.this).useNoTitleStyle()
                            .setPositiveButton(R.string.bc_dialog_button_ok, null)
                            .setMessage(message)
                            .show();
                    hideBusyIndicator();
                    submitting = false;
                }

                @Override
                protected void onCancelled() {
                    Log.d("Requesting createPosts cancelled.");
                    hideBusyIndicator();
                    submitting = false;
                }
            });
        }
    }

    /**
     * Follows the same steps as createPost but sends the diff from buildPostUpdate. After success
     * it sends the rating, and once that succeeds it shows a toast, notifies post listeners and
     * closes.
     */
    private void updatePost() {
        Log.v(new Object[]{"Check is posting"});
        if (!submitting)
            return;
        Log.v(new Object[]{"Check is sign in"});
        String accountToken = AccountManager.getAccountToken();
        if (accountToken == null) {
            hideBusyIndicator();
            new AlertDialog.StyledBuilder(this).useNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessage(R.string.bc_write_post_message_must_sign_in)
                    .show();
            submitting = false;
            return;
        }

        Log.v(new Object[]{"Start sending updatePosts request"});
        final NetworkPost.PostUpdateRequest edit = buildPostUpdate();
        Log.d("Sending updatePosts");
        showBusyIndicator();
        NetworkPost.updatePosts(accountToken, null, edit).then(new PromisedTask.ResultCallback<YMKCNetworkPost.CreatePostsResult>() {
            @Override
            protected void onDone(final YMKCNetworkPost.CreatePostsResult createResult) {
                Log.d("updatePosts success");
                showProgressDialog(dialogTitle, 1.0f, cancelListener, new Runnable() {
                    @Override
                    public void run() {
                        hideBusyIndicator();
                        submitting = false;
                        Long postId = (createResult != null && createResult.mainPost != null) ? createResult.mainPost.postId : null;
                        PromisedTask task = updateRating(postId);
                        // Closing and the success toast happen only when a rating task exists and
                        // succeeds.
                        if (task != null) {
                            task.then(new PromisedTask.ResultCallback<NetworkProduct.UpdateRatingResult>() {
                                @Override
                                protected void onDone(NetworkProduct.UpdateRatingResult result) {
                                    Toasts.showResource(R.string.bc_write_post_edit_success);
                                    RefreshManager.postEvent.notifyListeners(null);
                                    finishReview(true);
                                }

                                @Override
                                protected void onError(int error) {
                                    Toasts.showResource(R.string.bc_error_network_error);
                                    super.onError(error);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            protected void onError(int error) {
                Log.e("Requesting updatePosts error:", error);
                String message = getResources().getString(R.string.bc_write_post_message_edit_post_fail) + NetworkUser.ErrorCode.format(error);
                new AlertDialog.StyledBuilder(WriteProductReviewActivity.this).useNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setMessage(message)
                        .show();
                hideBusyIndicator();
                submitting = false;
            }

            @Override
            protected void onCancelled() {
                Log.d("Requesting updatePosts cancelled.");
                hideBusyIndicator();
                submitting = false;
            }
        });
    }

    /**
     * Runs as a PromisedTask. It turns the rendered bitmap into an attachment without resizing,
     * flags it as the default cover and uploads it with the accountToken field. When a file id
     * comes back, it stores coverAttachment and calls tryFinishPosting.
     */
    private void uploadCoverPhoto(final Bitmap bitmap) {
        coverTask = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void args) {
                // Cancellation is checked before and again after building the attachment, so a
                // cancelled task stops before uploading.
                if (isCancelled()) {
                    Log.d("The promise task is cancelled.");
                    return null;
                }
                Log.d("Get account token");

                final NetworkFile.FileAttachment attachment = NetworkFile.createBitmapAttachment(bitmap, ImageUtils.CompressSetting.NoResize, null, null);
                // A null attachment shows the failure dialog on the UI thread and fails the task
                // with a fixed error code.
                if (attachment == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBusyIndicator();
                            new AlertDialog.StyledBuilder(WriteProductReviewActivity.this).useNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessage(R.string.bc_write_post_message_create_post_fail)
                                    .show();
                        }
                    });
                    fail(-2147483647);
                    return null;
                }
                if (isCancelled()) {
                    Log.d("The promise task is cancelled.");
                    return null;
                }
                // Marks the file as the default cover in its metadata, which is later copied into
                // coverAttachment as a string.
                if (attachment.fileMetadata != null)
                    attachment.fileMetadata.isDefaultCover = 1;

                Log.d("Create upload post photo task");
                uploadFileTask = NetworkFile.uploadFile(accountToken, NetworkFile.FileType.Photo, attachment);
                if (uploadFileTask != null) {
                    uploadFileTask.then(new PromisedTask.ResultCallback<NetworkFile.UploadFileResult>() {
                        @Override
                        protected void onDone(NetworkFile.UploadFileResult result) {
                            if (result == null || result.fileId == null) {
                                fail(-2147483647);
                                return;
                            }
                            Log.d("Upload CoverOri finish: ", result.fileId);
                            // coverUploaded is set even if the task was cancelled, but the
                            // attachment and the follow-up only run when it was not.
                            coverUploaded = true;
                            if (!isCancelled()) {
                                coverAttachment = new PostBase.PostAttachmentFile();
                                coverAttachment.fileId = result.fileId;
                                if (attachment.fileMetadata != null)
                                    coverAttachment.metadata = attachment.fileMetadata.toString();
                                tryFinishPosting();
                            }
                            if (uploadFileTask != null)
                                uploadFileTask = null;
                        }

                        @Override
                        public void onCancelled() {
                            Log.d("The upload post coverOri is cancelled.");
                        }

                        @Override
                        public void onError(int errorCode) {
                            Log.e(errorCode);
                            // An upload error cancels and drops the upload task, clears submitting
                            // and shows the failure dialog.
                            if (uploadFileTask != null) {
                                uploadFileTask.cancel(true);
                                uploadFileTask = null;
                            }
                            hideBusyIndicator();
                            submitting = false;
                            new AlertDialog.StyledBuilder(WriteProductReviewActivity.this)
                                    .useNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessage(R.string.bc_write_post_message_create_post_fail)
                                    .show();
                        }
                    });
                }
                Log.d("Leave.");
                return null;
            }

            @Override
            public void onCancelled() {
                Log.d("Cancel upload promise task");
            }

            @Override
            public void onError(int errorCode) {
                Log.e(errorCode);
                // Errors from the task body are reported on the UI thread because dialogs must be
                // shown there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideBusyIndicator();
                        submitting = false;
                        new AlertDialog.StyledBuilder(WriteProductReviewActivity.this)
                                .useNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setMessage(R.string.bc_write_post_message_create_post_fail)
                                .show();
                    }
                });
            }
        }.execute(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports either the simple or the full view on every resume.
        if(!fullReview)
            new ProductSubmitReviewsEvent("show_simple");
        else
            new ProductSubmitReviewsEvent("show_full");
    }

    /**
     * Used when a full review has no photos. It builds a cover view with the brand and a default
     * title, loads the SKU's default image as its background, then loads the thumbnail. Once the
     * thumbnail is ready, the whole view is captured to a bitmap and uploaded as the post cover.
     */
    @SuppressLint("SetTextI18n")
    private void addSkuCover() {
        // Set first so that tryFinishPosting already waits on coverUploaded and buildCompletePost
        // takes the cover shape.
        hasSkuCover = true;

        ViewGroup layout = (ViewGroup) findViewById(R.id.write_post_layout);
        // attachToRoot is false, and the view is never added to the layout here; it serves only as
        // the bitmap source.
        final View v = getLayoutInflater().inflate(R.layout.bc_sku_cover, layout, false);

        TextView brand = (TextView) v.findViewById(R.id.sku_brand);
        brand.setText(skuInfo.brandName);

        TextView name = (TextView) v.findViewById(R.id.sku_name);
        // The title line comes from the category name through defaultTitleFor.
        name.setText(defaultTitleFor(skuInfo.categoryName));

        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void data) {
                return ImageUtils.loadBitmap(WriteProductReviewActivity.this, skuInfo.defaultImg);
            }

            @Override
            protected void deliverResult(Bitmap result) {
                BitmapDrawable background = new BitmapDrawable(v.getResources(), result);
                v.setBackground(background);

                PfImageView sku_thumb = (PfImageView) v.findViewById(R.id.sku_thumb);
                // The listener is set before the URI so it catches this load; capture waits for
                // the thumbnail so the bitmap includes it.
                sku_thumb.setImageLoadingListener(new PfImageView.LoadingListener() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Tries the drawing cache first and falls back to drawing the view; if
                        // neither gives a bitmap, the submit fails through onUploadFailed.
                        Bitmap bitmap = ImageUtils.getDrawingCacheBitmap(v);
                        if (bitmap == null)
                            bitmap = ImageUtils.drawViewToBitmap(v);
                        if (bitmap != null) {
                            uploadCoverPhoto(bitmap);
                        } else {
                            onUploadFailed();
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // A failed thumbnail load starts no upload, so coverUploaded stays false.
                        return false;
                    }
                });
                sku_thumb.setImageURI(skuInfo.imgOri);

                super.deliverResult(result);
            }
        }.execute(null);
    }

    /**
     * Finds the color with the given guid inside a task and stores its index and item;
     * deliverResult then clicks that grid cell so the grid's own listener selects it. If the grid
     * isn't bound yet, bindSkuItems later applies the stored index.
     */
    public PromisedTask<?, ?, ?> selectSkuItemByGuid(final String guid) {
        return new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void param) {
                if (skuInfo == null || skuInfo.metadata == null)
                    return false;
                ArrayList<Sku.SkuItem> skuItems = skuInfo.metadata.skuItems;
                // Missing metadata, an empty color list or an empty guid all report false and
                // change nothing.
                if (skuItems == null || skuItems.isEmpty() || TextUtils.isEmpty(guid))
                    return false;
                for (int i = 0; i < skuItems.size(); i++) {
                    Sku.SkuItem item = skuItems.get(i);
                    if (item != null && guid.equals(item.guid)) {
                        selectedIndex = i;
                        selectedSkuItem = item;
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void deliverResult(Boolean found) {
                if (found && colorGrid != null && skuItemAdapter != null) {
                    // performItemClick goes through the grid's click listener, so selectedSkuItem,
                    // selectedIndex and the grid selection stay in step.
                    colorGrid.performItemClick(null, selectedIndex, skuItemAdapter.getItemId(selectedIndex));
                }
                super.deliverResult(found);
            }
        }.execute(null);
    }

}
