package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.YMKCNetworkPost;
import com.torletro.beautycircle.service.WritePostService;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ui.dialogs.AlertDialog;

/**
 * The post composer. It writes a new post, circles in the post it is given ("CircleInPost") or
 * posts what another app shared (text, an image). The photo it is given ("FilePath" or a shared
 * stream) is uploaded through WritePostService and posted with the text and its tags (the
 * "smartTags" extra and the text's hashtags). A written post comes back to the opener with result
 * code 48256 and the post as "ShareInPost".
 */
public class WritePostActivity extends BaseActivity {
    public static final int RESULT_POSTED = 48256;
    static final String EXTRA_CIRCLE_IN_POST = "CircleInPost";

    private EditText titleEdit;
    private EditText contentEdit;
    private Post circleInPost;
    /** The link of the look a shared look post carries (ShareInParam.extLookUrl), or null. */
    private String extLookUrl;
    /** The photo to post, or null. */
    private Uri photo;
    /** The post's tags as the opener gives them (the look's keywords), or null. */
    private ArrayList<String> smartTags;
    private WritePostService uploader;
    private boolean submitting;

    private final ServiceConnection uploadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            uploader = binder instanceof WritePostService.LocalBinder ? ((WritePostService.LocalBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploader = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_write_post);
        titleEdit = (EditText) findViewById(R.id.write_post_title);
        contentEdit = (EditText) findViewById(R.id.write_post_content);
        ImageView imageView = (ImageView) findViewById(R.id.write_post_image);

        Intent intent = getIntent();
        String circleIn = intent.getStringExtra(EXTRA_CIRCLE_IN_POST);
        if (circleIn != null) {
            circleInPost = Model.fromJson(Post.class, circleIn);
        }
        if (circleInPost != null) {
            titleEdit.setText(circleInPost.title);
        } else {
            titleEdit.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));
            contentEdit.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            extLookUrl = intent.getStringExtra("ExtLookUrl");
            smartTags = intent.getStringArrayListExtra("smartTags");
            Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            ArrayList<String> photos = intent.getStringArrayListExtra("FilePath");
            if (image == null && photos != null && !photos.isEmpty()) {
                image = Uri.parse(photos.get(0));
                // a plain path is a file on the device
                if (image.getScheme() == null) {
                    image = Uri.fromFile(new File(photos.get(0)));
                }
            }
            // Only a share from another app (ShareUtils marks it ForShare) is checked: the app's own
            // look sharing posts its photo from its private files.
            if (image != null && intent.getBooleanExtra("ForShare", false) && isInPrivateStorage(image)) {
                image = null;
            }
            if (image != null) {
                photo = image;
                imageView.setImageURI(image);
                bindService(new Intent(this, WritePostService.class), uploadConnection, BIND_AUTO_CREATE);
            }
        }
        if (smartTags != null && !smartTags.isEmpty()) {
            ((TextView) findViewById(R.id.write_post_tags)).setText("#" + TextUtils.join(" #", smartTags));
        }
        findViewById(R.id.write_post_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (photo != null) {
            unbindService(uploadConnection);
        }
        super.onDestroy();
    }

    /**
     * Sends the post once; an empty post is not sent. Signed out, the sign-in comes first. The
     * photo is uploaded before the post is created.
     */
    void submit() {
        final String content = contentEdit.getText().toString();
        if (submitting || (TextUtils.isEmpty(content) && circleInPost == null)) {
            return;
        }
        if (AccountManager.getAccountToken() == null) {
            AccountManager.requestAccountToken(this, new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String accountToken) {
                    submit();
                }

                @Override
                public void onFail() {
                }

                @Override
                public void onCancel() {
                }
            });
            return;
        }
        submitting = true;
        showBusyIndicator();
        final Post post = new Post();
        post.title = titleEdit.getText().toString();
        post.content = content;
        post.extLookUrl = extLookUrl;
        post.extractUserTags();
        post.tags.keywords = smartTags;
        if (circleInPost != null) {
            post.attachments = circleInPost.attachments;
            send(post, "CIRCLE_IN");
        } else if (photo == null) {
            send(post, "NORMAL");
        } else if (uploader == null || FileUtils2.getPath(this, photo) == null) {
            fail(R.string.bc_write_post_message_open_photo_fail);
        } else {
            uploader.registerCallback(1, new WritePostService.UploadCallback() {
                @Override
                public void onSuccess(final Long fileId, final String metadata) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
                            file.fileType = "Photo";
                            file.fileId = fileId;
                            file.metadata = metadata;
                            post.attachments = new PostBase.PostAttachments();
                            post.attachments.files = new ArrayList<>();
                            post.attachments.files.add(file);
                            send(post, "NORMAL");
                        }
                    });
                }

                @Override
                public void onFailure() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fail(R.string.bc_write_post_message_upload_photo_fail);
                        }
                    });
                }
            });
            uploader.uploadImage(1, photo);
        }
    }

    private void send(final Post post, String action) {
        NetworkPost.createPost(AccountManager.getAccountToken(), BaseActivity.sourceType, action, post, null)
                .then(new PromisedTask.ResultCallback<YMKCNetworkPost.CreatePostsResult>() {
                    @Override
                    protected void onDone(YMKCNetworkPost.CreatePostsResult result) {
                        hideBusyIndicator();
                        if (result != null && result.mainPost != null) {
                            post.postId = result.mainPost.postId;
                        }
                        setResult(RESULT_POSTED, new Intent().putExtra("ShareInPost", post.toString()));
                        handleShareResult(post);
                        finish();
                    }

                    @Override
                    protected void onError(int errorCode) {
                        fail(R.string.bc_write_post_message_create_post_fail);
                    }
                });
    }

    /** The lists hear of the new post (as a share's result tells them) and reload. */
    private static void handleShareResult(Post post) {
        com.torletro.beautycircle.BaseArcMenuActivity.handleShareResult(null,
                new Intent().putExtra("ShareInPost", post.toString()));
    }

    /** Whether the location resolves to a file in this app's own data directory. */
    private boolean isInPrivateStorage(Uri uri) {
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : FileUtils2.getPath(this, uri);
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /** The post was not sent: the draft stays, and the user is told why. */
    private void fail(int messageRes) {
        hideBusyIndicator();
        submitting = false;
        new AlertDialog.StyledBuilder(this).useNoTitleStyle()
                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                .setMessage(messageRes)
                .show();
    }

    /** Opens the composer to circle in a post; the opener hears back on request 48157. */
    public static void circleIn(Activity activity, Post post) {
        activity.startActivityForResult(new Intent(activity, WritePostActivity.class)
                .putExtra(EXTRA_CIRCLE_IN_POST, post.toString()), 48157);
    }
}
