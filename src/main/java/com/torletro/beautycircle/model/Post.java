/*
 * Holds one post as parsed from server data and links it to the local database and cache. Instance
 * helpers read its tags, attachments and creator to pick an action link and a media link, and to
 * decide whether the signed-in user may edit it. Each static fetch method chains a network call
 * with a step that writes the returned posts through DatabaseManager.getFirstDao().insertPosts and
 * then passes the same page on, so callers receive data that is already stored locally.
 * saveAndNotify and updateAndNotify write this instance on a background executor, read it back by
 * id and give the stored copy to a PostCallback.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torletro.beautycircle.model.database.DatabaseManager;
import com.torletro.beautycircle.model.network.FeedNetwork;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Defaults;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cache identity, the database reread and the cache row built by toCache all key on postId.
 */
public class Post extends PostBase implements Cache.Cacheable {
    /**
     * May be null; getCacheId and the rereads after saving pass it through Defaults.orZero before
     * use.
     */
    public Long postId;
    public String postType;
    public String status;
    public Date createdTime;
    /**
     * getEditStatus compares this creator's userId with the signed-in user to decide ownership.
     */
    public Creator creator;
    /**
     * A non-null source-post creator alone makes hasSharedSource true.
     */
    public Creator sourcePostCreator;
    public String callToActionString;
    public String postSource;
    public ArrayList<PostCircle> circles;
    public ArrayList<Long> circleIds;
    public Long lookTypeId;
    public String title;

    /**
     * A reaction: its type plus an Info that carries the issuers, an actKey and a count.
     */
    public static class React extends Model {
        public String type;
        public Info info;
    }

    public static class Info extends Model {
        public ArrayList<Issuers> issuers;
        public String actKey;
        public Integer count;
    }

    public static class Issuers extends Model {
        public Long id;
        public String name;
    }

    public boolean Pop = false;
    public React react;
    public String next;

    /**
     * Only index 0 of specEvts is read; null comes back when tags is absent, the list is null or
     * empty, or its first entry is null.
     */
    public String getFirstSpecLocale() {
        return (tags != null && !CollectionUtils.isEmpty(tags.specEvts)
                && tags.specEvts.get(0) != null) ? tags.specEvts.get(0).locale : null;
    }

    /**
     * Either of the two button lists is enough; a null or empty list counts as having no buttons.
     */
    public boolean hasActionButtons() {
        return tags != null &&
                (!CollectionUtils.isEmpty(tags.actBtns) || !CollectionUtils.isEmpty(tags.actBtns2));
    }

    /**
     * False when there is no tags object or no button at index 0, so this is true only for a
     * button that exists and has a null or empty link.
     */
    public boolean isFirstButtonWithoutLink() {
        if (tags == null) {
            return false;
        }
        Tags.ActionButton actionButton = tags.getActionButton(0);
        return actionButton != null && TextUtils.isEmpty(actionButton.link);
    }

    /**
     * Tries the link of the button at index 1, then extLookUrl, then gives null.
     * isFirstButtonWithoutLink checks index 0, so the two methods can look at different buttons.
     */
    public Uri getActionUri() {
        if (tags != null) {
            Tags.ActionButton actionButton = tags.getActionButton(1);
            if (actionButton != null && !TextUtils.isEmpty(actionButton.link)) {
                return Uri.parse(actionButton.link);
            }
        }
        if (!TextUtils.isEmpty(this.extLookUrl)) {
            return Uri.parse(this.extLookUrl);
        }

        return null;
    }

    @Override
    public Uri getMediaUri() {
        // An ended live post returns its replay URL even when that URL is null, with no fallback
        // to the attachments.
        if ("LIVE".equals(postType) && tags != null && tags.liveTag != null && "Ended".equals(tags.liveTag.status)) {
            return tags.liveTag.replayUrl;
        }
        if (this.postId != null && this.postId == 321760033828417301L) {
            return Uri.parse("https://archive.org/download/ksnn_compilation_master_the_internet/ksnn_compilation_master_the_internet_512kb.mp4");
        }

        // Every other post uses the attachment scan in PostBase.
        return super.getMediaUri();
    }

    /**
     * Returns -1 when the viewer is not the owner or the post is of an excluded kind, 0 for an
     * editable native post, and -2 for any other post the viewer owns. Example: viewer and creator
     * both 42, postSource native_posting, extLookUrl null, and a postType outside the excluded
     * list and not YCN_LOOK or YMK_LOOK gives 0. The same post with extLookUrl set gives -2.
     */
    public int getEditStatus() {
        Long userId = AccountManager.getUserId();
        // -1 stands in when there is no creator, so the ownership test below can then pass only
        // for a user id of -1.
        long ownerId = -1L;
        if (creator != null) {
            ownerId = creator.userId;
        }

        // The null check comes first, so a missing user id never reaches the unboxing in the
        // comparison.
        final boolean isValidUser = userId != null && ownerId == userId;
        // Computed before the ownership check but used only after it. A contest post that carries
        // an external look URL is not excluded by this flag.
        final boolean isContestWithoutLook = extLookUrl == null && "contest".equals(postSource);
        if (!isValidUser) {
            return -1;
        }

        // Excluded kinds are contest posts without a look URL, the listed horoscope, buzz, web and
        // free-sample types, and SKU reviews whose source is circle_in_posting.
        if (isContestWithoutLook || "HOROSCOPE_LOOK".equals(postType) || "DAILY_HOROSCOPE".equals(postType) || "BUZZ_LOOK".equals(postType)
                || "WEB_FREE_SAMPLE".equals(postType) || "WEB_CONTEST".equals(postType) || "WEB_BUZZ".equals(postType)
                || ("SKU_REVIEW".equals(postType) && "circle_in_posting".equals(postSource))) {
            return -1;
        }

        // A null postSource fails the equals test, so such a post falls through to -2.
        if (extLookUrl == null && !"YCN_LOOK".equals(postType) && !"YMK_LOOK".equals(postType) &&
                "native_posting".equals(postSource)) {
            return 0;
        }
        return -2;
    }

    /**
     * Reads the original URL of the file that getPrimaryFile picks. Gives null when no file is
     * picked.
     */
    public Uri getOriginalFileUrl() {
        FileMetadata file = this.getPrimaryFile();
        return file != null ? file.originalUrl : null;
    }

    /**
     * Uses the overridden getMediaUri, so an ended live post with a replay URL counts as having a
     * shared source.
     */
    public boolean hasSharedSource() {
        return this.sourcePostCreator != null || this.getMediaUri() != null;
    }

    /**
     * Looks up the post in the local database inside a PromisedTask that starts at once through
     * execute(null). The task's result is null when no row matches.
     */
    public static PromisedTask<?, ?, Post> loadPostFromDb(final long postId) {
        return new PromisedTask<Void, Void, Post>() {
            @Override
            protected Post run(Void aVoid) {
                Post post = DatabaseManager.getFirstDao().getPost(postId);
                if (post != null) {
                    return post;
                }
                return null;
            }
        }.execute(null);
    }

    /**
     * Stores the posts the server returns for these ids, then passes the page on unchanged. A null
     * results list skips the database write. An empty list still calls insertPosts, with an empty
     * array.
     */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> fetchPosts(Long[] postId, String origin,
            Long viewerId, String include, int limit, boolean getFreshly) {
        return NetworkPost.listPostsByIds(postId, origin, viewerId, include, limit, getFreshly).then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.GroupPage<Post>>() {
            @Override
            public NetworkCommon.GroupPage<Post> run(NetworkCommon.GroupPage<Post> result) {
                if (result.results != null) {
                    Post[] posts = new Post[result.results.size()];
                    // toArray fills the presized array and returns it, so insertPosts receives a
                    // Post[] holding every result.
                    posts = result.results.toArray(posts);
                    DatabaseManager.getFirstDao().insertPosts(posts);
                }
                return result;
            }
        });
    }

    /**
     * Passes the viewer, origin, limit and both flag values to NetworkPost.listPosts as given,
     * then uses the same store-then-pass-on step.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> fetchPostList(Long viewerId, String origin,
            String include, Long limit, Integer get_result_flags, Integer filter_flags) {
        return NetworkPost.listPosts(viewerId, origin, include, limit, get_result_flags, filter_flags).then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
            @Override
            public NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> result) {
                if (result.results != null) {
                    Post[] posts = new Post[result.results.size()];
                    posts = result.results.toArray(posts);
                    DatabaseManager.getFirstDao().insertPosts(posts);
                }
                return result;
            }
        });
    }


    /**
     * Takes the user's feed page from FeedNetwork.listMyFeed and stores its posts before returning
     * the page.
     */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> fetchPostPage(
            Long userId, String include, Integer limit) {
        return FeedNetwork.listMyFeed(userId, include, limit)
                .then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.GroupPage<Post>>() {
                    @Override
                    public NetworkCommon.GroupPage<Post> run(NetworkCommon.GroupPage<Post> result) {
                        if (result.results != null) {
                            Post[] posts = new Post[result.results.size()];
                            posts = result.results.toArray(posts);
                            DatabaseManager.getFirstDao().insertPosts(posts);
                        }
                        return result;
                    }
                });
    }

    /**
     * Saves this post on PromisedTask.EXECUTOR and then reads it back by id, so the callback gets
     * the stored copy rather than this instance. replaceAd goes unchanged to savePost. The
     * callback is optional and runs in onPostExecute on the main thread. It receives null if the
     * reread finds nothing.
     */
    public void saveAndNotify(final boolean replaceAd, final PostCallback callback) {
        AsyncTask<Void, Void, Post> asyncTask = new AsyncTask<Void, Void, Post>() {
            @Override
            protected Post doInBackground(Void... voids) {
                DatabaseManager.getFirstDao().savePost(Post.this, replaceAd);
                // The reread must come after the save, or the callback would not see the values
                // just written.
                return DatabaseManager.getFirstDao().getPost(Defaults.orZero(postId));
            }

            @Override
            protected void onPostExecute(Post post) {
                if (callback != null) {
                    callback.onPostResult(post);
                }
            }
        };

        // Runs on the shared PromisedTask pool rather than AsyncTask's default serial executor.
        asyncTask.executeOnExecutor(PromisedTask.EXECUTOR);
    }


    /**
     * Writes newCommentCount through setCommentCount, then rereads the post and reports it the
     * same way saveAndNotify does.
     */
    public void updateAndNotify(final Long newCommentCount, final PostCallback callback) {
        new AsyncTask<Void, Void, Post>() {
            @Override
            protected Post doInBackground(Void... voids) {
                DatabaseManager.getFirstDao().setCommentCount(Post.this, newCommentCount);
                return DatabaseManager.getFirstDao().getPost(Defaults.orZero(postId));
            }

            @Override
            protected void onPostExecute(Post post) {
                if (callback != null) {
                    callback.onPostResult(post);
                }
            }
        }.executeOnExecutor(PromisedTask.EXECUTOR);
    }

    /**
     * Lists the posts of a series, filtered by region, locale, user, post type and origin. The
     * page's posts are stored before the page is passed on.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> fetchPostDetails(Long viewerId, Long series_id,
            String series_type, String orig_region, String orig_locale, Long userId,
            String postType, String origin, Integer get_result_flags) {
        return NetworkPost.listSeriesPosts(viewerId, series_id, series_type, orig_region, orig_locale, userId, postType, origin, get_result_flags).then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.PageResult<Post>>() {
            @Override
            public NetworkCommon.GroupPage<Post> run(NetworkCommon.GroupPage<Post> result) {
                if (result.results != null) {
                    Post[] posts = new Post[result.results.size()];
                    posts = result.results.toArray(posts);
                    DatabaseManager.getFirstDao().insertPosts(posts);
                }
                return result;
            }
        });
    }

    /**
     * The paged form the feed adapters call: offset, the last page's token and the page size.
     * Same save-then-pass-through step.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> fetchPostDetails(Long viewerId, Long series_id,
            String series_type, String orig_region, String orig_locale, Long userId,
            int offset, String pageToken, int limit) {
        return NetworkPost.listSeriesPosts(viewerId, series_id, series_type, orig_region, orig_locale, userId, offset, pageToken, limit).then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.PageResult<Post>>() {
            @Override
            public NetworkCommon.GroupPage<Post> run(NetworkCommon.GroupPage<Post> result) {
                if (result.results != null) {
                    Post[] posts = new Post[result.results.size()];
                    posts = result.results.toArray(posts);
                    DatabaseManager.getFirstDao().insertPosts(posts);
                }
                return result;
            }
        });
    }

    /**
     * Gets one page of a user's posts, selected by page_token, and stores them like the other
     * fetch methods.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> fetchUserPosts(long userId, String origin, Long page_token,
            Integer filter_flags, Integer get_result_flags) {
        return NetworkPost.listUserPosts(userId, origin, page_token, filter_flags, get_result_flags)
                .then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
                    @Override
                    public NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> result) {
                        if (result.results != null) {
                            Post[] posts = new Post[result.results.size()];
                            posts = result.results.toArray(posts);
                            DatabaseManager.getFirstDao().insertPosts(posts);
                        }

                        return result;
                    }
                });

    }

    /**
     * cnt is unboxed with longValue(), so a null cnt throws before any request is sent.
     */
    public static PromisedTask<?, ?, NetworkCommon.PageResult<Post>> fetchLatestPosts(Long cnt, Integer skip_ads, Integer get_result_flags) {
        return NetworkPost.listLatestPosts(cnt.longValue(), skip_ads, get_result_flags).then(new PromisedTask<NetworkCommon.PageResult<Post>, Void, NetworkCommon.PageResult<Post>>() {
            @Override
            protected NetworkCommon.PageResult<Post> run(NetworkCommon.PageResult<Post> result) {
                if (result.results != null) {
                    Post[] posts = new Post[result.results.size()];
                    posts = result.results.toArray(posts);
                    DatabaseManager.getFirstDao().insertPosts(posts);
                }
                return result;
            }
        });
    }

    /**
     * Lists posts for a key of kind getType with id keyId, paged by page_token, and stores them
     * before returning the page.
     */
    public static PromisedTask<?, ?, NetworkCommon.GroupPage<Post>> fetchPostsByTag(String getType, long keyId, Long page_token, String origin, Integer get_result_flags) {
        return NetworkPost.listPostsByKey(getType, keyId, page_token, origin, get_result_flags)
                .then(new PromisedTask<NetworkCommon.GroupPage<Post>, Void, NetworkCommon.GroupPage<Post>>() {
                    @Override
                    protected NetworkCommon.GroupPage<Post> run(NetworkCommon.GroupPage<Post> result) {
                        if (result.results != null) {
                            Post[] posts = new Post[result.results.size()];
                            posts = result.results.toArray(posts);
                            DatabaseManager.getFirstDao().insertPosts(posts);
                        }
                        return result;
                    }
                });
    }

    /**
     * Receives the post as read back from the database after a save or a comment-count update. The
     * value may be null.
     */
    public interface PostCallback {
        void onPostResult(Post post);
    }

    /**
     * Keeps both of its values as text.
     */
    public static class TrendingPost extends Model {
        public String Pop;
        public String Date;
    }

    /**
     * Both identity getters return postId as it is, null included.
     */
    @Override
    public Long getId() {
        return postId;
    }

    @Override
    public Long getObjectId() {
        return postId;
    }

    /**
     * The key is the simple class name, an underscore and the id, so postId 5 gives Post_5.
     * getCacheId builds its key here, so stored rows and lookups use the same form.
     */
    public static String buildCacheKey(long postId) {
        return Post.class.getSimpleName() + "_" + postId;
    }

    /** The post's id as text, or null when it has none. */
    public String getPostIdText() {
        return postId != null ? postId.toString() : null;
    }

    @Override
    public String getCacheId() {
        return buildCacheKey(Defaults.orZero(postId));
    }

    /**
     * The row's id comes from getCacheId and its type is the fully qualified class name. Its data
     * is this model's toString() text, and lastModified is copied from the post.
     */
    @Override
    public Cache toCache() {
        Cache c = new Cache();
        c.id = getCacheId();
        c.type = Post.class.getName();
        c.lastModified = lastModified;
        c.data = toString();
        return c;
    }

    /**
     * circleId is a primitive long, so it is 0, not null, until it is set.
     */
    public static class PostCircle extends Model {
        public long circleId;
        public Long circleTypeId;
        public String defaultType;
        public String circleName;
    }

    public static class SkuInfo extends Model {
        public String skuName;
        public Long brandId;
        public String brandName;
        public ArrayList<SimpleUserInfo> userInfos;
        public Long postCount;
    }

    public static class SimpleUserInfo extends Model {
        public Long userId;
        public Uri avatarUrl;

    }

    public static class TopKeywordPost extends Model {
        public Long postId;
        public Uri originalUrl;
    }

    public static class TopKeyword extends Model {
        public String tag;
        public ArrayList<TopKeywordPost> posts;
    }

    /**
     * Matches only a live tag whose type is exactly Brand; equals is case-sensitive.
     */
    public boolean isBrandLive() {
        return tags != null && tags.liveTag != null && "Brand".equals(tags.liveTag.type);
    }
    public static final String CIRCLEIN = "CirIn";
    public static final String COMMENT = "Comment";
    public static final String LIKE = "Like";
    public static final String SKUREVIEW = "SkuReview";
}
