package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

/**
 * How SKUs are queried and downloaded: the network priority, the consultation key and language
 * they are asked for, which of them count, and the tag under which a download can be cancelled.
 * Built with SkuRequestBuilder; unset values are those of Defaults.get().
 */
public final class SkuConfig {
    final NetworkTaskManager.TaskPriority priority;
    /** The tag SkuManager2.isCancelled is asked about (the group of the download); empty when none is set. */
    final String cancelTag;
    final String key;
    final String language;
    final boolean ignoreStatus;
    final boolean includeHidden;
    final boolean teachingSku;
    final boolean exclusive;
    /** Whether the SKUs are asked for by their ids (not through the SKU list query). */
    final boolean downloadById;

    private SkuConfig(SkuRequestBuilder builder) {
        priority = builder.priority;
        cancelTag = builder.cancelTag;
        key = builder.key;
        language = builder.language;
        ignoreStatus = builder.ignoreStatus;
        includeHidden = builder.includeHidden;
        teachingSku = builder.teachingSku;
        exclusive = builder.exclusive;
        downloadById = builder.downloadById;
    }

    /** A copy of the config asking for another language. */
    private SkuConfig(SkuConfig config, String language) {
        priority = config.priority;
        cancelTag = config.cancelTag;
        key = config.key;
        this.language = language;
        ignoreStatus = config.ignoreStatus;
        includeHidden = config.includeHidden;
        teachingSku = config.teachingSku;
        exclusive = config.exclusive;
        downloadById = config.downloadById;
    }

    static SkuConfig forLanguage(SkuConfig config, String language) {
        return new SkuConfig(config, language);
    }

    /**
     * Whether SKUs are listed whatever their sale period: when their status is ignored too (a
     * consultation set up on the test server and not yet activated, SkuManager2.shouldIgnoreStatus).
     */
    public static boolean isDateFilterDisabled() {
        return SkuManager2.shouldIgnoreStatus();
    }

    public static final class Defaults {
        private static final SkuConfig DEFAULT = new SkuRequestBuilder().build();

        private Defaults() {
        }

        /** Normal priority, no key, language or cancel tag, hidden SKUs left out. */
        public static SkuConfig get() {
            return DEFAULT;
        }
    }

    public static final class SkuRequestBuilder {
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private String cancelTag = "";
        private String key = "";
        private String language = "";
        private boolean ignoreStatus;
        private boolean includeHidden;
        private boolean teachingSku;
        private boolean exclusive;
        private boolean downloadById;

        public SkuRequestBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        /** The group the download belongs to (e.g. MAKEUP_COLLECTION), its cancel tag. */
        public SkuRequestBuilder setGroup(String group) {
            this.cancelTag = group;
            return this;
        }

        public SkuRequestBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public SkuRequestBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public SkuRequestBuilder setIgnoreStatus(boolean ignoreStatus) {
            this.ignoreStatus = ignoreStatus;
            return this;
        }

        public SkuRequestBuilder setIncludeHidden(boolean includeHidden) {
            this.includeHidden = includeHidden;
            return this;
        }

        public SkuRequestBuilder setTeachingSku(boolean teachingSku) {
            this.teachingSku = teachingSku;
            return this;
        }

        public SkuRequestBuilder setExclusive(boolean exclusive) {
            this.exclusive = exclusive;
            return this;
        }

        public SkuRequestBuilder setDownloadById(boolean downloadById) {
            this.downloadById = downloadById;
            return this;
        }

        public SkuConfig build() {
            return new SkuConfig(this);
        }
    }
}
