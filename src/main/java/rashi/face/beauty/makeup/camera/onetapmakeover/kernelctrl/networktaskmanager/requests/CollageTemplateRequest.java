package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.network.DownloadKey;
import com.pf.common.network.Downloads;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.event.TemplateItem;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CategoryType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.CollageLayoutType;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.ListQuery;
import rashi.face.beauty.makeup.camera.onetapmakeover.database.ymk.types.OrderType;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.PagedTemplateListResponse;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.utility.networkcache.MakeupApi;
import rashi.face.beauty.makeup.camera.onetapmakeoverconsultation.ConsultationModeUnit;

/**
 * The collage templates of a style, group and brand: listed by the content server (the COLLAGES
 * category, or by GUID), downloaded and unzipped into the collage folder, one folder a GUID. Which
 * collages were downloaded for a style/group/brand, and when, is kept in its own preferences.
 */
public final class CollageTemplateRequest {

    private static final String PREFERENCE_NAME = "YMK_COLLAGE_TEMPLATES";
    private static final String KEY_GUIDS = "GUIDS_";
    private static final String KEY_LAST_MODIFIED = "LAST_MODIFIED_";
    /** The content version the template lists are asked in, as the other template lists ask. */
    private static final String CONTENT_VERSION = String.valueOf(5);
    private static final int PAGE_SIZE = 100;

    /** The collage list query: newest first, any layout. */
    private static final ListQuery COLLAGE_QUERY = new ListQuery() {
        @Override
        public OrderType getOrderType() {
            return OrderType.NEWEST;
        }

        @Override
        public CategoryType getCategoryType() {
            return CategoryType.COLLAGES;
        }

        @Override
        public CollageLayoutType getCollageLayoutType() {
            return CollageLayoutType.NONE;
        }
    };

    private CollageTemplateRequest() {
    }

    /** Hears how a collage download of a style and group ended. */
    public interface CollageDownloadListener {
        void onResult(long styleId, String collageGroupId, CollageResult result);
    }

    /** How a collage download ended. */
    public static final class CollageResult {
        private final Throwable error;

        CollageResult(Throwable error) {
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * Downloads every collage the server lists for the brand (style, group); each arrived collage
     * steps the callback, and the listener hears the end. The collages are then those of the
     * brand, and the time is kept as their last-modified date.
     */
    public static void download(final long styleId, final String groupId, final String brandId,
                                final CollageDownloadListener listener, final ConsultationModeUnit.DownloadCallback callback) {
        new CollageBrandRequest(0, styleId, groupId, brandId).toSingle()
                .flatMapCompletable(items -> downloadItems(items, callback)
                        .andThen(Completable.fromAction(() -> {
                            saveGuids(styleId, groupId, brandId, guidsOf(items));
                            CollageLastModifiedDateHelper.setLastModified(styleId, groupId, brandId, System.currentTimeMillis());
                        })))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> listener.onResult(styleId, groupId, new CollageResult(null)),
                        e -> listener.onResult(styleId, groupId, new CollageResult(e)));
    }

    /**
     * Downloads the collages of the GUIDs (each arrived one steps the callback, when there is one),
     * keeps them as the style's, group's and brand's, and gives their folders.
     */
    public static Single<List<File>> fetchTemplates(final long styleId, final String groupId, final String brandId,
                                                    final ConsultationModeUnit.DownloadCallback callback, final List<String> guids) {
        return new CollageGuidRequest(guids, brandId).toSingle()
                .flatMap(items -> downloadItems(items, callback != null ? callback : ConsultationModeUnit.DownloadCallback.DEFAULT)
                        .andThen(Single.fromCallable(() -> {
                            saveGuids(styleId, groupId, brandId, guidsOf(items));
                            List<File> folders = new ArrayList<>();
                            for (TemplateItem item : items) {
                                folders.add(getCollageFolder(item.getGuid()));
                            }
                            return folders;
                        })))
                .subscribeOn(Schedulers.io());
    }

    /** Downloads the brand's collages (style, group) as download does, as a Completable. */
    public static Completable downloadBrandCollages(final long styleId, final String groupId, final String brandId) {
        return new CollageBrandRequest(0, styleId, groupId, brandId).toSingle()
                .flatMapCompletable(items -> downloadItems(items, ConsultationModeUnit.DownloadCallback.DEFAULT)
                        .andThen(Completable.fromAction(() -> {
                            saveGuids(styleId, groupId, brandId, guidsOf(items));
                            CollageLastModifiedDateHelper.setLastModified(styleId, groupId, brandId, System.currentTimeMillis());
                        })))
                .subscribeOn(Schedulers.io());
    }

    /** The GUIDs of the collages downloaded for the style, group and brand; empty when none. */
    public static List<String> getDownloadedGuids(long styleId, String groupId, String brandId) {
        Set<String> guids = prefs().getStringSet(KEY_GUIDS + key(styleId, groupId, brandId), Collections.<String>emptySet());
        return new ArrayList<>(guids);
    }

    /** The GUIDs of every collage downloaded, whatever its style, group or brand. */
    public static Set<String> getAllDownloadedGuids() {
        Set<String> guids = new HashSet<>();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(KEY_GUIDS)) {
                guids.addAll(prefs().getStringSet(key, Collections.<String>emptySet()));
            }
        }
        return guids;
    }

    /** The folder a collage's files are unzipped to. */
    public static File getCollageFolder(String guid) {
        return new File(getCollageRoot(), guid);
    }

    /** Deletes the downloaded collages and what was kept of them. */
    public static void deleteDownloadContent() {
        FileUtils.deleteQuietly(getCollageRoot());
        prefs().edit().clear().apply();
    }

    private static File getCollageRoot() {
        return new File(DownloadFolderHelper.getDownloadFolder() + "/collage");
    }

    private static Completable downloadItems(Collection<TemplateItem> items, final ConsultationModeUnit.DownloadCallback callback) {
        return Observable.fromIterable(items)
                .concatMapCompletable(item -> downloadItem(item).doOnComplete(callback::onProgress));
    }

    private static Completable downloadItem(final TemplateItem item) {
        return Completable.defer(() -> {
            File folder = getCollageFolder(item.getGuid());
            folder.mkdirs();
            return new Downloads.RequestBuilder()
                    .setUri(item.getDownloadUri())
                    .setFile(DownloadFolderHelper.createTempDownloadFile(item.getDownloadUri()))
                    .setDestinationDir(folder)
                    .setKey(DownloadKey.StringKey.of(item.getGuid()))
                    .enableUnzip()
                    .start(NetworkTaskManagerProvider.getInstance())
                    .observe()
                    .ignoreElement();
        });
    }

    private static Set<String> guidsOf(Collection<TemplateItem> items) {
        Set<String> guids = new HashSet<>();
        for (TemplateItem item : items) {
            guids.add(item.getGuid());
        }
        return guids;
    }

    private static void saveGuids(long styleId, String groupId, String brandId, Set<String> guids) {
        prefs().edit().putStringSet(KEY_GUIDS + key(styleId, groupId, brandId), guids).apply();
    }

    private static String key(long styleId, String groupId, String brandId) {
        return styleId + "_" + groupId + "_" + brandId;
    }

    private static SharedPreferences prefs() {
        return Globals.getAppContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** When the collages of a style, group and brand were last downloaded (ms); 0 when never. */
    public static final class CollageLastModifiedDateHelper {
        private CollageLastModifiedDateHelper() {
        }

        public static long getLastModified(long styleId, String groupId, String brandId) {
            return prefs().getLong(KEY_LAST_MODIFIED + key(styleId, groupId, brandId), 0L);
        }

        static void setLastModified(long styleId, String groupId, String brandId, long time) {
            prefs().edit().putLong(KEY_LAST_MODIFIED + key(styleId, groupId, brandId), time).apply();
        }
    }

    /** The collage templates of the given GUIDs (any category the server keeps them in). */
    public static final class CollageGuidRequest {
        private final List<String> guids;
        private final String brandId;

        public CollageGuidRequest(List<String> guids, String brandId) {
            this.guids = guids;
            this.brandId = brandId;
        }

        public Single<Collection<TemplateItem>> toSingle() {
            return RequestBuilderHelper.fetchStatusListByGuids(guids, brandId, CONTENT_VERSION)
                    .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                    .map(response -> (Collection<TemplateItem>) new ArrayList<>(response.getTemplates()));
        }
    }

    /** Every collage template the server lists for the brand (style, group), from the offset on. */
    public static final class CollageBrandRequest {
        private final int offset;
        private final long styleId;
        private final String groupId;
        private final String brandId;

        public CollageBrandRequest(int offset, long styleId, String groupId, String brandId) {
            this.offset = offset;
            this.styleId = styleId;
            this.groupId = groupId;
            this.brandId = brandId;
        }

        public Single<Collection<TemplateItem>> toSingle() {
            return MakeupApi.<PagedTemplateListResponse>createTask(
                    ContentListRequest.requestSupplier(COLLAGE_QUERY, offset, PAGE_SIZE, styleId, false, groupId, brandId, CONTENT_VERSION),
                    ContentListRequest.responseConverter())
                    .buildRx(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                    .flatMap(response -> {
                        List<TemplateItem> items = new ArrayList<>(response.getTemplates());
                        int next = offset + items.size();
                        if (items.isEmpty() || next >= response.getTotalCount()) {
                            return Single.just((Collection<TemplateItem>) items);
                        }
                        return new CollageBrandRequest(next, styleId, groupId, brandId).toSingle()
                                .map(rest -> {
                                    items.addAll(rest);
                                    return (Collection<TemplateItem>) items;
                                });
                    });
        }
    }
}
