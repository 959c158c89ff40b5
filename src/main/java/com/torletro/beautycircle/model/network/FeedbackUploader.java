/*
 * Builds feedback parameters from a FeedbackConfig and uploads each attachment file that exists to
 * a given URL, then combines the per-file results. buildFeedback must run before
 * uploadAttachments, because uploadAttachments reads the feedback field that buildFeedback sets.
 * Each upload is a NetTask.FileUploadTask whose PromisedTask callbacks are bridged into a Guava
 * SettableFuture. The futures are then merged with Futures.successfulAsList, so one failed file
 * does not fail the whole batch.
 */
package com.torletro.beautycircle.model.network;

import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.PreviewFeedbackActivity;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HttpRequest;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackUploader {
    private NetworkFeedback.FeedbackConfig config;
    /**
     * Stays null until buildFeedback runs, and while it is null uploadAttachments returns a failed
     * future.
     */
    private NetworkFeedback.FeedbackParam feedback;

    public FeedbackUploader(NetworkFeedback.FeedbackConfig config) {
        this.config = config;
    }

    public void buildFeedback()
    {
        // Uses the builder's default FeedbackOptions, so no option is customised before the param
        // is built from them and config.
        PreviewFeedbackActivity.FeedbackOptions options = new PreviewFeedbackActivity.FeedbackOptions.FeedbackOptionsBuilder().build();
        feedback = PreviewFeedbackActivity.buildFeedbackParam(options, config);
    }

    public NetworkFeedback.FeedbackParam getFeedback() {
        return feedback;
    }

    public ListenableFuture<List<NetTask.NetTaskResponse>> uploadAttachments(String apiUri)
    {
        final SettableFuture<List<NetTask.NetTaskResponse>> future = SettableFuture.create();

        // Returns an already-failed future when buildFeedback has not run, apiUri is null or
        // empty, or the attachment list is null or empty.
        if (feedback == null || TextUtils.isEmpty(apiUri) || CollectionUtils.isEmpty(feedback.attachments)) {
            future.setException(new Throwable("mParam, mParam.attachment or apiUri is empty."));
            return future;
        }

        Collection<ListenableFuture<NetTask.NetTaskResponse>> taskFutures = new ArrayList<>();
        File file;
        // A single HttpRequest, with the public-read ACL and zip content-type headers, is shared
        // by every upload started in the loop below.
        final HttpRequest request = new HttpRequest(apiUri);
        Map<String, String> header = new HashMap<>();
        header.put("x-amz-acl", "public-read");
        header.put("Content-Type", "application/zip");
        request.setHeaders(header);

        for(NetworkFile.FileAttachment attach :feedback.attachments) {
            file = new File(attach.path);
            // An attachment whose path does not exist is skipped silently, so the result list can
            // be shorter than feedback.attachments.
            if (file.exists()) {
                Log.d("NetworkAutoFeedback", "Start UploadFile");
                DoNetworkManager.getLogger().logInfo("NetworkAutoFeedback", "Start UploadFile");
                taskFutures.add(uploadFile(file, request));
            }
        }
        // Futures.successfulAsList keeps input order and puts null where an upload failed or was
        // cancelled, so the combined future still succeeds. With no existing file it completes
        // with an empty list.
        return successfulAsList(taskFutures);
    }

    /**
     * onDone sets the future with the task's response and onError fails it with the TaskError, so
     * each file gets its own future.
     */
    private static ListenableFuture<NetTask.NetTaskResponse> uploadFile(final File file, HttpRequest request) {
        final SettableFuture<NetTask.NetTaskResponse> future = SettableFuture.create();
        PromisedTask task = new NetTask.FileUploadTask(file).execute(request);
        task.then(new PromisedTask.ResultCallback<NetTask.NetTaskResponse>() {
            @Override
            protected void onDone(NetTask.NetTaskResponse res) {
                future.set(res);
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                future.setException(error);
            }
        });
        return future;
    }

    private static ListenableFuture<List<NetTask.NetTaskResponse>> successfulAsList(Iterable<ListenableFuture<NetTask.NetTaskResponse>> future) {
        return Futures.successfulAsList(future);
    }
}
