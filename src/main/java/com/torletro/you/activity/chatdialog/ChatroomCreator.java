/*
 * Creates a chat group from a list of member ids, optionally with an opening message and a group
 * image, and reports the outcome to a CreateListener. send() de-duplicates and checks the member
 * count, shows a progress dialog and fires a create-group request whose answer arrives in
 * CreateCallback. When an image path is set, the new group goes through a staged upload. After
 * step 3 succeeds, the group is fetched again and GroupListCallback reports it; upload failures
 * still report the created group as success. The message, image path and listener must be set
 * before send(), and the progress dialog field is shared by the callbacks that close it.
 */
package com.torletro.you.activity.chatdialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.torletro.you.R;
import com.torletro.you.ChatListHandler;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendRequests;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.pages.UploadMediaHelper;
import com.torletro.you.pages.UploadUtils.UploadResultType;
import com.torletro.you.pages.photoimport.ImageItem;
import com.torletro.you.utility.StringUtils2;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatroomCreator {
    private static final String TAG = "a";
    private Context context;
    private FriendsManager friendService;
    private ProgressDialog progressDialog;
    /**
     * send() changes this list in place: duplicates are removed, and the order may change because
     * it is rebuilt from a HashSet.
     */
    private List<Long> memberIds;
    private CreateListener listener;

    private String message;
    private String imagePath;

    public ChatroomCreator(Context context, FriendsManager friendService, List<Long> memberIds) {
        this.context = context;
        this.friendService = friendService;
        this.memberIds = memberIds;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void send() {
        // Duplicates are removed before the size checks so a repeated id is not counted twice. For
        // example, [5, 5, 7] becomes two members and forms a "Circle", while [5, 5] becomes one
        // member and forms a "Dual".
        removeDuplicates(memberIds);
        int maxUserNum = FriendsManager.getMaxGroupMembers();

        if (memberIds == null || memberIds.isEmpty()) {
            // An empty member list is reported with a null error text, so listeners must accept
            // null.
            notifyError(null);
            return;
        } else if (memberIds.size() > maxUserNum) {
            notifyError("Too many participants");
            return;
        }

        // The count is taken after de-duplication. One other member gives a "Dual" group, and two
        // or more give a "Circle".
        String groupType = memberIds.size() == 1 ? "Dual" : "Circle";
        // The dialog is kept in a field so that dismissProgress() can close it later from the
        // upload and fetch paths, not only from CreateCallback.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.u_loading), true);

        // The same object serves as both the result callback and the error callback for the
        // request.
        CreateCallback callback = new CreateCallback(progressDialog);
        FriendRequests.createGroup(friendService, memberIds, message, groupType, callback, callback).execute();
    }

    /**
     * The list is rebuilt from a HashSet, so only the first occurrence's value survives and the
     * original order is not kept.
     */
    private void removeDuplicates(List<Long> inputArray){
        Set<Long> set = new HashSet<>();
        set.addAll(inputArray);
        inputArray.clear();
        inputArray.addAll(set);
    }

    private void showServerError() {
        // The message needs an Activity, so with any other Context the server error is dropped
        // silently.
        if (context instanceof Activity) {
            StringUtils2.showMessage((Activity) context,
                    context.getString(R.string.u_error_server_response));
        }
    }

    /**
     * With no image item there is nothing to upload, so the dialog is closed and the group is
     * reported at once.
     */
    private void uploadImage(final Group group, ImageItem selectedFileInfo) {
        if (selectedFileInfo == null) {
            dismissProgress();
            notifySuccess(group);
            return;
        }
        final String jpegPath = selectedFileInfo.getPath();
        final File source = new File(jpegPath);
        // The item is named after the last path segment of its file, which the upload helper
        // receives along with it.
        selectedFileInfo.setName(source.getName());
        if (jpegPath != null) {
            startUpload(group, selectedFileInfo);
        }
        else {
            dismissProgress();
        }
    }

    private void startUpload(final Group group, ImageItem selectedFileInfo) {
        // The upload is tied to the group's chatId, not its groupId. The helper reports its status
        // at each stage through the listener below.
        final UploadMediaHelper uploadMediaHelper = new UploadMediaHelper(group.chatId, selectedFileInfo);
        uploadMediaHelper.setCallback(new UploadMediaHelper.UploadListener() {
            @Override
            public void onStart(UploadMediaHelper uploadMediaHelper) {
                UploadResultType resultType = uploadMediaHelper.getPhotoStatus();
                // On upload failure a message is shown, the dialog closed, and the created group
                // is reported as success.
                if (resultType.equals(UploadResultType.STEP_1_FAIL)) {
                    // The group already exists at this point, so an image failure is shown to the
                    // user but the listener still gets onSuccess.
                    showServerError();
                    dismissProgress();
                    notifySuccess(group);
                }
            }

            @Override
            public void onProgress(UploadMediaHelper uploadMediaHelper) {
            }

            @Override
            public void onStep2Complete(UploadMediaHelper uploadMediaHelper) {
                UploadResultType resultType = uploadMediaHelper.getPhotoStatus();
                if (resultType.equals(UploadResultType.STEP_2_SMALL_FAIL)) {
                    showServerError();
                    dismissProgress();
                    notifySuccess(group);
                }
            }

            @Override
            public void onStep3Complete(UploadMediaHelper uploadMediaHelper) {
                UploadResultType resultType = uploadMediaHelper.getPhotoStatus();
                if (resultType.equals(UploadResultType.STEP_1_SUCCESS)) {
                    // Do nothing.
                } else if (resultType.equals(UploadResultType.STEP_3_SUCCESS)) {
                    // Success is not reported here. GroupListCallback reports it once the
                    // refreshed group arrives, so the group passed on includes server-side changes
                    // from the upload.
                    fetchGroup(group);
                    dismissProgress();
                } else {
                    // Step3 Fail.
                    showServerError();
                    dismissProgress();
                    notifySuccess(group);
                }
            }
        });
        uploadMediaHelper.startUpload();
    }

    public void setListener(CreateListener listener) {
        this.listener = listener;
    }

    private void notifySuccess(Group group) {
        if (listener != null)
            listener.onSuccess(group);
    }

    private void notifyError(String errorInfo) {
        if (listener != null)
            listener.onError(errorInfo);
    }

    private void fetchGroup(Group group) {
        GroupListCallback callback = new GroupListCallback(group);
        // The group is looked up by groupId, and the answer goes to GroupListCallback for both the
        // result and the error case.
        FriendRequests.getGroupInfo(friendService, group.groupId, callback, callback).execute();
    }

    public void dismissProgress() {
        // Checking isShowing() means repeated calls, or calls before send(), have no effect.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * onError may receive null when the member list is empty or the server returns no group.
     */
    public interface CreateListener {
        void onSuccess(Group newGroup);

        void onError(String error);
    }

    private class CreateCallback implements FriendCallbacks.ResultCallback2<Group>, FriendCallbacks.ErrorCallback {
        private ProgressDialog dialog;

        public CreateCallback(ProgressDialog progressDialog) {
            this.dialog = progressDialog;
        }

        @Override
        public void onResult(Group newGroup) {
            if (newGroup != null) {
                Log.d(TAG, "[OnCreateChatroomAndSendMessageCallback] Succes create chat group=" + newGroup);
                // The new group is added to the chat list before any image upload begins.
                ChatListHandler.addChatroom(newGroup.groupId);
                // With an image set, success is reported only after the upload ends; after step 3
                // the group is fetched again first. The progress dialog stays up until then.
                if (imagePath != null) {
                    ImageItem selectedFileInfo = StringUtils2.createImageItem(context, imagePath);
                    uploadImage(newGroup, selectedFileInfo);
                } else {
                    notifySuccess(newGroup);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            } else {
                notifyError(null);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (dialog != null) {
                dialog.dismiss();
            }

            notifyError(errorMessage);
        }
    }

    /**
     * Reports the refreshed group when the fetch returns one, and otherwise falls back to the
     * group from the create step.
     */
    private class GroupListCallback implements FriendCallbacks.ResultCallback2<List<Group>>, FriendCallbacks.ErrorCallback {

        private Group group;

        public GroupListCallback(Group group) {
            this.group = group;
        }

        @Override
        public void onResult(List<Group> groups) {
            if (!groups.isEmpty()) {
                // Only the first element of the list is used.
                notifySuccess(groups.get(0));
            } else {
                notifySuccess(group);
            }
        }

        @Override
        public void onError(String s) {
            // The error text is ignored. The fetch only refreshes data, so the created group is
            // still reported as success.
            notifySuccess(group);
        }
    }
}
