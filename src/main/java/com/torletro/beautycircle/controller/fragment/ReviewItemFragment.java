/*
 * Holds one review block's state in its fields and draws it into a view that the owning screen
 * inflates through onCreateView. The setters store their values, and refreshState pushes them to
 * the widgets once the view exists. Before that it does nothing, so values set early are shown on
 * create. startCompleting uploads the photo if needed and reports the result to the listener on
 * the UI thread. After that, toSubPost turns the description and the uploaded file into a sub
 * post. Picking a new photo clears the uploaded file, so the next completion uploads it again.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/**
 * One block of a product review: a photo and its description. The review screen creates it,
 * attaches its view, and asks it to complete (upload its photo) before posting; the block tells
 * its listener when it is complete, failed, or asks to be removed.
 */
public class ReviewItemFragment {

    /**
     * The completion and failure calls made by startCompleting reach the listener on the UI
     * thread. onActivityResult and bindBlock call onCompletionChanged directly on the caller's
     * thread.
     */
    public interface ReviewItemListener {
        /**
         * In this class it is only ever called with 1.0, just before the block is reported
         * complete.
         */
        void onProgress(Float progress);

        void onActivated(ReviewItemFragment item);

        void onCompletionChanged(ReviewItemFragment item, boolean isCompleted);

        void onFailed(ReviewItemFragment item);

        void onRemoveRequested(ReviewItemFragment item);
    }

    private final Activity activity;
    private final boolean isFirstItem;
    /**
     * Combined with editable, it decides whether the description box is enabled. A locked block
     * stays read-only even when it is editable.
     */
    private final boolean isLocked;
    private final boolean removable;
    private ReviewItemListener listener;
    private View view;
    private ImageView photoView;
    private EditText descriptionEdit;
    private int inputHint;
    private boolean editable = true;
    /**
     * When this is null the photo is hidden, and startCompleting completes without uploading.
     */
    private Uri imageUri;
    /**
     * Kept so a description can be set before the view exists. refreshState copies it only into an
     * empty box.
     */
    private String description;
    /**
     * Comes from a bound post and is carried into toSubPost. It is null for a new block.
     */
    private Long subPostId;
    /**
     * When this is non-null the photo counts as uploaded, and startCompleting skips the upload.
     */
    private PostBase.PostAttachmentFile uploadedFile;

    public ReviewItemFragment(Activity activity, boolean isFirstItem, boolean isLocked, boolean removable) {
        this.activity = activity;
        this.isFirstItem = isFirstItem;
        this.isLocked = isLocked;
        this.removable = removable;
    }

    public void setListener(ReviewItemListener listener) {
        this.listener = listener;
    }

    /** The hint of the description box (0: none). */
    public void setInputHint(int inputHint) {
        this.inputHint = inputHint;
        refreshState();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        refreshState();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bc_view_item_review, container, false);
        photoView = (ImageView) view.findViewById(R.id.review_item_photo);
        descriptionEdit = (EditText) view.findViewById(R.id.review_item_description);
        // The button only asks the listener; taking the block away is up to the listener.
        view.findViewById(R.id.review_item_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemoveRequested(ReviewItemFragment.this);
                }
            }
        });
        // Applies any state that was set before the view existed.
        refreshState();
        return view;
    }

    public View getView() {
        return view;
    }

    /** The block being written: its listener hears that it is active. */
    public void setCurrent(boolean current) {
        // Passing false does nothing, and no listener is told.
        if (current && listener != null) {
            listener.onActivated(this);
        }
    }

    public void requestInputFocus() {
        if (descriptionEdit != null) {
            descriptionEdit.requestFocus();
        }
    }

    public void setImagePath(String path) {
        // A null or empty path clears the photo.
        imageUri = TextUtils.isEmpty(path) ? null : Uri.parse(path);
        // The old upload no longer matches the new photo, so the next startCompleting uploads
        // again.
        uploadedFile = null;
        refreshState();
    }

    public void setDescription(String description) {
        this.description = description;
        if (descriptionEdit != null) {
            descriptionEdit.setText(description);
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(getDescription());
    }

    private String getDescription() {
        // Once the view exists, the box's text wins over the field, so the user's typing is what
        // gets read.
        return descriptionEdit != null ? descriptionEdit.getText().toString() : description;
    }

    /** Shows the block's photo, description, hint and remove button as they now are. */
    public void refreshState() {
        if (view == null) {
            return;
        }
        photoView.setVisibility(imageUri != null ? View.VISIBLE : View.GONE);
        if (imageUri != null) {
            photoView.setImageURI(imageUri);
        }
        // The field is only copied into an empty box, so a refresh never overwrites what the user
        // has typed.
        if (description != null && descriptionEdit.length() == 0) {
            descriptionEdit.setText(description);
        }
        descriptionEdit.setHint(inputHint != 0 ? activity.getString(inputHint) : null);
        descriptionEdit.setEnabled(editable && !isLocked);
        // The remove button shows only when the block is removable, is not the first block, and is
        // editable. The first block therefore never shows it.
        view.findViewById(R.id.review_item_remove).setVisibility(removable && !isFirstItem && editable ? View.VISIBLE : View.GONE);
    }

    /**
     * Uploads the block's photo when it has one not yet uploaded; the listener hears that the
     * block is complete, or that it failed.
     */
    public void startCompleting() {
        // With no photo, or one already uploaded, the block completes at once without a network
        // call.
        if (imageUri == null || uploadedFile != null) {
            notifyCompleted();
            return;
        }
        // The image is compressed with the post-photo settings. A null attachment is reported as a
        // failure.
        final NetworkFile.FileAttachment attachment = NetworkFile.createAttachment(imageUri, ImageUtils.CompressSetting.PostPhoto);
        if (attachment == null) {
            notifyFailed();
            return;
        }
        NetworkFile.uploadFile(AccountManager.getAccountToken(), NetworkFile.FileType.Photo, attachment)
                .then(new PromisedTask.ResultCallback<NetworkFile.UploadFileResult>() {
                    @Override
                    protected void onDone(NetworkFile.UploadFileResult result) {
                        // A missing result or a missing fileId counts as a failure.
                        if (result == null || result.fileId == null) {
                            notifyFailed();
                            return;
                        }
                        PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
                        file.fileId = result.fileId;
                        if (attachment.fileMetadata != null) {
                            file.metadata = attachment.fileMetadata.toString();
                        }
                        // The file is stored before the listener is told, so a listener that calls
                        // toSubPost on completion already sees it.
                        uploadedFile = file;
                        notifyCompleted();
                    }

                    @Override
                    protected void onError(int error) {
                        notifyFailed();
                    }
                });
    }

    private void notifyCompleted() {
        // The upload callback may arrive off the UI thread. runOnUiThread moves the listener call
        // there, and runs it at once if already on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(1.0f);
                    listener.onCompletionChanged(ReviewItemFragment.this, true);
                }
            }
        });
    }

    private void notifyFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(ReviewItemFragment.this);
                }
            }
        });
    }

    /** A photo picked for this block. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results with no data are ignored. The requestCode is not checked.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            setImagePath(data.getData().toString());
            if (listener != null) {
                // The new photo is not uploaded yet, so the block is reported as incomplete.
                listener.onCompletionChanged(this, false);
            }
        }
    }

    /** Shows the main post of a review being edited in this block. */
    public void bindPost(Post post, boolean canEdit) {
        bindBlock(post, canEdit);
    }

    /** Shows a sub post of a review being edited in this block. */
    public void bindSubPost(SubPost subPost, boolean canEdit) {
        bindBlock(subPost, canEdit);
    }

    private void bindBlock(PostBase post, boolean canEdit) {
        if (post == null) {
            return;
        }
        subPostId = post.subPostId;
        setDescription(post.content);
        // The post's first photo becomes both the shown image and the uploaded file.
        // startCompleting then skips the upload unless a new photo is picked.
        PostBase.PostAttachmentFile file = post.attachments != null ? post.attachments.getFirstPhotoFile() : null;
        if (file != null) {
            imageUri = file.fileUri;
            uploadedFile = file;
        }
        setEditable(canEdit);
        if (listener != null) {
            // A bound block already has its content on the server, so it is reported complete.
            listener.onCompletionChanged(this, true);
        }
    }

    /** The block as a sub post: its description and its uploaded photo. */
    public SubPost toSubPost(boolean isForSave) {
        SubPost subPost = new SubPost();
        subPost.subPostId = subPostId;
        subPost.content = getDescription();
        subPost.attachments = new PostBase.PostAttachments();
        subPost.attachments.files = new ArrayList<>();
        // With nothing uploaded, the files list stays empty; a text-only block gives zero files.
        if (uploadedFile != null) {
            subPost.attachments.files.add(uploadedFile);
        }
        return subPost;
    }
}
