/*
 * Turns brand live sessions into post-list pages and builds a summary circle from them. The
 * constructor fixes the cache key from the brand ids. loadPageData runs on each page request: it
 * asks NetworkLive for brand lives, waits for the answer, and maps each BrandLiveInfo into a Post
 * through toPost so the base list can show it. getTrainingCircle is independent of any adapter
 * instance. It chains service readiness, the brand list from the init response and a three-item
 * live query into a CircleDetail with a post count and up to three thumbnails.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcUtils;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Creator;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.BcFeatureUtils;
import com.pf.common.PfCommon;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import ycl.daltarex.model.Live;
import ycl.daltarex.model.network.Key;
import ycl.daltarex.model.network.NetworkLive;
import ycl.daltarex.model.network.NetworkManager;
import ycl.livecore.utility.LiveUtils;

public class BrandCircleListAdapter extends PfBasePostListAdapter {
    /**
     * Brand ids sent with every page request; an empty list makes loadPageData return null without
     * a network call.
     */
    private List<Long> brandIds;

    public BrandCircleListAdapter(@NonNull Activity activity, @NonNull ViewGroup parent, int layoutId, @NonNull List<Long> brandIds, @NonNull PostListListener postListListener) throws NullPointerException {
        // The cache key is built statically because it must be ready before super runs, so it
        // cannot read instance fields.
        super(activity, parent, layoutId, buildCacheKey(brandIds), postListListener, true);
        this.category = "circle";
        this.keyword = "MeCircles";
        this.brandIds = brandIds;
    }

    /**
     * Appends each id after the class name, for example ids [5, 7] give the class name followed by
     * "_5_7". A null iterable gives just the class name, and a null element appears as "null".
     */
    private static String buildCacheKey(Iterable<Long> brandIds) {
        StringBuilder sb = new StringBuilder(BrandCircleListAdapter.class.getName());
        if (brandIds != null) {
            for (Long brandId : brandIds) {
                sb.append("_");
                sb.append(brandId);
            }
        }
        return sb.toString();
    }

    /**
     * Maps null to null so that optional URL fields can be passed straight through; any other
     * string goes to Uri.parse.
     */
    private static Uri toUri(String uriStr) {
        return uriStr != null ? Uri.parse(uriStr) : null;
    }
    @Nullable
    public static Post toPost(@Nullable Live.BrandLiveInfo liveInfo) {
        if(liveInfo == null) {
            return null;
        }

        FileMetadata fileMetadata = new FileMetadata();
        // Width and height stay at their defaults when the live info has no avatar size.
        if(liveInfo.hostAvatarSize != null) {
            fileMetadata.width = liveInfo.hostAvatarSize.width;
            fileMetadata.height = liveInfo.hostAvatarSize.height;
        }
        fileMetadata.originalUrl = toUri(liveInfo.hostAvatar);

        Creator creator = new Creator();
        creator.avatar = toUri(liveInfo.hostAvatarSmall);
        creator.displayName = liveInfo.hostName;
        // A missing host id becomes 0 rather than null.
        creator.userId = Defaults.orZero(liveInfo.hostId);

        PostBase.PostAttachments postAttachments = new PostBase.PostAttachments();
        postAttachments.files = new ArrayList<>();

        PostBase.PostAttachmentFile postAttachmentFile = new PostBase.PostAttachmentFile();
        postAttachmentFile.fileType = "Photo";
        // The attachment carries its metadata as the string form of the FileMetadata object, not
        // as the object itself.
        postAttachmentFile.metadata = fileMetadata.toString();

        postAttachments.files.add(postAttachmentFile);


        Tags.LiveTag liveTag = new Tags.LiveTag();
        liveTag.endTime = liveInfo.endTime;
        liveTag.hostName = liveInfo.hostName;
        liveTag.liveId = liveInfo.liveId;
        // A missing remind flag is treated as false.
        liveTag.remindMe = Defaults.orFalse(liveInfo.remindMe);
        liveTag.replayUrl = toUri(liveInfo.replayUrl);
        liveTag.snapshots = liveInfo.snapshots;
        liveTag.startTime = liveInfo.startTime;
        liveTag.status = liveInfo.status;
        liveTag.totalLikes = liveInfo.totalHearts;
        liveTag.totalViewers = liveInfo.totalViewers;
        liveTag.type = liveInfo.type;
        liveTag.snapshotSize = liveInfo.snapshotSize;


        Post post = new Post();
        post.creator = creator;
        post.attachments = postAttachments;
        post.tags = new Tags();
        post.tags.liveTag = liveTag;
        post.content = liveInfo.description;
        // The creation and modification dates are set only when the epoch values are present;
        // otherwise they are left unset.
        if (liveInfo.createdTime != null) {
            post.createdTime = new Date(liveInfo.createdTime);
        }
        if (liveInfo.lastModified != null) {
            post.lastModified = new Date(liveInfo.lastModified);
        }
        post.postSource = "native_posting";
        post.postType = "LIVE";
        post.status = "Published";
        post.title = liveInfo.title;
        post.postId = liveInfo.postId;

        return post;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BcUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected NetworkCommon.PageResult<Post> loadPageData(int start, int limit, boolean forceReload) {
        try {
            String sessionKey = AccountManager.getAccountToken();
            Long myUserId = AccountManager.getUserId();
            if (sessionKey != null && myUserId != null && !CollectionUtils.isEmpty(brandIds)) {
                return NetworkLive.listBrandLive(sessionKey, myUserId, brandIds, start, limit, null)
                        .then(new PromisedTask<Live.ListBrandLiveResponse, Void, NetworkCommon.PageResult<Post>>() {
                            @Override
                            protected NetworkCommon.PageResult<Post> run(Live.ListBrandLiveResponse v) throws TaskError {
                                NetworkCommon.PageResult<Post> result = new NetworkCommon.PageResult<>();
                                // The response total is narrowed to int, and null stays null.
                                result.totalSize = v.totalSize != null ? Integer.valueOf(v.totalSize.intValue()) : null;
                                if(v.results != null) {
                                    // A null entry in the response results becomes a null Post in
                                    // the page, because toPost returns null for it.
                                    result.results = new ArrayList<>(v.results.size());
                                    for(Live.BrandLiveInfo liveInfo : v.results) {
                                        result.results.add(toPost(liveInfo));
                                    }
                                }
                                return result;
                            }

                            @Override
                            public void onProgress(int progress) {
                                super.onProgress(progress);
                                // Progress is shown only when the hosting activity is a
                                // BaseActivity; other activities get no progress update.
                                if (activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).updateProgress(progress);
                                }
                            }
                        }).get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (PromisedTask.TaskError e) {
            e.printStackTrace();

        } catch (CancellationException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the training circle from the live snapshots of the brand banners.
     */
    public static PromisedTask<?, ?, CircleDetail> getTrainingCircle() {
        // The first step waits for the network service to be ready and then reads the brand
        // banners from the init response. It does this only when the brand-banner feature is on;
        // otherwise it passes null and the chain ends with a null circle.
        return NetworkService.ready().then(new PromisedTask<NetworkService, Void, Collection<Key.Init.Response.BrandBanner>>() {
            @Override
            protected Collection<Key.Init.Response.BrandBanner> run(NetworkService v) throws TaskError {
                return BcFeatureUtils.hasBrandBanners() ? NetworkManager.initResponse.misc.brandList : null;
            }
        }).then(new PromisedTask<Collection<Key.Init.Response.BrandBanner>, Void, CircleDetail>() {
            @Override
            protected CircleDetail run(Collection<Key.Init.Response.BrandBanner> brandList) throws TaskError {
                if(brandList == null) {
                    return null;
                }

                List<Long> brandIds = new ArrayList<>();
                for(Key.Init.Response.BrandBanner brandBanner : brandList) {
                    brandIds.add(brandBanner.id);
                }

                String sessionKey = AccountManager.getAccountToken();
                Long myUserId = AccountManager.getUserId();
                // As in loadPageData, the circle is built only for a signed-in user with at least
                // one brand.
                if (sessionKey != null && myUserId != null && !CollectionUtils.isEmpty(brandIds)) {
                    Live.ListBrandLiveResponse listBrandLiveResponse = null;
                    try {
                        // Requests only the first three lives (start 0, limit 3). It blocks inside
                        // this task step, and a failure leaves the response null.
                        listBrandLiveResponse = NetworkLive.listBrandLive(sessionKey, myUserId, brandIds, 0, 3, null).get();
                    } catch (InterruptedException e) {
                        Log.e();
                    } catch (PromisedTask.TaskError e) {
                        Log.e();
                    }

                    if(listBrandLiveResponse == null) {
                        return null;
                    }

                    CircleDetail trainingCircle = new CircleDetail();
                    // The circle gets a fixed id and a localized name. Its post count is the
                    // server total, not the number of thumbnails collected.
                    trainingCircle.id = -3L;
                    trainingCircle.circleName = PfCommon.getContext().getString(R.string.bc_circle_name_training);
                    trainingCircle.lastModified = new Date();
                    trainingCircle.postCount = listBrandLiveResponse.totalSize;
                    trainingCircle.postThumbnails = new ArrayList<>();
                    if(listBrandLiveResponse.results != null) {
                        for(Live.BrandLiveInfo liveInfo : listBrandLiveResponse.results) {
                            // Entries whose first snapshot is missing or empty are skipped, so
                            // fewer than three thumbnails can result.
                            if(!CollectionUtils.isEmpty(liveInfo.snapshots)) {
                                String snapshotUrl = liveInfo.snapshots.get(0);
                                if(!TextUtils.isEmpty(snapshotUrl)) {
                                    trainingCircle.postThumbnails.add(toUri(snapshotUrl));
                                    // Collection stops once three thumbnails have been gathered.
                                    if(trainingCircle.postThumbnails.size() >= 3) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    return trainingCircle;
                }
                return null;
            }
        });
    }
}
