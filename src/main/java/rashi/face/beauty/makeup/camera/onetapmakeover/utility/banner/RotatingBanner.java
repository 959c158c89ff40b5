/*
 * Cycles through an ad unit's cached banners as a ring, skipping banners whose image file is not
 * on disk. currentIndex persists between calls, so each getNextBanner resumes after the last
 * banner it returned.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.banner;

import com.pf.common.utility.CollectionUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import rashi.face.beauty.makeup.camera.onetapmakeover.database.records.BannerContent;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.networktaskmanager.response.ObjectListResponse;

public class RotatingBanner extends BannerPrototype {
    public final String adUnitId;
    private final String folderPath;
    private int currentIndex;
    private int size;

    public RotatingBanner(BannerUtils.BannerAdUnitType type, int index) {
        super(type);
        this.folderPath = BannerUtils.getControlDir();
        this.adUnitId = type.getType();
        this.currentIndex = index;
    }

    @Override
    public ObjectListResponse getResponse() {
        return BannerPreferences.getResult(this.adUnitId);
    }

    public BannerPrototype.BannerInfo getNextBanner() {
        try {
            List<BannerContent.Banner> banners = getBanners();
            this.size = banners.size();
            BannerContent.Banner banner = null;

            int i;
            // At most size banners are tried, starting at currentIndex modulo size and advancing
            // on every try. If none has a file, the loop ends with i equal to size and null is
            // returned.
            for(i = 0; i < this.size; ++i) {
                banner = banners.get(this.currentIndex % this.size);
                String folder = this.folderPath + banner.getAdUnitItemID();
                String[] names = (new File(folder)).list(RotatingBanner::isBannerFile);
                ++this.currentIndex;
                if(!CollectionUtils.isEmpty(names)) {
                    break;
                }
            }

            // The passed index is 1-based. With size 3 and currentIndex 2, banners[2] is chosen
            // and currentIndex becomes 3; 3 % 3 is 0, so index 3 is passed.
            return i == this.size?null: this.createBannerInfo(banner, this.currentIndex % this.size == 0?this.size:this.currentIndex % this.size, this.size);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBannerFile(File dir, String name) {
        String base = FilenameUtils.removeExtension(name);
        return "banner_16to9".equals(base);
    }

    public int getIndex() {
        return this.currentIndex;
    }

    public void setIndex(int index) {
        this.currentIndex = index;
    }

    public void randomizeIndex() {
        // size is known only after a getNextBanner call; for example, size 4 at millisecond 1003
        // gives index 3.
        if (size == 0) return;
        this.currentIndex = (int) (System.currentTimeMillis() % size);
    }
}
