/*
 * Holds banner ad data as a tree: BannerContent owns one BannerAdUnit and a list of Banner
 * entries, and each Banner carries a BannerWeekStartPage. Every class is marked with
 * com.pf.common.json.TypeMarker and has only private final fields, a no-arg constructor and
 * getters, so the shown code never writes a field after construction. The constructors and
 * initializers set empty strings, zeros, false, empty lists and default nested objects, so an
 * instance built by them has no null field and an empty banner list.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.database.records;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@com.pf.common.json.TypeMarker
public final class BannerContent {
    private final BannerAdUnit adUnit = new BannerAdUnit();
    /**
     * Collections.emptyList is immutable: a caller of getBanners that tries to add to this default
     * list gets UnsupportedOperationException.
     */
    private final List<Banner> banners = Collections.emptyList();

    public BannerAdUnit getAdUnit()
    {
        return adUnit;
    }//end func

    /**
     * Returned directly, not copied, unlike getLookGUIDs below.
     */
    public List<Banner> getBanners()
    {
        return banners;
    }//end func

    @com.pf.common.json.TypeMarker
    public static final class Banner {
        private final String adUnitItemID;
        private final String type;
        private final String actionURL;
        private final String tag;
        private final String adImageURL;
        private final long rotationMS;
        private final String minAppVersion;
        private final String maxAppVersion;
        private final long endDate;
        private final long lastModified;
        private final String bannerTitle;
        private final boolean queen;
        private final String SKUGUID;
        private final BannerWeekStartPage weekStartPage;
        private final int displayLimitation;

        /**
         * Each String starts as "" and each number at 0, so getters on a default Banner return
         * empty values rather than null, and weekStartPage gets its own default object instead of
         * null.
         */
        public Banner() {
            this.adUnitItemID = "";
            this.rotationMS = 0;
            this.endDate = 0;
            this.type = "";
            this.adImageURL = "";
            this.lastModified = 0;
            this.actionURL = "";
            this.queen = false;
            this.displayLimitation = 0;
            this.tag = "";
            this.minAppVersion = "";
            this.maxAppVersion = "";
            this.weekStartPage = new BannerWeekStartPage();
            this.SKUGUID = "";
            this.bannerTitle = "";
        }//end ctor

        public String getAdUnitItemID() {
            return adUnitItemID;
        }

        public long getEndDate()
        {
            return endDate;
        }//end func

        public long getRotationMS() {
            return rotationMS;
        }

        public String getAdImageURL()
        {
            return adImageURL;
        }//end func

        public long getLastModified()
        {
            return lastModified;
        }//end func

        public String getType()
        {
            return type;
        }//end func

        public String getActionURL()
        {
            return actionURL;
        }//end func

        public String getMaxAppVersion()
        {
            return maxAppVersion;
        }//end func

        public String getMinAppVersion()
        {
            return minAppVersion;
        }//end func

        public String getTag()
        {
            return tag;
        }//end func

        public BannerWeekStartPage getWeekStartPage() {
            return this.weekStartPage;
        }

        public String getSKUGUID() {
            return SKUGUID;
        }

        public String getBannerTitle()
        {
            return this.bannerTitle;
        }//end func

        @com.pf.common.json.TypeMarker
        public static class BannerWeekStartPage {
            /**
             * Starts as the immutable empty list, which is why getLookGUIDs hands out copies that
             * callers may change.
             */
            private final List<String> lookGUID = Collections.emptyList();
            private final String buttonText;

            public BannerWeekStartPage() {
                this.buttonText = "";
            }//end ctor

            /**
             * Copies into an ArrayList presized to the source, so the result is mutable and
             * changes to it never reach lookGUID; for the default empty list it returns an empty
             * ArrayList with capacity 0.
             */
            public ArrayList<String> getLookGUIDs() {
                final ArrayList<String> result = new ArrayList<>(this.lookGUID.size());
                result.addAll(this.lookGUID);
                return result;
            }

            public String getButtonText() {
                return buttonText;
            }
        }//end class
    }//end class Banner

    @com.pf.common.json.TypeMarker
    public static class BannerAdUnit
    {
        private final String adUnitID;
        private final String adUnitVersion;
        private final int rotationPeriod;
        private final int maxDisplayCount;
        /** The SKU type the ad unit is for (the default landing brands are kept by it). */
        private final String type;

        /**
         * Sets "" for the ID, version and type, and 0 for rotationPeriod and maxDisplayCount.
         */
        public BannerAdUnit() {
            this.adUnitID = "";
            this.rotationPeriod = 0;
            this.adUnitVersion = "";
            this.maxDisplayCount = 0;
            this.type = "";
        }//end ctor

        public String getType()
        {
            return type;
        }//end func

        public String getAdUnitID()
        {
            return adUnitID;
        }//end func

        public int getRotationPeriod()
        {
            return rotationPeriod;
        }//end func

        public String getAdUnitVersion()
        {
            return adUnitVersion;
        }//end func

        public int getMaxDisplayCount()
        {
            return maxDisplayCount;
        }//end func
    }//end class
}//end class
