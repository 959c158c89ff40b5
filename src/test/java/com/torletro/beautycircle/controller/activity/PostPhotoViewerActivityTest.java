/*
 * Builds one Post with a single Photo attachment, and hands it to PostPhotoViewerActivity through
 * its static currentPost and postList fields rather than intent extras. The viewer is built
 * without an intent, and the caption under the photo must be the post's content.
 */
package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PostPhotoViewerActivityTest {

    /**
     * The viewer's inputs are static fields, which keep their values between tests; clearing them
     * after each test keeps this post out of the next test.
     */
    @After
    public void reset() {
        PostPhotoViewerActivity.postList = null;
        PostPhotoViewerActivity.currentPost = null;
    }

    /** The post photo viewer shows the post's photo with the post's text under it. */
    @Test
    public void viewerShowsThePostsCaption() {
        Post post = new Post();
        post.postId = 5L;
        post.content = "My spring look";
        post.attachments = new PostBase.PostAttachments();
        PostBase.PostAttachmentFile file = new PostBase.PostAttachmentFile();
        file.fileType = "Photo";
        // metadata is a JSON string carrying originalUrl. The .invalid domain is reserved and
        // never resolves.
        file.metadata = "{\"originalUrl\":\"https://photos.invalid/look.jpg\"}";
        post.attachments.files = new ArrayList<>();
        post.attachments.files.add(file);
        PostPhotoViewerActivity.currentPost = post;
        PostPhotoViewerActivity.postList = new ArrayList<PostBase>();
        PostPhotoViewerActivity.postList.add(post);

        PostPhotoViewerActivity viewer = Robolectric.buildActivity(PostPhotoViewerActivity.class).setup().get();

        assertEquals("My spring look", ((TextView) viewer.findViewById(R.id.photo_view_text)).getText().toString());
    }
}
