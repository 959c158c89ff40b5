package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.YMKCNetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/**
 * The post composer. It writes a new post, circles in the post it is given ("CircleInPost") or
 * posts what another app shared (text, an image). A written post comes back to the opener with
 * result code 48256 and the post as "ShareInPost".
 */
public class WritePostActivity extends BaseActivity {
    public static final int RESULT_POSTED = 48256;
    static final String EXTRA_CIRCLE_IN_POST = "CircleInPost";

    private EditText titleEdit;
    private EditText contentEdit;
    private Post circleInPost;
    /** The link of the look a shared look post carries (ShareInParam.extLookUrl), or null. */
    private String extLookUrl;
    private boolean submitting;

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
            Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            ArrayList<String> photos = intent.getStringArrayListExtra("FilePath");
            if (image == null && photos != null && !photos.isEmpty()) {
                image = Uri.parse(photos.get(0));
            }
            if (image != null) {
                imageView.setImageURI(image);
            }
        }
        findViewById(R.id.write_post_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /** Sends the post once; an empty post is not sent. */
    void submit() {
        String content = contentEdit.getText().toString();
        if (submitting || (TextUtils.isEmpty(content) && circleInPost == null)) {
            return;
        }
        submitting = true;
        final Post post = new Post();
        post.title = titleEdit.getText().toString();
        post.content = content;
        post.extLookUrl = extLookUrl;
        String action = "NORMAL";
        if (circleInPost != null) {
            post.attachments = circleInPost.attachments;
            action = "CIRCLE_IN";
        }
        NetworkPost.createPost(AccountManager.getAccountToken(), BaseActivity.sourceType, action, post, null)
                .then(new PromisedTask.ResultCallback<YMKCNetworkPost.CreatePostsResult>() {
                    @Override
                    protected void onDone(YMKCNetworkPost.CreatePostsResult result) {
                        if (result != null && result.mainPost != null) {
                            post.postId = result.mainPost.postId;
                        }
                        setResult(RESULT_POSTED, new Intent().putExtra("ShareInPost", post.toString()));
                        finish();
                    }

                    @Override
                    protected void onError(int errorCode) {
                        submitting = false;
                    }
                });
    }

    /** Opens the composer to circle in a post; the opener hears back on request 48157. */
    public static void circleIn(Activity activity, Post post) {
        activity.startActivityForResult(new Intent(activity, WritePostActivity.class)
                .putExtra(EXTRA_CIRCLE_IN_POST, post.toString()), 48157);
    }
}
