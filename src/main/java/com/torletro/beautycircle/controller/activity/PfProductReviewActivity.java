/*
 * Shows one product (SKU) with its reviews. onCreate reads the SKU id, item guid and source fields
 * from the launching intent, builds a review list for that SKU, then asks the network for the SKU
 * info. When the answer arrives, bindSkuInfo fills the header, picks a selected shade, binds the
 * shade grid and lays out the action buttons. The fields skuInfo, selectedIndex and
 * selectedSkuItem are shared by every click handler. Each analytics call goes through
 * ProductInfoEvent with the former page and source values taken from the intent, and a reload
 * follows an accepted result from the review editor.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PostListListener;
import com.torletro.beautycircle.controller.adapter.ReviewPostListAdapter;
import com.torletro.beautycircle.controller.adapter.SkuItemAdapter;
import com.torletro.beautycircle.controller.clflurry.ProductInfoEvent;
import com.torletro.beautycircle.controller.clflurry.RegisterEvent;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.pf.common.utility.DisplayUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.Toasts;

import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import w.AdapterView;
import w.HorizontalGridView;

public class PfProductReviewActivity extends BaseArcMenuActivity {
    private long skuId;
    private String itemGuid;
    private boolean fromYmk;
    /**
     * Null until the first network result is bound; the logging helpers check it before they send
     * any event.
     */
    private Sku.SkuInfo skuInfo;
    /**
     * Used to pick a shade when the intent's item guid matches none of the SKU items.
     */
    private Random random = new Random();
    private Sku.MetaData metaData;
    private Sku.SkuItem selectedSkuItem;
    /**
     * Index into metaData.skuItems of the shown shade, passed on to the write-review screen; it
     * stays 0 until an item is picked.
     */
    private int selectedIndex;
    private TextView productDesc;
    private View descExpandView;
    private HorizontalGridView colorItemsGrid;
    private SkuItemAdapter skuItemAdapter;

    /**
     * Set to "featureroom" when the screen was opened with the YMK flag; otherwise it comes from
     * the intent's former_page extra.
     */
    private String formerPage;
    private String sourceId;
    private RecyclerView recyclerView;
    private ReviewPostListAdapter followingPostAdapter;

    //Header layout
    private View addFirstReviewPanel;
    private View userReviewPanel;
    private View addFirstReviewButton;
    private ImageView productImage;
    private TextView skuItemName;

    /**
     * Only onStateChanged acts here; the review list calls it to switch the header between its two
     * panels.
     */
    private final PostListListener reviewListener = new PostListListener() {
        @Override
        public void onPostSelected(Post post) {}

        @Override
        public void onRefreshRequested() {}

        @Override
        public void onStateChanged(boolean hasData, boolean isLoading) {
            // The panels are looked up only after the adapter's first refresh in onCreate, so a
            // state change reported before that point is skipped by these null checks. With data,
            // the add-first-review panel shows and the user-review panel hides; with no data it is
            // the reverse.
            if (addFirstReviewPanel != null)
                addFirstReviewPanel.setVisibility(hasData ? View.VISIBLE : View.GONE);
            if (userReviewPanel != null)
                userReviewPanel.setVisibility(hasData ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onViewAttached(View view) {}

        @Override
        public void onError(int errorStringResId) {}

        @Override
        public void onEmpty() {}

        @Override
        public void onLoadingChanged(boolean enabled) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_pf_product_review);
        setupToolbar();
        setupViews();

        //get params from intent
        Intent intent = getIntent();
        // A missing extra leaves skuId at 0, and that value is still used for the review list and
        // the SKU request.
        this.skuId = intent.getLongExtra("bcSkuId", 0);
        this.itemGuid = intent.getStringExtra("itemGuid");
        this.fromYmk = intent.getBooleanExtra("isFromYMK", false);
        if (fromYmk) {
            this.formerPage = "featureroom";
        } else {
            this.formerPage = intent.getStringExtra("former_page");
        }
        this.sourceType = intent.getStringExtra("SourceType");
        this.sourceId = intent.getStringExtra("SourceId");

        //Setup product detail and following review views
        recyclerView = findViewById(R.id.bc_list_view);
        LinearLayout headerPanel = findViewById(R.id.bc_pf_header_layout);
        // Clearing the panel first leaves exactly one header in it, even if the layout already
        // held children.
        headerPanel.removeAllViews();
        // The recycler view is passed only to supply layout parameters; attachToRoot is false, so
        // the header is added to headerPanel instead.
        final View headerView = getLayoutInflater().inflate(R.layout.bc_view_header_product_review, recyclerView, false);
        headerPanel.addView(headerView, 0);

        final BiDirectionSwipeRefreshLayout refreshLayout = findViewById(R.id.bc_pull_to_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            // Pull-to-refresh only stops the spinner straight away; it neither reloads the reviews
            // nor the SKU info.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        // This must run after skuId is read from the intent, because the adapter is built for that
        // SKU.
        followingPostAdapter = new ReviewPostListAdapter(this, recyclerView, R.layout.bc_view_item_following_post, reviewListener, false, skuId);
        followingPostAdapter.refresh();
        // These lookups come after refresh(), so the listener may see nulls until here.
        addFirstReviewPanel = headerView.findViewById(R.id.add_first_review_panel);
        userReviewPanel = headerView.findViewById(R.id.user_review_panel);


        //Load and bind sku info
        loadSkuInfo();
        // The arc menu is set up last, after the header and list exist.
        initArcMenu(savedInstanceState);
    }

    /** The top bar: the back button and no title until the SKU's brand name is bound. */
    private void setupToolbar() {
        setTopBarTitle("");
        initTopBar();
    }

    /** The screen's own views before the lists: the server-mode notice (the arc menu comes last, in onCreate). */
    private void setupViews() {
        updateDemoServerNotice();
    }

    /**
     * Asynchronous: nothing is bound until the request finishes. Called from onCreate and again
     * after the review editor returns an accepted result.
     */
    private void loadSkuInfo() {
        Long userId = AccountManager.getUserId();
        NetworkProduct.getSkuInfo(this.skuId, userId).then(new PromisedTask.ResultCallback() {
            @Override
            protected void onDone(Object o) {
                onSkuInfoResult((NetworkProduct.GetSkuInfoResult) o);
            }

            protected void onSkuInfoResult(NetworkProduct.GetSkuInfoResult result) {
                // A null result, or one without results or metadata, is dropped and the header
                // keeps its previous state.
                if (result != null && result.results != null && result.results.metadata != null) {
                    // Skips binding and the show event once the activity is closing.
                    if (!isFinishing()) {
                        bindSkuInfo(result.results);
                        logShowEvent();
                    }
                }
            }
        });
    }

    /**
     * Binds the header from a new SKU info and also runs on each reload; it ends with the stats,
     * the shade grid and the buttons, in that order, because the buttons read the shade chosen
     * here.
     */
    private void bindSkuInfo(Sku.SkuInfo aSkuInfo){
        skuInfo = aSkuInfo;
        metaData = skuInfo.metadata;

        if(metaData != null && metaData.skuItems != null && !metaData.skuItems.isEmpty()){
            // The first item whose guid equals itemGuid becomes the selection; for example a guid
            // matching the third item sets selectedIndex to 2.
            if (itemGuid != null && !itemGuid.isEmpty()){
                for(int i = 0; i<metaData.skuItems.size(); i++){
                    Sku.SkuItem item = metaData.skuItems.get(i);
                    if (item != null && itemGuid.equals(item.guid)){
                        selectedIndex = i;
                        selectedSkuItem = item;
                        break;
                    }
                }
            }
            // When nothing matched, any item may be chosen: with 5 items nextInt(5) gives an index
            // from 0 to 4. A selection left from an earlier bind is kept instead.
            if (selectedSkuItem == null){
                selectedIndex = random.nextInt(metaData.skuItems.size());
                selectedSkuItem = Objects.requireNonNull(metaData.skuItems).get(selectedIndex);
            }

        }
        // Title bar binding
        getTopBar().setTitle(skuInfo.brandName);
        // Find and bind product review banner,
        // shown only if a promotion is provided
        ImageView bannerView = findViewById(R.id.product_review_banner);
        // The banner appears only when at least one promotion exists, and only the first
        // promotion's image and page are used.
        if (bannerView != null && metaData.promotion != null && !metaData.promotion.isEmpty()) {
            bannerView.setVisibility(View.VISIBLE);
            if (skuInfo.metadata != null && skuInfo.metadata.promotion != null && skuInfo.metadata.promotion.get(0) != null) {
                bannerView.setImageURI(skuInfo.metadata.promotion.get(0).img720);
            }

            if (skuInfo != null) {
                String sRating = (skuInfo.curRating != null ? skuInfo.curRating.toString() : null);
                // Logs that the banner was shown, with the user's own rating as text or null.
                new ProductInfoEvent("banner_show", formerPage, sourceType, sourceId, skuInfo.exSkuId, sRating);
            }
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read when clicked, from the metaData field, so a later reload changes which
                    // page opens.
                    Uri uri = metaData.promotion.get(0).page;
                    if (uri != null) {
                        Intents.openWebPage(PfProductReviewActivity.this, uri.toString(), 2);
                        logAction("banner");
                    }

                }
            });
        }

        TextView skuNameView = findViewById(R.id.product_review_sku_name);
        if (skuNameView != null) {
            skuNameView.setText(metaData.skuLongName);
        }

        // Kept in fields so the expand click handler can reach the description and the expand
        // button.
        productDesc = findViewById(R.id.product_desc);
        TextView tvDesc = productDesc;
        if ( tvDesc != null) {
            tvDesc.setText(metaData.description);
        }

        // Find and bind product description expend button
        descExpandView = findViewById(R.id.product_desc_expend);
        View vExpend = descExpandView;
        if (vExpend != null) {
            vExpend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expanding removes the line limit and the ellipsis and hides the button, so
                    // the description cannot be collapsed again.
                    productDesc.setMaxLines(Integer.MAX_VALUE);
                    productDesc.setEllipsize(null);
                    descExpandView.setVisibility(View.GONE);
                }
            });
        }

        // Kept in fields because bindSelectedSkuItem fills these two views each time the shade
        // changes.
        productImage = findViewById(R.id.product_image);
        skuItemName = findViewById(R.id.product_review_sku_item_name);

        View vRate = findViewById(R.id.my_rating_outer);
        if (vRate != null) {
            vRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Write a new review or edit the existing one
                    if (skuInfo.curPostId == null) {
                        // The rating row passes false as the second argument, while the
                        // add-first-review and review buttons pass true.
                        Intents.startWriteReview(PfProductReviewActivity.this, false, skuInfo, selectedIndex);
                    } else {
                        Intents.startEditReview(PfProductReviewActivity.this, skuInfo.curPostId, null, skuInfo.id, skuInfo);
                    }
                    // The rate_this event is logged after the editor is launched and carries the
                    // rating the user had before editing.
                    if (skuInfo != null) {
                        String sRating = (skuInfo.curRating != null ? skuInfo.curRating.toString() : null);
                        new ProductInfoEvent("rate_this", formerPage, sourceType, sourceId, skuInfo.exSkuId, sRating);
                    }
                }
            });
        }

        addFirstReviewButton = findViewById(R.id.add_first_review);
        if (addFirstReviewButton != null) {
            addFirstReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Write a new review or edit the existing one
                    if (skuInfo.curPostId == null) {
                        Intents.startWriteReview(PfProductReviewActivity.this, true, skuInfo, selectedIndex);
                    } else {
                        Intents.startEditReview(PfProductReviewActivity.this, skuInfo.curPostId, null, skuInfo.id, skuInfo);
                    }
                    logAction("review");
                }
            });
        }

        // bindPurchaseButtons must come after the selection above, since it reads selectedSkuItem.
        bindReviewStats();
        bindSkuItems();
        bindPurchaseButtons();
    }

    /**
     * A missing reviewer count counts as zero.
     */
    private int getReviewerCount() {
        return skuInfo.reviewerCount != null ? skuInfo.reviewerCount.intValue() : 0;
    }

    /**
     * The average is ratingCount divided by reviewerCount; for example 42 over 10 reviewers shows
     * "4.2/5". With zero reviewers the average panel is hidden and no division happens.
     */
    private void bindReviewStats(){
        View vAvg = findViewById(R.id.reviewers_outer);
        TextView tCount = findViewById(R.id.reviewers_number);
        TextView tAvg = findViewById(R.id.reviewers_rating);
        if (tCount != null && tAvg != null && skuInfo.ratingCount != null) {
            int reviewerCount = getReviewerCount();
            // The plural form is chosen from the same count that is shown in the text.
            tCount.setText(getResources().getQuantityString(R.plurals.bc_product_reviews, reviewerCount, Integer.valueOf(reviewerCount)));
            if (reviewerCount > 0) {
                float scoreAvg = (float)skuInfo.ratingCount / reviewerCount;
                tAvg.setText( String.format(Locale.US, "%.1f/5", scoreAvg) );
                vAvg.setVisibility(View.VISIBLE);
            } else {
                vAvg.setVisibility(View.GONE);
            }
        }

        View vStar = findViewById(R.id.rating_icon);
        TextView tScore = findViewById(R.id.my_rating);
        TextView tTitle = findViewById(R.id.my_rating_title);
        View vInfo = findViewById(R.id.my_rating_first);
        if (tScore != null && tTitle != null && vStar != null && vInfo != null) {

            // With the user's own rating, it shows as an italic "n/5" with the star selected.
            // Without it, the first-rating hint shows only when the SKU has no reviewers at all.
            if (skuInfo.curRating != null) {
                tTitle.setText(R.string.bc_product_review_your_rating);
                tScore.setText(String.format(Locale.US, "%d/5", skuInfo.curRating));
                tScore.setVisibility(View.VISIBLE);
                tScore.setTypeface(null, Typeface.ITALIC);
                vInfo.setVisibility(View.GONE);
                vStar.setSelected(true);
            } else {
                tTitle.setText(R.string.bc_product_review_no_rating);
                tScore.setVisibility(View.GONE);
                vInfo.setVisibility(getReviewerCount() > 0 ? View.GONE : View.VISIBLE);
                vStar.setSelected(false);
            }
        }
    }

    /**
     * The item layout is chosen from the first SKU item, and that one layout is used for the whole
     * grid.
     */
    private void bindSkuItems() {
        colorItemsGrid = findViewById(R.id.color_items);
        if (colorItemsGrid != null && metaData.skuItems != null && !metaData.skuItems.isEmpty()) {
            skuItemAdapter = new SkuItemAdapter(this, SkuItemAdapter.getLayoutResId(metaData.skuItems.get(0)));
            skuItemAdapter.addAll(metaData.skuItems);
            colorItemsGrid.setAdapter(skuItemAdapter);

            // Set grid interaction: single choice
            colorItemsGrid.setChoiceMode(1);
            colorItemsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap changes the shared selection, so the buttons' click handlers, which
                    // read selectedSkuItem when clicked, open the new shade's links.
                    selectedIndex = position;
                    selectedSkuItem = skuItemAdapter.getItem(position);
                    colorItemsGrid.setSelection(selectedIndex);
                    bindSelectedSkuItem();
                    logAction("color_details");
                }
            });

            // The range check guards against an index outside the adapter before the item is
            // checked.
            if (selectedIndex >= 0 && selectedIndex < skuItemAdapter.getCount()) {
                colorItemsGrid.setItemChecked(selectedIndex, true);
                colorItemsGrid.setSelection(selectedIndex);
            }
            // The image and name are bound even when no index was checked.
            bindSelectedSkuItem();
        }
    }

    /**
     * Uses the selected item's image, falling back to the SKU's image when the item has none or
     * none is selected. It stores the item's guid in itemGuid, so a later reload selects the same
     * shade again.
     */
    private void bindSelectedSkuItem() {
        if (productImage != null && skuItemName != null) {
            if (selectedSkuItem == null) {
                productImage.setImageURI(skuInfo.imgOri);
            } else {
                if (selectedSkuItem.imgOri != null)
                    productImage.setImageURI(selectedSkuItem.imgOri);
                else
                    productImage.setImageURI(skuInfo.imgOri);
                skuItemName.setText(selectedSkuItem.nameL);
                itemGuid = selectedSkuItem.guid;
            }
        }
    }

    /**
     * The review button is always wired; the others are shown in the order try-it, purchase,
     * consultation, locate store, more info, stopping once three buttons, the review button
     * included, are visible. For example, with try-it hidden and both purchase and consultation
     * links set, the count reaches 3 and the store and info buttons stay untouched.
     */
    private void bindPurchaseButtons() {
        View btnReview = findViewById(R.id.product_btn_review);
        if (btnReview == null)
            return;
        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v6) {
                // The source is recorded before the sign-in prompt, which may start registration.
                RegisterEvent.source = "input_review";
                // An account token is required first; on success the user's existing review is
                // edited, or a new one is started.
                AccountManager.requestAccountToken(PfProductReviewActivity.this,
                        DisplayUtils.getString(R.string.bc_promote_register_title_write_posts),
                        new AccountManager.AccountCallback(){
                            @Override
                            public void onSuccess(String accessToken) {
                                if (skuInfo.curPostId == null) {
                                    Intents.startWriteReview(PfProductReviewActivity.this, true, skuInfo, selectedIndex);
                                } else {
                                    Intents.startEditReview(PfProductReviewActivity.this, skuInfo.curPostId, null, skuInfo.id, skuInfo);
                                }
                                logAction("review");
                            }

                            @Override
                            public void onFail() {
                                Toasts.showText("getAccountToken Fail");
                            }

                            @Override
                            public void onCancel() {
                                Toasts.showText("getAccountToken Cancel");
                            }
                        });
            }
        });

        // The review button's listener is set even when no SKU info is bound yet; the counts and
        // the other buttons need it.
        if (skuInfo == null)
            return;
        TextView btnReviewCount = btnReview.findViewById(R.id.product_btn_review_count);
        btnReviewCount.setText(String.format(Locale.US, "(%s)", skuInfo.getReviewerCountText()));

        int buttonCount = 1;
        View btnTryIt = findViewById(R.id.product_btn_try_it);
        // Try-it needs a non-empty link and is never offered when the screen was opened from YMK.
        if (selectedSkuItem.tryLink != null && !Uri.EMPTY.equals(selectedSkuItem.tryLink) && !fromYmk) {
            buttonCount++;
            btnTryIt.setVisibility(View.VISIBLE);
            btnTryIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intents.openUri(PfProductReviewActivity.this, selectedSkuItem.tryLink, null, null);
                    if (skuInfo != null) {
                        // Reports the try to the server in addition to opening the link.
                        NetworkProduct.trySku(skuInfo.id);

                        String sRating = (skuInfo.curRating != null ? skuInfo.curRating.toString() : null);
                        new ProductInfoEvent("try_it", formerPage, sourceType, sourceId, skuInfo.exSkuId, sRating);
                    }
                }
            });
        }

        // The try count text is filled even when the try-it button stays hidden.
        TextView btnTryItCount = btnTryIt.findViewById(R.id.product_btn_try_it_count);
        btnTryItCount.setText(String.format(Locale.US, "(%s)", skuInfo.getTryCountText()));

        View btnPurchase = findViewById(R.id.product_btn_purchase);
        if (selectedSkuItem.buyLink != null && !Uri.EMPTY.equals(selectedSkuItem.buyLink)) {
            buttonCount++;
            btnPurchase.setVisibility(View.VISIBLE);
            btnPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase link gets the source parameters added before it opens.
                    Intents.openUri(PfProductReviewActivity.this, appendSourceParams(selectedSkuItem.buyLink), null, null);
                    logAction("purchase");
                }
            });
        }
        // A third visible button ends the layout, so later links are not considered.
        if (buttonCount >= 3) {
            return;
        }

        View btnConsultation = findViewById(R.id.product_btn_consultation);
        if (selectedSkuItem.conLink != null && !Uri.EMPTY.equals(selectedSkuItem.conLink)) {
            buttonCount++;
            btnConsultation.setVisibility(View.VISIBLE);
            btnConsultation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (skuInfo != null) {
                        String sRating = (skuInfo.curRating != null ? skuInfo.curRating.toString() : null);
                        new ProductInfoEvent("consultation", formerPage, sourceType, sourceId, skuInfo.exSkuId, sRating);

                        Intents.openUri(PfProductReviewActivity.this, appendSourceParams(selectedSkuItem.conLink), null, null);
                    }
                }
            });
        }
        if (buttonCount >= 3) {
            return;
        }

        View btnLocateStore = findViewById(R.id.product_btn_locate_store);
        if (selectedSkuItem.storeLink != null && !Uri.EMPTY.equals(selectedSkuItem.storeLink)) {
            buttonCount++;
            btnLocateStore.setVisibility(View.VISIBLE);
            btnLocateStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.openUri(PfProductReviewActivity.this, selectedSkuItem.storeLink, null, null);
                }
            });
        }
        if (buttonCount >= 3) {
            return;
        }

        View btnMoreInfo = findViewById(R.id.product_btn_more_info);
        if (selectedSkuItem.infoLink != null && !Uri.EMPTY.equals(selectedSkuItem.infoLink)) {
            btnMoreInfo.setVisibility(View.VISIBLE);
            btnMoreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.openUri(PfProductReviewActivity.this, selectedSkuItem.infoLink, null, null);
                }
            });
        }
    }

    /**
     * Uses HttpRequest to add SourceType "product_info" and SourceId set to the selected item's
     * guid as fields, then parses the built URL back into a Uri.
     */
    private Uri appendSourceParams(Uri url) {
        HttpRequest request = new HttpRequest(url.toString());
        request.addFormField("SourceType", "product_info");
        request.addFormField("SourceId", selectedSkuItem.guid);
        return Uri.parse(request.buildUrl());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled; either of the two listed result codes triggers a
        // fresh SKU info load.
        switch (requestCode) {
            case 48172:
                if (resultCode == Activity.RESULT_OK || resultCode == 48257) {
                    loadSkuInfo();
                }
                break;
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // The back action is logged after the base handling, and the method always reports it as
        // handled.
        super.handleBackPressed();

        logAction("back");

        return true;
    }

    /**
     * Sends the average rating as text, or "0.0" when either count is missing; for example a
     * ratingCount of 9 over 2 reviewers sends "4.5".
     */
    private void logShowEvent() {
        if (skuInfo != null){
            float avg_rating = 0f;
            if (skuInfo.ratingCount != null && skuInfo.reviewerCount != null)
                avg_rating = (float)skuInfo.ratingCount / skuInfo.reviewerCount;
            new ProductInfoEvent("show", formerPage, sourceType, sourceId, skuInfo.exSkuId, Float.toString(avg_rating));
        }
    }

    /**
     * Attaches the user's own rating, or null when they have not rated.
     */
    public void logAction(String act){
        if (skuInfo != null) {
            String sRating = (skuInfo.curRating != null ? Integer.toString(skuInfo.curRating) : null);
            new ProductInfoEvent(act, formerPage, sourceType, sourceId, skuInfo.exSkuId, sRating);
        }
    }

    /**
     * Same event as logAction, but with a value given by the caller instead of the user's rating.
     */
    public void logActionWithValue(String act, String var){
        if (skuInfo != null) {
            new ProductInfoEvent(act, formerPage, sourceType, sourceId, skuInfo.exSkuId, var);
        }
    }

    /**
     * On the first resume skuInfo is still null, so both events are dropped there; the first show
     * event comes from loadSkuInfo instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logShowEvent();
        logAction("banner_show");
        // Lets the review list count its reviews as shown again after each return to this screen.
        followingPostAdapter.resetReviewShown();
    }
}
