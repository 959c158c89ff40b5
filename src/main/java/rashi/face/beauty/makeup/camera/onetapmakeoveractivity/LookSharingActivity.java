/*
 * Lets the user post the look currently being edited with a title, a category and tags, showing a
 * thumbnail and the look's details while doing so. onCreate checks that the kernel is ready, then
 * initialize wires the views, loads the thumbnail and fetches the category list. The share button
 * runs three checks and then requests an account token with a LookShareCallback. That callback
 * exports the look details, uploads the look-effect file when needed, and builds the post in
 * shareLook, which opens the share screen. The busyIndicator, runningTask, sharing and posted
 * fields are shared by all of these steps, and endBusy is the one place that resets the busy
 * state.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.controller.adapter.TagAdapters;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.controller.clflurry.PostEventSource;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.LookType;
import com.torletro.beautycircle.model.network.LookNetwork;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.android.ActivityListener;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangupFilters;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewChain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeover.clflurry.YMKShareLooksEvent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelaccess.KernelAccess;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.Stylist;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import rashi.face.beauty.makeup.camera.onetapmakeover.pages.editview.savemylook.DetailAdapter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.LookDetailExporter;
import rashi.face.beauty.makeup.camera.onetapmakeover.template.PanelDataCenter;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.BusyIndicator;
import rashi.face.beauty.makeup.camera.onetapmakeover.unit.event.ContestUnit;

import ui.dialogs.AlertDialog;
import ui.dialogs.OnBackPressedListener;

public class LookSharingActivity extends BaseFragmentActivity {
    private EditText titleEdit;
    private TextView categoryName;
    private ListView categoryMenu;
    private CategoryAdapter categoryAdapter;
    private String guid;
    /**
     * Stays NONE when the intent has no LOOK_TYPE extra; it is passed unchanged to
     * LookShareCallback and used for the details export.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;
    /**
     * Is -1 when the intent has no ContestID extra, and isContest compares against that same
     * value.
     */
    private long contestId;
    private String contestTitle;
    private String contestDescription;
    /**
     * Set by shareLook right after it launches the share screen, so the next onStart finishes this
     * activity.
     */
    private boolean posted;
    /**
     * Stops shareLook from launching a second post while one is in flight; onActivityResult clears
     * it for request code 48166.
     */
    private boolean sharing;
    /**
     * Holds the session opened by the latest beginBusy call; each call replaces it, and endBusy
     * closes whichever one it holds.
     */
    private BusyIndicator busyIndicator;
    /**
     * Holds the last network task started here, either the category listing or the file upload, so
     * that endBusy can cancel it.
     */
    private PromisedTask<?, ?, ?> runningTask;
    private RecyclerView postTagsView;
    /**
     * Replaced as a whole by setTags; the same list feeds the tag adapter, the tag picker and the
     * post keywords.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private View clickMask;
    private View arrowDown;
    private View shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_sharing);
        // When the kernel is not ready, the activity finishes and opens LauncherActivity;
        // returning here skips initialize, which reads edit data from KernelAccess.
        if (finishIfNotInitialized())
            return;
        initialize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeated on every start, not only on creation, so coming back to this screen without a
        // ready kernel also goes to the launcher.
        finishIfNotInitialized();
        if (posted) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK under request code 48169 with a non-null "smartTags" list replaces the
        // tags; any other result leaves them as they are.
        if (requestCode == 48169 && resultCode == RESULT_OK) {
            ArrayList<String> smartTags = data.getStringArrayListExtra("smartTags");
            if (smartTags != null) {
                setTags(smartTags);
            }
        } else if (requestCode == 48166) {
            sharing = false;
        }
    }

    @Override
    public void handleBackPress() {
        // If tryAcquireBackPress takes the press, nothing else runs; otherwise default back
        // handling runs, then endBusy closes the indicator and cancels runningTask.
        if (tryAcquireBackPress())
            return;
        super.handleBackPress();
        endBusy();
    }

    private void initialize() {
        // Reset each time the screen is set up; the title focus listener sets it to true on the
        // first focus change.
        YMKShareLooksEvent.setChangeTitle(false);
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHOW.getName()).send();

        guid = getIntent().getStringExtra("Guid");
        if (getIntent().hasExtra("LOOK_TYPE")) {
            lookType = PanelDataCenter.LookType.parse(getIntent().getStringExtra("LOOK_TYPE"));
        }
        contestId = getIntent().getLongExtra("ContestID", -1);
        contestTitle = getIntent().getStringExtra("ContestTitle");
        contestDescription = getIntent().getStringExtra("ContestDescription");
        // Contest mode swaps the heading and description text, and for a photo contest it also
        // hides the category row.
        if (isContest()) {
            ((TextView) findViewById(R.id.share_your_look)).setText(R.string.contest_submission);
            ((TextView) findViewById(R.id.descriptionText)).setText(R.string.share_to_beauty_circle_look_contest);
            if (ContestUnit.isPhotoContest())
                findViewById(R.id.look_category).setVisibility(View.GONE);
        }

        // Opens its own busy session while the bitmap loads.
        loadThumbnail();

        // event handler for back-key
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Show detail of this look for save my look.
        DetailAdapter adapter = new DetailAdapter(this, KernelAccess.getEditData());
        adapter.setEnabled(false);
        LookDetailExporter.addAllViews(adapter, (ViewGroup) findViewById(R.id.details_layout));

        // event handler for sharing the look
        shareButton = findViewById(R.id.share_to);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // beginBusy makes the share button unclickable first; each failed check below
                // calls endBusy to restore it.
                beginBusy();

                // The checks run in order (empty title, no network, no general modes in the edit
                // data), and the first one that fails shows its dialog.
                if (titleEdit.getText().toString().isEmpty()) {
                    new AlertDialog.StyledBuilder(LookSharingActivity.this).useNoTitleStyle().setMessage(R.string.save_my_look_empty_name_warning).setPositiveButton(R.string.dialog_Ok, null).show();
                    endBusy();
                } else if (!YMKNetworkAPI.isNetworkAvailable()) {
                    new AlertDialog.StyledBuilder(LookSharingActivity.this).useNoTitleStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.dialog_Ok, null).show();
                    endBusy();
                } else if (KernelAccess.getEditData().getGeneralModes().isEmpty()) {
                    new AlertDialog.StyledBuilder(LookSharingActivity.this).useNoTitleStyle().setMessage(R.string.post_unsuccessdul_please_try_again).setPositiveButton(R.string.dialog_Ok, null).show();
                    endBusy();
                } else {
                    // Sends the share event with the shown category name and the tag count; for
                    // example, two tags send 2.
                    new YMKShareLooksEvent(YMKShareLooksEvent.Operation.SHARE.getName(), categoryName.getText().toString(), tags.size()).send();
                    // A listener that unregisters itself in onEvent and then ends the busy state,
                    // so it acts at most once.
                    new ActivityListener(LookSharingActivity.this) {
                        @Override
                        protected void onEvent() {
                            unregister();
                            endBusy();
                        }
                    };

                    // Sets a static analytics source before the token request, so it applies
                    // beyond this activity.
                    PostEventSource.source = "create_post_ymk";
                    // The callback's onFail and onCancel end the busy state; the sharing path runs
                    // through its prepareLook, uploadLookEffect and shareLook overrides.
                    AccountManager.requestAccountToken(LookSharingActivity.this, ResourceUtils.getString(R.string.bc_promote_register_title_upload_look), new LookShareCallback(LookSharingActivity.this, guid, lookType));
                }
            }
        });

        titleEdit = (EditText) findViewById(R.id.about);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The first focus change, whether gained or lost, empties the field once, so prefilled
            // text, including a contest title set below, is wiped.
            private boolean cleared;

            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Runs on every focus change, in both directions, marking the title as changed and
                // sending the event.
                YMKShareLooksEvent.setChangeTitle(true);
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.POST_TITLE.getName()).send();
                if (!cleared) {
                    titleEdit.getText().clear();
                    cleared = true;
                }
                if (v == titleEdit && !hasFocus) {
                    // Hide virtual-button when EditText lost focus
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });

        // Prefills the title only when the contest title is non-empty.
        if (!TextUtils.isEmpty(contestTitle)) {
            titleEdit.setText(contestTitle);
        }

        arrowDown = findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YMKShareLooksEvent(YMKShareLooksEvent.Operation.CATEGORY.getName()).send();
                showCategoryMenu();
            }
        });

        clickMask = findViewById(R.id.click_mask);
        clickMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCategoryMenu();
            }
        });

        categoryMenu = (ListView) findViewById(R.id.category_menu);
        categoryMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking an item updates the adapter's selection and the label, then closes the
                // menu; shareLook later reads that selection for lookTypeId.
                LookType type = ((LookType) categoryMenu.getAdapter().getItem(position));
                categoryAdapter.setSelectedPosition(position);
                categoryName.setText(type.name);
                hideCategoryMenu();
            }
        });

        postTagsView = (RecyclerView) findViewById(R.id.post_tags_menu);
        postTagsView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            // A single tap anywhere on the tag list opens the tag picker; onInterceptTouchEvent
            // only feeds the detector and returns the parent's result, so the list still gets its
            // touches.
            private final GestureDetector gestureDetector = new GestureDetector(postTagsView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    openTagSelection();
                    return true;
                }
            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                return super.onInterceptTouchEvent(rv, e);
            }
        });

        findViewById(R.id.add_tag_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTagSelection();
            }
        });

        // The menu starts hidden; it only has items once initializeCategory's request gives it an
        // adapter.
        hideCategoryMenu();
        initializeCategory();
    }

    /**
     * Each call opens a new session and overwrites busyIndicator. The back view stays touchable,
     * and a back press on the indicator is routed to the activity's onBackPressed.
     */
    void beginBusy() {
        shareButton.setClickable(false);
        busyIndicator = (BusyIndicator) openDefaultSession();
        busyIndicator.setTouchableViews(ViewChain.of(findViewById(R.id.back)));

        busyIndicator.setCancelable(true);
        busyIndicator.setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                LookSharingActivity.this.onBackPressed();
                return false;
            }
        });
    }

    /**
     * Re-enables the share button, closes the current indicator if there is one, and cancels
     * runningTask if set. It is called on every failure, cancel and completion path.
     */
    void endBusy() {
        // Restore for next action
        shareButton.setClickable(true);
        if (busyIndicator != null) {
            busyIndicator.close();
        }
        if (runningTask != null) {
            runningTask.cancel(false);
        }
    }

    /**
     * Builds a new adapter so the list shows whatever tags now holds.
     */
    private void updateTagsAdapter() {
        TagAdapters.SmartTagAdapter adapter = new TagAdapters.SmartTagAdapter(this, tags);
        postTagsView.setAdapter(adapter);
    }

    private boolean isContest() {
        return contestId != -1;
    }

    private void loadThumbnail() {
        // This session is not stored in busyIndicator; both outcomes below close it through
        // hideBusyIndicator.
        openDefaultSession();

        FutureUtils.attach(Stylist.getInstance().loadBitmap(HangupFilters.forActivity(this), false), new DefaultFutureCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                ((ImageView)findViewById(R.id.image)).setImageBitmap(result);
                hideBusyIndicator();
            }

            @Override
            public void onFailure(Throwable t) {
                // On failure the image stays empty and the error is logged.
                Log.e("LookSharingActivity", "getMyLookThumbnail", t);
                hideBusyIndicator();
            }
        });
    }

    private void initializeCategory() {
        categoryName = (TextView) findViewById(R.id.category_name);
        // Stays blank until the list arrives, and stays blank if the list comes back empty.
        categoryName.setText(null);
        // Shows the indicator while listing, and the task is kept in runningTask so that a back
        // press cancels it.
        beginBusy();

        runningTask = LookNetwork.listLookTypes().then(new PromisedTask.ResultCallback<NetworkCommon.PageResult<LookType>>() {

            @Override
            protected void onError(int errCode) {
                super.onError(errCode);
                Log.d("LookSharingActivity", "initializeCategory::errorCode=" + errCode);
                endBusy();
            }

            @Override
            protected synchronized void onDone(NetworkCommon.PageResult<LookType> result) {
                // The adapter is created even for an empty result, so categoryAdapter becomes
                // non-null with a count of 0, and the early return leaves the menu without an
                // adapter. This is why shareLook checks the count.
                endBusy();

                categoryAdapter = new CategoryAdapter(result.results);
                if (CollectionUtils.isEmpty((Collection) result.results)) {
                    return;
                }

                // Selects the first type by default; for example, a result of [A, B] shows A.
                categoryAdapter.setSelectedPosition(0);
                categoryMenu.setAdapter(categoryAdapter);
                categoryName.setText(categoryAdapter.getSelectedItem().name);
            }
        });
    }

    private void showCategoryMenu() {
        // Show click-mask for force user select a lookType
        clickMask.setVisibility(View.VISIBLE);
        categoryMenu.setVisibility(View.VISIBLE);
        arrowDown.setActivated(true);

        // Sets the menu's top margin to the window y-position of look_details; for example, a view
        // at y=420 gives a top margin of 420.
        View view = findViewById(R.id.look_details);
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryMenu.getLayoutParams();
        params.setMargins(0, loc[1], 0, 0);
        categoryMenu.setLayoutParams(params);
    }

    private void hideCategoryMenu() {
        clickMask.setVisibility(View.GONE);
        categoryMenu.setVisibility(View.GONE);
        arrowDown.setActivated(false);
    }

    private boolean finishIfNotInitialized() {
        // Returns true when the activity was finished, so callers stop.
        boolean init = KernelAccess.isReady();
        if (!init) {
            Log.e("LookSharingActivity", "Cake.isSessionInitialized() is false", new Throwable());
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
        }
        return !init;
    }

    private void setTags(ArrayList<String> newTags) {
        // Replaces the list reference; the add-tag hint is visible only while the list is empty.
        tags = newTags;
        updateTagsAdapter();
        findViewById(R.id.add_tag_hint).setVisibility(tags.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openTagSelection() {
        new YMKShareLooksEvent(YMKShareLooksEvent.Operation.ADD_TAGS.getName()).send();
        // Passes the current tag list to the picker.
        Intents.openSmartTags(this, tags);
    }

    /**
     * Wraps a list of look types plus a selected index. getSelectedItem does not check bounds, so
     * on an empty list it throws IndexOutOfBoundsException from List.get.
     */
    private static final class CategoryAdapter extends BaseAdapter {
        private final List<LookType> items;
        private int selectedPosition;

        public CategoryAdapter(List<LookType> items) {
            this.items = items;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public LookType getSelectedItem() {
            return getItem(selectedPosition);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public LookType getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and inflates only otherwise; each row shows the
            // type's name.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.view_item_share_look_category, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.category_name)).setText(getItem(position).name);
            return convertView;
        }
    }

    private class LookShareCallback extends ContestUnit.ContestLookShareTask {
        /**
         * Built from the hosting activity; its pass() gates the continuations below, so when it
         * fails the chain stops before sharing.
         */
        private final HangupFilters.HangupFilter checker = HangupFilters.forActivity(this.activity);

        LookShareCallback(Activity activity, String guid, PanelDataCenter.LookType lookType) {
            super(activity, guid, lookType);
        }

        @Override
        public void prepareLook() {
            // Exports the details of the current edit data into lookTemplate. A photo contest then
            // shares without an upload, and everything else goes through uploadLookEffect. A
            // failure logs and ends the busy state.
            FutureUtils.attach(LookDetailExporter.exportLookDetails(lookGuid, lookType, activity, KernelAccess.getEditData()), HangupFilters.wrapCallback(checker, new DefaultFutureCallback<LookDetailExporter.ExportResult>() {
                @Override
                public void onSuccess(LookDetailExporter.ExportResult result) {
                    lookTemplate = result;
                    if (isContest() && ContestUnit.isPhotoContest()) {
                        shareLook((Uri) null);
                    } else {
                        uploadLookEffect();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("LookSharingActivity", "getMyLookImage", t);
                    endBusy();
                }
            }));
        }

        @Override
        protected void uploadLookEffect() {
            // A complete template needs no upload and is shared at once with a null URL.
            if (lookTemplate.isComplete()) {
                shareLook((Uri) null);
                return;
            }

            NetworkFile.FileAttachment uploadInfo;
            final FileMetadata metadata = new FileMetadata();
            uploadInfo = NetworkFile.createAttachment(lookTemplate.template, metadata);
            // When there is no attachment or the checker fails, this returns without uploading or
            // sharing.
            if (uploadInfo == null || !checker.pass()) {
                return;
            }

            // Uploads the template as a LookEffect using the inherited account token and keeps the
            // task in runningTask so endBusy can cancel it. run shares with the uploaded
            // originalUrl only when the result is non-null and the checker passes; errors end the
            // busy state.
            runningTask = NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, uploadInfo).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
                @Override
                public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult fileResult) {
                    if (fileResult != null && checker.pass()) {
                        shareLook(fileResult.originalUrl);
                    }
                    return fileResult;
                }

                @Override
                public void onError(int errCode) {
                    super.onError(errCode);
                    endBusy();
                }
            });
        }

        @Override
        protected void shareLook(Uri videoUrl) {
            // A second call while sharing is true returns at once, so only one share screen is
            // launched.
            if (sharing) {
                return;
            }
            sharing = true;

            ShareInActivity.ShareInParam param = new ShareInActivity.ShareInParam();
            param.title = titleEdit.getText().toString();
            param.description = contestDescription;
            param.imageUri = lookTemplate.imageUrl;
            param.subImageUriList = new ArrayList<>();
            param.postType = "NORMAL";
            param.keywords = tags;
            param.showCreatedPost = true;
            // With an upload URL or a complete template, this becomes a YMK_LOOK post with detail
            // sub-images, a look URL and the type id. Otherwise it stays a NORMAL post with only
            // the main image; for example, a photo contest with an incomplete template posts
            // NORMAL.
            if (videoUrl != null || lookTemplate.isComplete()) {
                addSubImage(param, lookTemplate.lookDetailsPath);
                addSubImage(param, lookTemplate.productDetailsPath);

                param.extLookUrl = buildLookUrl(videoUrl);
                param.postType = "YMK_LOOK";
                // Set only once the category list has loaded with at least one type.
                if (categoryAdapter != null && categoryAdapter.getCount() > 0) {
                    param.lookTypeId = categoryAdapter.getSelectedItem().id;
                }
            }
            // Every post is sent with the SELFIE category type, whichever branch was taken above.
            param.categoryType = "SELFIE";
            // Contest posts carry contestId and set the static source to "contest"; other posts
            // use "result_page".
            if (isContest()) {
                param.contestId = contestId;
                BC_CreatePost_From_UsageEvent.source = "contest";
            } else {
                BC_CreatePost_From_UsageEvent.source = "result_page";
            }
            param.noResizeSubPost = true;
            param.premLook = lookTemplate.purchased;

            Intents.launchShareIn(LookSharingActivity.this, null, param);
            // Set only after the launch, so the share screen is open before onStart can close this
            // activity.
            posted = true;
        }

        @Override
        public void onFail() {
            // A failed token request only logs and ends the busy state, leaving the form as it was
            // for another try.
            Log.d("LookSharingActivity", "Get AccountToken Fail");
            endBusy();
        }

        @Override
        public void onCancel() {
            // A cancelled token request is handled like a failure: it logs and re-enables the
            // share button.
            Log.d("LookSharingActivity", "Get AccountToken Cancel");
            endBusy();
        }
    }
}
