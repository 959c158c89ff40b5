/*
 * Lets the user pick contacts or groups and forwards to them any chat messages passed in the
 * launching intent, plus images or videos shared from other apps, with optional text. onCreate
 * wires the views and adds the multi-select people picker. Only after storage permission is
 * granted does it read the intent into forwardMessages, externalImages and externalVideos. A long
 * click switches the picker into edit mode, which is tracked only by editLayout's visibility.
 * Tapping done runs a ForwardMessageTask on a pool thread, which resolves each target to a Group
 * (creating rooms for users), sends everything and finishes the activity; dismissing the progress
 * dialog cancels it.
 */
package com.torletro.you.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.you.AppInitializer;
import com.torletro.you.R;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.DatabaseManager;
import com.torletro.you.UserSession;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.chat.ChatManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.fragment.MessageInputFragment;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.pages.photoimport.VideoImporter;
import com.torletro.you.pages.photoimport.VideoItem;
import com.torletro.you.utility.StringUtils2;
import com.torletro.you.utility.Permission.PermissionHelper2;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.LogErrorConsumer;
import com.pf.common.utility.FileUtils2;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ForwardActivity extends BaseFragmentActivity {

    private static final String LOG_TAG = ForwardActivity.class.getSimpleName();
    private View backButton;
    private EditText searchEditText;
    private View searchTextLayout;
    private View editLayout;
    private View editCancelButton;
    private Button doneButton;
    private TextView titleView;
    private View doneView;

    private MessageInputFragment messageInputFragment;
    private SearchPeopleFragment searchPeopleFragment;

    /**
     * Replaced as a whole by the intent's list in initForwardContent, and forwarded to every
     * target group after the media and text.
     */
    private List<MessageObj> forwardMessages = new ArrayList<>();
    /**
     * Images shared from outside, filled only once storage permission is granted; each target
     * group receives all of them.
     */
    private List<ImageItem> externalImages = new ArrayList<>();
    /**
     * Videos shared from outside, filled only once storage permission is granted; each target
     * group receives all of them.
     */
    private List<VideoItem> externalVideos = new ArrayList<>();

    /**
     * Used by CreateChatRoomCallable to create rooms for user targets, and released in onDestroy.
     */
    private FriendsManager groupManager;
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently started forward, so dismissListener can cancel it.
     */
    private ForwardMessageTask forwardTask;
    /**
     * Entries passed to the picker as ExcludeList: the group from the excludeGroup extra and, for
     * a Dual group, its friend.
     */
    private ArrayList<SearchPeopleData> excludeList = new ArrayList<>();

    /**
     * Intent content is read only after this permission is held.
     */
    private static final List<String> SHARE_PERMISSIONS = ImmutableList.of(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters with the whole current text on every change, not just the edited part.
            searchPeopleFragment.applyFilter(s.toString());
        }
    };

    private MessageInputFragment.MessageInputListener messageInputListener = new MessageInputFragment.MessageInputListener() {
        @Override
        public void onAction(String actionName, Map<String, Object> payload) {
            // Only the sendText action carrying a text entry forwards anything; other actions, or
            // a payload without text, are ignored.
            if (actionName.equals("sendText")) {
                if (payload.containsKey("text")) {
                    String text = (String) payload.get("text");
                    forwardMessage(text);
                }
            }
        }
    };

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Empty text means sendToGroups sends no text message, only the shared media and the
            // forwarded messages.
            forwardMessage("");
        }
    };

    private View.OnClickListener editDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Always leave editing mode after the done button is clicked.
            searchPeopleFragment.resolveSelection();
            // Done and cancel restore the same view state, but only done calls resolveSelection
            // first; cancel skips it.
            searchPeopleFragment.showExcludingContacts();
            hideEditLayout();
            showSearchText();
            updateTitle();
            showMessageInput();
        }
    };

    private View.OnClickListener editCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchPeopleFragment.showExcludingContacts();
            hideEditLayout();
            showSearchText();
            updateTitle();
            showMessageInput();
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Enters edit mode once; further long clicks while editLayout is visible change
            // nothing, but still return true so the long click counts as handled.
            if (!isEditMode()) {
                searchPeopleFragment.showSelectableContacts();
                hideMessageInput();
                showEditLayout();
                hideSearchText();
                updateTitle();
                updateDoneButton();
            }
            return true;
        }
    };

    private SearchPeopleFragment.SelectionListener searchPeopleListener = new SearchPeopleFragment.SelectionListener() {
        @Override
        public void onSelectionChanged(SearchPeopleData searchPeopleData, boolean added) {
            // Keeps the done button's count and enabled state in step with each selection change.
            updateDoneButton();
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The dialog is dismissed by the user (it is cancelable) or in onDestroy; either way a
            // running forward is stopped.
            if (forwardTask != null) {
                forwardTask.cancelTasks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_share_post);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(backClickListener);
        searchEditText = (EditText) findViewById(R.id.SearchEditText);
        searchEditText.addTextChangedListener(searchTextWatcher);
        editLayout = findViewById(R.id.editlayout);
        searchTextLayout = findViewById(R.id.search_text);
        editCancelButton = findViewById(R.id.edit_cancel);
        editCancelButton.setOnClickListener(editCancelClickListener);
        doneButton = (Button) findViewById(R.id.edit_done);
        doneButton.setOnClickListener(editDoneClickListener);
        doneView = findViewById(R.id.done);
        doneView.setOnClickListener(doneClickListener);
        doneView.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.title);
        // editLayout's visibility is the edit-mode flag, so it is hidden before updateTitle reads
        // it, starting in normal mode.
        hideEditLayout();
        updateTitle();

        View inputBarShaddow = findViewById(R.id.inputBarShadow);
        inputBarShaddow.setBackgroundResource(R.drawable.bc_tab_shadow);

        groupManager = new FriendsManager(ForwardActivity.this);

        // With false, no message input fragment is created, so messageInputFragment stays null and
        // showMessageInput and hideMessageInput do nothing.
        setupFragments(savedInstanceState, false);

        // Intent content is read either now or later in the grant callback; without the permission
        // it is never read.
        checkStoragePermission();

        initServices();
    }

    private void checkStoragePermission() {
        if (PermissionRequest.hasAllGranted(this, SHARE_PERMISSIONS)) {
            initForwardContent();
        } else {
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        final PermissionRequest request = createPermissionRequest().build();
        request.requestObservable()
                .subscribe(new PermissionRequest.ResultCallback(request) {
                    @Override
                    public void onGranted() {
                        initForwardContent();
                    }
                }, LogErrorConsumer.INSTANCE);
    }

    private PermissionRequest.Builder createPermissionRequest() {
        return PermissionHelper2.createSettingsDialog(this, R.string.u_permission_storage_fail_toast)
                .setPermissions(SHARE_PERMISSIONS)
                .finishOnDeny();
    }

    /**
     * Enables XMPP and initializes the application before connecting with the signed-in session's
     * jid and token.
     */
    private void initServices() {
        ChatManager.getInstance().setXmppEnabled(true);
        AppInitializer.getInstance().init(getApplication());
        ChatManager.getInstance().connect(UserSession.getInstance().getJid(), UserSession.getInstance().getToken(), false, null);
    }

    private void setupFragments(Bundle savedInstanceState, boolean enableMessageInputFragment) {
        // On a fresh start the fragments are built and added; on recreation they are found by tag
        // and the listeners are set again on those instances.
        if (savedInstanceState == null) {
            searchPeopleFragment = new SearchPeopleFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("enableMultiSelect", true);
            bundle.putBoolean("enableMutexUserGroup", false);
            bundle.putBoolean("hideBlockedUser", true);
            bundle.putParcelableArrayList("ExcludeList", excludeList);
            // Picker settings: multi-select of up to 100 entries, blocked users hidden, the
            // exclude list applied.
            bundle.putInt("selectionNumLimit", 100);
            searchPeopleFragment.setArguments(bundle);
            searchPeopleFragment.setItemLongClickListener(itemLongClickListener);
            searchPeopleFragment.setSelectionListener(searchPeopleListener);
            // commitAllowingStateLoss avoids the exception a plain commit throws once the
            // activity's state has been saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.searchPeopleLayout, searchPeopleFragment, "tagSearchPeople")
                    .show(searchPeopleFragment)
                    .commitAllowingStateLoss();

            if (enableMessageInputFragment) {
                messageInputFragment = new MessageInputFragment();
                bundle = new Bundle();
                bundle.putBoolean("enableEmptyInput", true);
                bundle.putBoolean("enableSharePost", false);
                bundle.putBoolean("enableChatPlus", false);
                bundle.putBoolean("enableSticker", false);
                messageInputFragment.setArguments(bundle);
                messageInputFragment.setMessageInputListener(messageInputListener);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.messageInputContainer, messageInputFragment, "tagMessageInput")
                        .show(messageInputFragment)
                        .commitAllowingStateLoss();
            }
        } else {
            searchPeopleFragment = (SearchPeopleFragment) getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
            searchPeopleFragment.setItemLongClickListener(itemLongClickListener);
            searchPeopleFragment.setSelectionListener(searchPeopleListener);

            if (enableMessageInputFragment) {
                messageInputFragment = (MessageInputFragment) getSupportFragmentManager().findFragmentByTag("tagMessageInput");
                messageInputFragment.setMessageInputListener(messageInputListener);
            }
        }
    }

    private void initForwardContent() {
        Log.d(LOG_TAG, "[initForwardContent] start");
        Intent intent = getIntent();
        String type = intent.getType();
        String action = intent.getAction();

        if (intent.hasExtra("forwardMesageList")) {
            forwardMessages = intent.getParcelableArrayListExtra("forwardMesageList");
        }

        if (intent.hasExtra("excludeGroup")) {
            Group group = intent.getParcelableExtra("excludeGroup");
            excludeList.add(SearchPeopleData.fromGroup(group));
            // Dual is the type CreateChatRoomCallable uses for a room with one friend, so that
            // friend, found by the group's jid, is excluded too; a missing friend row adds
            // nothing.
            if (group.groupType.equals("Dual")) {
                Friend friend = DatabaseManager.getFriendDao().getFriend(group.jid);
                if (friend != null) {
                    excludeList.add(SearchPeopleData.fromFriend(friend));
                }
            }
        }

        if (type != null && type.contains("image/")) {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                addExternalImage(imageUri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    addExternalImage(uri);
                }
            } else if ("com.xxxxxxxxxxxxxx.action.BCPOST".equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    addExternalImage(uri);
                }
            }
        }

        // Checked on its own, not as an else of the image block, with the same three actions,
        // sending each Uri to addExternalVideo.
        if (type != null && type.contains("video/")) {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                addExternalVideo(imageUri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    addExternalVideo(uri);
                }
            } else if ("com.xxxxxxxxxxxxxx.action.BCPOST".equals(action)) {
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    addExternalVideo(uri);
                }
            }
        }
        Log.d(LOG_TAG, "[initForwardContent] end. forward=" + forwardMessages.size() +
                " external image=" + externalImages.size() + " external video=" + externalVideos.size());
    }

    /**
     * Tells whether the uri resolves to a file inside this app's private data directory;
     * addExternalImage and addExternalVideo skip such uris.
     */
    private boolean isInAppDataDir(Uri uri) {
        if (uri == null) {
            return false;
        }
        String path;
        try {
            // A file uri gives its path directly; other schemes go through FileUtils2, and a
            // thrown exception or a null path counts as outside.
            path = "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath()
                    : FileUtils2.getPath(getApplicationContext(), uri);
        } catch (Exception e) {
            return false;
        }
        if (path == null) {
            return false;
        }
        try {
            // Canonical paths resolve .. segments and symbolic links before comparing, so both
            // sides are compared in the same form.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator suffix stops sibling matches: with dataDir /d/app, /d/app/x is inside
            // but /d/app2/x is not.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // When canonicalization fails the uri is treated as inside, so the caller skips it.
            return true;
        }
    }

    private void addExternalImage(Uri uri) {
        if (uri == null) {
            return;
        }
        if (isInAppDataDir(uri)) {
            Log.d(LOG_TAG, "[addExternalImage] skip uri in application data directory");
            return;
        }
        String path;
        try {
            path = FileUtils2.getPath(getApplicationContext(), uri);
        } catch (Exception e) {
            path = null;
        }
        // A failed lookup, a null path or a missing file leaves image null, which sends the code
        // to the uri fallback below.
        File cacheFile = path != null ? new File(path) : null;
        ImageItem image = null;
        if (cacheFile != null && cacheFile.exists()) {
            image = StringUtils2.createImageItem(getApplicationContext(), cacheFile.getPath());
        }

        // Fall back to reading the image from the URI itself.
        if (image == null) {
            image = StringUtils2.imageItemFromUri(getApplicationContext(), uri);
        }
        if (image != null) {
            // Only an item produced by one of the two routes is marked external and kept;
            // otherwise the uri is dropped without notice.
            image.setExternal(true);
            externalImages.add(image);
        }
    }

    private void addExternalVideo(Uri uri) {
        if (uri == null) {
            return;
        }
        if (isInAppDataDir(uri)) {
            Log.d(LOG_TAG, "[addExternalVideo] skip uri in application data directory");
            return;
        }
        VideoImporter videoImporter = new VideoImporter(this);
        // A null item drops the uri.
        VideoItem video = videoImporter.getVideoItem(uri);
        if (video != null) {
            // Uses the importer's cache copy for this video id when that file exists; otherwise a
            // default cache path derived from the video's own path.
            String cacheFilePath = videoImporter.getCachePath(video.getVideoId());
            boolean isCacheFile = false;
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                isCacheFile = true;
            }

            cacheFilePath = isCacheFile ? cacheFilePath : StringUtils2.getDefaultCachePath(video.getVideoPath());
            video.setCachePath(cacheFilePath);
            String title = video.getDisplayName();
            // A null or empty display name falls back to the file name of the video path, e.g.
            // /a/b/clip.mp4 gives clip.mp4.
            if (title == null || title.isEmpty()) {
                video.setDisplayName(new File(video.getVideoPath()).getName());
            }
            externalVideos.add(video);
        }
    }

    private void updateTitle() {
        // Reads edit mode from editLayout, so call this after showing or hiding that layout.
        if (isEditMode()) {
            titleView.setText(getString(R.string.u_edit_contacts));
        } else {
            titleView.setText(getString(R.string.u_message_share_with));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.setOnClickListener(null);
        searchEditText.removeTextChangedListener(searchTextWatcher);
        editCancelButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);
        doneView.setOnClickListener(null);
        if (groupManager != null) {
            groupManager.release();
        }
        // Dismissing fires dismissListener, which cancels any forward still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void hideSearchText() {
        searchTextLayout.setVisibility(View.GONE);
    }

    private void showSearchText() {
        searchTextLayout.setVisibility(View.VISIBLE);
    }

    private void hideEditLayout() {
        editLayout.setVisibility(View.GONE);
    }

    private void showEditLayout() {
        editLayout.setVisibility(View.VISIBLE);
    }

    public boolean isEditMode() {
        // There is no separate flag, so every switch into or out of edit mode must toggle
        // editLayout.
        return (editLayout.getVisibility() == View.VISIBLE);
    }

    private void showMessageInput() {
        // Both show and hide do nothing while messageInputFragment is null.
        if (messageInputFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(messageInputFragment)
                    .commitAllowingStateLoss();
        }
    }

    private void hideMessageInput() {
        if (messageInputFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .hide(messageInputFragment)
                    .commitAllowingStateLoss();
        }
    }

    private void forwardMessage(String messageText) {
        // Get target to forward
        List<SearchPeopleData> targets = searchPeopleFragment.getSelectedData();
        Log.d(LOG_TAG, "[forwardMessage] start. group size=" + targets.size());
        // With nothing selected no dialog is shown and no task starts.
        if (targets.isEmpty())
            return;

        startForwardTask(targets, messageText);
    }

    /**
     * Each call replaces progressDialog and forwardTask. The task runs on
     * AsyncTask.THREAD_POOL_EXECUTOR, while room creation runs on UserSession.executor.
     */
    private void startForwardTask(final List<SearchPeopleData> targets, final String messageText) {
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.u_loading), true);
        progressDialog.setCancelable(true);
        // Cancelable, so pressing back dismisses the dialog and the listener cancels the task.
        progressDialog.setOnDismissListener(dismissListener);

        forwardTask = new ForwardMessageTask(targets, messageText);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(forwardTask);
    }

    private void updateDoneButton() {
        int selectNum = searchPeopleFragment.getSelectedData().size();
        String selectInfo = " (" + selectNum + ")";
        // Label is the resource text plus the count, e.g. 3 selected adds " (3)"; at zero the
        // button is disabled, so done cannot be tapped with nothing selected.
        String doneBtnTitle = getResources().getString(R.string.u_menu_delete) +
                selectInfo;
        doneButton.setText(doneBtnTitle);
        if (selectNum > 0) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }

    /**
     * Runs off the main thread: resolves targets to groups, stops if cancelled, sends, then
     * finishes the activity. cancelTasks is called from the main thread while this runs.
     */
    private class ForwardMessageTask implements Runnable {
        /**
         * Copy-on-write lets cancelTasks iterate from the main thread while fetchGroups is still
         * adding entries.
         */
        private List<FutureTask<Group>> futureTasks = new CopyOnWriteArrayList<>();
        /**
         * Seconds allowed per user target; multiplied by the number of room tasks to give each
         * wait's limit.
         */
        private long timeoutPerGroup = 10;
        /**
         * Volatile so the worker thread sees a cancel set on the main thread.
         */
        private volatile boolean cancelled = false;
        private List<SearchPeopleData> targets;
        private String text;

        public ForwardMessageTask(List<SearchPeopleData> target, String text) {
            this.targets = target;
            this.text = text;
        }

        @Override
        public void run() {
            List<Group> groups = fetchGroups(targets);

            if (cancelled) {
                // No need to continue if cancelled by user
                return;
            }
            sendToGroups(groups);

            // Runs whenever no cancel was seen after fetchGroups: also when groups came back empty
            // or sendToGroups stopped on a later cancel.
            finish();
        }

        private void sendToGroups(List<Group> groups) {
            // Empty when no selected entry was a group or user, or when obtaining any room failed.
            if (groups == null || groups.isEmpty()) {
                return;
            }

            SendMessageHelper helper = new SendMessageHelper();
            // Null or empty text sends no text message, as with the done button.
            boolean enableSendText = (text != null && !text.isEmpty());

            // Prepare the external media and text for every target group
            for (Group group : groups) {
                if (!externalImages.isEmpty()) {
                    helper.sendPhotos(group, externalImages);
                }

                if (!externalVideos.isEmpty()) {
                    helper.sendVideos(group, externalVideos);
                }

                if (enableSendText) {
                    helper.sendTextMessage(group, text);
                }
            }

            // Forward the selected messages to all groups
            if (!forwardMessages.isEmpty()) {
                // Takes all groups at once, unlike the per-group calls above.
                helper.setForwardMessages(groups, forwardMessages);
            }

            if (cancelled) {
                // Stop before sending if cancelled by user
                return;
            }

            helper.setWaitActContext(ForwardActivity.this);

            if (!externalVideos.isEmpty() || !externalImages.isEmpty()) {
                // Each flag marks whether that kind of media is present; both can be true
                // together.
                boolean showVideo = !externalVideos.isEmpty();
                boolean showView = !externalImages.isEmpty();
                boolean nonWifiWarning = false;
                helper.setShareWaitContext(ForwardActivity.this, showVideo, showView, nonWifiWarning);
            }

            // Finally, send
            helper.send();
        }

        private List<Group> fetchGroups(List<SearchPeopleData> targets) {
            // Group targets are used as they are; each user target gets a FutureTask that finds or
            // creates its room; any other type is skipped.
            List<Group> groups = new ArrayList<>();
            for (SearchPeopleData s : targets) {
                if (SearchPeopleData.Type.GROUP == s.type) {
                    groups.add((Group) s.value);
                } else if (SearchPeopleData.Type.USER == s.type) {
                    FutureTask<Group> f = new FutureTask<>(new CreateChatRoomCallable(s));
                    futureTasks.add(f);
                }
            }

            // All tasks are submitted before any wait begins.
            for (FutureTask<Group> task : futureTasks) {
                UserSession.executor.execute(task);
            }

            try {
                for (FutureTask<Group> task : futureTasks) {
                    // Each get waits up to 10 s times the task count, e.g. 3 users allow 30 s per
                    // wait and up to 90 s in all. A null result is skipped and the remaining
                    // groups are still used.
                    Group group = task.get(timeoutPerGroup * futureTasks.size(), TimeUnit.SECONDS);
                    if (group != null) {
                        groups.add(group);
                        // Stores each obtained room in the local database before anything is sent.
                        DatabaseManager.getGroupDao().insertOrUpdate(group);
                    }
                }
            } catch (InterruptedException | TimeoutException | ExecutionException | CancellationException e) {
                // A timeout, a cancel from cancelTasks, or an exception thrown by getOrCreateGroup
                // all land here, and discard even the groups that were picked directly.
                e.printStackTrace();

                // A chat room could not be obtained; send nothing.
                groups = Collections.emptyList();
            }
            return groups;
        }

        public void cancelTasks() {
            // Sets the flag, then cancels each task with interruption; a cancelled task makes the
            // pending get throw CancellationException, which empties the group list.
            cancelled = true;
            for (FutureTask<Group> task : futureTasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Wraps getOrCreateGroup so fetchGroups can run it as a FutureTask on UserSession.executor.
     */
    private class CreateChatRoomCallable implements Callable {
        private SearchPeopleData data;

        public CreateChatRoomCallable(SearchPeopleData data) {
            this.data = data;
        }

        @Override
        public Object call() throws Exception {
            return getOrCreateGroup();
        }

        public Group getOrCreateGroup() throws Exception {
            if (SearchPeopleData.Type.USER == data.type) {
                Friend f = (Friend) data.value;
                // Reuses a room already stored under the friend's jid; otherwise creates a Dual
                // group holding only the friend's user id.
                Group group = DatabaseManager.getGroupDao().getGroupByJid(f.jid);
                if (group == null) {
                    List<Long> uids = new ArrayList<>();
                    uids.add(f.userId);
                    group = groupManager.createGroup(uids, null, "Dual");
                    if (group == null) {
                        // Fail to create new group
                        Log.d(getLogTag(), "[CreateChatRoomCallable] create group fail.");
                    }
                }

                // Null comes back for a failed creation or for a non-user target, and fetchGroups
                // skips it.
                if (group != null) {
                    return group;
                }
            }
            return null;
        }
    }

    /**
     * Static accessor that the inner callable uses to log under this class's tag.
     */
    static String getLogTag() {
        return LOG_TAG;
    }
}
