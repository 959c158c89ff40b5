package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.collageBasicView;

import io.reactivex.Completable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;

/**
 * The collage templates on the device: those CollageTemplateRequest downloaded, each in its own
 * folder. A collage whose folder is gone is not listed.
 */
public final class CollageTemplateSource {

    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    private CollageTemplateSource() {
    }

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    /** One downloaded collage template: its GUID and the folder of its files. */
    public static final class CollageItem {
        public final String guid;
        public final File folder;

        CollageItem(String guid, File folder) {
            this.guid = guid;
            this.folder = folder;
        }
    }

    /** The downloaded collages among the GUIDs, in their order. */
    public List<CollageItem> fetchCollagesByIds(List<String> guids) {
        Set<String> downloaded = CollageTemplateRequest.getAllDownloadedGuids();
        List<String> found = new ArrayList<>();
        for (String guid : guids) {
            if (downloaded.contains(guid)) {
                found.add(guid);
            }
        }
        return toItems(found);
    }

    /** Downloads the brand's collages of the style (no group). */
    public Completable fetchBrandCollages(long styleId, String brandId) {
        return CollageTemplateRequest.downloadBrandCollages(styleId, "", brandId);
    }

    /** The downloaded collages of the brand's style (no group). */
    public List<CollageItem> getBrandCollages(Long styleId, String brandId) {
        return toItems(CollageTemplateRequest.getDownloadedGuids(styleId, "", brandId));
    }

    private static List<CollageItem> toItems(Collection<String> guids) {
        List<CollageItem> items = new ArrayList<>();
        for (String guid : guids) {
            File folder = CollageTemplateRequest.getCollageFolder(guid);
            if (folder.isDirectory()) {
                items.add(new CollageItem(guid, folder));
            }
        }
        return items;
    }
}
