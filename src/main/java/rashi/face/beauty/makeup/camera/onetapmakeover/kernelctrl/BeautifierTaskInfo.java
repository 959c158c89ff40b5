package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;

/**
 * What one run of the beautifier should do (apply the makeup, update the preview, record an undo
 * step, export at full size, hand back a result buffer, ...) and, once it ran, how it went.
 * Built with {@link #builder()}; the panels name the same switches in several ways, so the
 * builder takes each of those names.
 */
public class BeautifierTaskInfo {

    /** Which of the engine's result buffers a task with a result buffer gets. */
    public enum ResultBufferType {
        /** The image after the makeup, before accessories are drawn. */
        VENUS,
        /** The final image, with accessories. */
        ACCESSORY
    }

    private final String name;
    private final int faceIndex;
    private final boolean makeup;
    private final boolean history;
    private final boolean viewEngineUpdate;
    private final boolean fullSize;
    private final boolean forSave;
    private final boolean exportTask;
    private final boolean resultBuffer;
    private final ResultBufferType resultBufferType;
    private final boolean cacheSettings;
    private final boolean faceAlignment;
    private final boolean reportErrors;
    private final boolean currentImageBuffer;
    private final boolean globalChange;
    private final boolean liveMode;
    private final boolean thumbnail;
    private final boolean look;
    private final boolean autoApply;

    private volatile boolean succeeded;
    private volatile boolean validFace = true;
    private volatile boolean overrideSession;
    private volatile BitmapInput resultImage;

    private BeautifierTaskInfo(Builder b) {
        name = b.name;
        faceIndex = b.faceIndex;
        makeup = b.makeup;
        history = b.history;
        viewEngineUpdate = b.viewEngineUpdate;
        fullSize = b.fullSize;
        forSave = b.forSave;
        exportTask = b.exportTask;
        resultBuffer = b.resultBuffer;
        resultBufferType = b.resultBufferType;
        cacheSettings = b.cacheSettings;
        faceAlignment = b.faceAlignment;
        reportErrors = b.reportErrors;
        currentImageBuffer = b.currentImageBuffer;
        globalChange = b.globalChange;
        liveMode = b.liveMode;
        thumbnail = b.thumbnail;
        look = b.look;
        autoApply = b.autoApply;
    }

    /** A copy of the task's switches and outcome. */
    public BeautifierTaskInfo(BeautifierTaskInfo other) {
        this(other.toBuilder());
        succeeded = other.succeeded;
        validFace = other.validFace;
        overrideSession = other.overrideSession;
        resultImage = other.resultImage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.name = name;
        b.faceIndex = faceIndex;
        b.makeup = makeup;
        b.history = history;
        b.viewEngineUpdate = viewEngineUpdate;
        b.fullSize = fullSize;
        b.forSave = forSave;
        b.exportTask = exportTask;
        b.resultBuffer = resultBuffer;
        b.resultBufferType = resultBufferType;
        b.cacheSettings = cacheSettings;
        b.faceAlignment = faceAlignment;
        b.reportErrors = reportErrors;
        b.currentImageBuffer = currentImageBuffer;
        b.globalChange = globalChange;
        b.liveMode = liveMode;
        b.thumbnail = thumbnail;
        b.look = look;
        b.autoApply = autoApply;
        return b;
    }

    public String getName() {
        return name;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public boolean isMakeup() {
        return makeup;
    }

    public boolean hasHistory() {
        return history;
    }

    public boolean shouldUpdateViewEngine() {
        return viewEngineUpdate;
    }

    public boolean isFullSize() {
        return fullSize;
    }

    public boolean isForSave() {
        return forSave;
    }

    public boolean isExportTask() {
        return exportTask;
    }

    public boolean needResultBuffer() {
        return resultBuffer;
    }

    public ResultBufferType getResultBufferType() {
        return resultBufferType;
    }

    public boolean shouldCacheSettings() {
        return cacheSettings;
    }

    public boolean needFaceAlignment() {
        return faceAlignment;
    }

    public boolean shouldReportErrors() {
        return reportErrors;
    }

    public boolean useCurrentImageBuffer() {
        return currentImageBuffer;
    }

    public boolean isGlobalChange() {
        return globalChange;
    }

    public boolean isGlobal() {
        return globalChange;
    }

    public boolean isLiveMode() {
        return liveMode;
    }

    public boolean isThumbnail() {
        return thumbnail;
    }

    public boolean isLook() {
        return look;
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public boolean isValidFace() {
        return validFace;
    }

    public void setValidFace(boolean validFace) {
        this.validFace = validFace;
    }

    /** Whether the face data this task stores switches its session on (the state's shouldOverrideSession). */
    public boolean shouldOverrideSession() {
        return overrideSession;
    }

    public void setOverrideSession(boolean overrideSession) {
        this.overrideSession = overrideSession;
    }

    /** The result buffer a task asked for with withResultBuffer(), once it ran. */
    public BitmapInput getResultImage() {
        return resultImage;
    }

    public void setResultBuffer(BitmapInput buffer) {
        this.resultImage = buffer;
    }

    /** Frees the result buffer. */
    public void close() {
        BitmapInput image = resultImage;
        resultImage = null;
        if (image != null) {
            image.release();
        }
    }

    @Override
    public String toString() {
        return "BeautifierTaskInfo{" + name + ", makeup=" + makeup + ", history=" + history
                + ", preview=" + viewEngineUpdate + ", export=" + exportTask + ", succeeded=" + succeeded + '}';
    }

    public static final class Builder {
        private String name = "";
        private int faceIndex = -1;
        private boolean makeup;
        private boolean history;
        private boolean viewEngineUpdate;
        private boolean fullSize;
        private boolean forSave;
        private boolean exportTask;
        private boolean resultBuffer;
        private ResultBufferType resultBufferType = ResultBufferType.ACCESSORY;
        private boolean cacheSettings;
        private boolean faceAlignment;
        private boolean reportErrors;
        private boolean currentImageBuffer;
        private boolean globalChange;
        private boolean liveMode;
        private boolean thumbnail;
        private boolean look;
        private boolean autoApply;

        public Builder() {
        }

        public BeautifierTaskInfo build() {
            return new BeautifierTaskInfo(this);
        }

        public BeautifierTaskInfo toInfo() {
            return build();
        }

        /** A builder with the same switches, to change without touching this one. */
        public Builder copy() {
            return build().toBuilder();
        }

        /** Back to no switches, keeping the name and face. */
        public Builder reset() {
            Builder fresh = new Builder();
            fresh.name = name;
            fresh.faceIndex = faceIndex;
            return set(fresh);
        }

        public Builder clear() {
            return reset();
        }

        private Builder set(Builder b) {
            makeup = b.makeup;
            history = b.history;
            viewEngineUpdate = b.viewEngineUpdate;
            fullSize = b.fullSize;
            forSave = b.forSave;
            exportTask = b.exportTask;
            resultBuffer = b.resultBuffer;
            resultBufferType = b.resultBufferType;
            cacheSettings = b.cacheSettings;
            faceAlignment = b.faceAlignment;
            reportErrors = b.reportErrors;
            currentImageBuffer = b.currentImageBuffer;
            globalChange = b.globalChange;
            liveMode = b.liveMode;
            thumbnail = b.thumbnail;
            look = b.look;
            autoApply = b.autoApply;
            return this;
        }

        /**
         * An edit the user confirmed: apply the makeup, show it, record an undo step, keep the
         * engine's settings and report errors.
         */
        public Builder withDefaults() {
            makeup = true;
            history = true;
            viewEngineUpdate = true;
            cacheSettings = true;
            reportErrors = true;
            globalChange = true;
            return this;
        }

        public Builder setDefaults() {
            return withDefaults();
        }

        public Builder applyDefaults() {
            return withDefaults();
        }

        public Builder withName(String name) {
            this.name = name == null ? "" : name;
            return this;
        }

        public Builder faceIndex(int index) {
            this.faceIndex = index;
            return this;
        }

        public Builder setIndex(int index) {
            return faceIndex(index);
        }

        public Builder withMakeup() {
            makeup = true;
            return this;
        }

        public Builder enableMakeup() {
            return withMakeup();
        }

        public Builder withImage() {
            return withMakeup();
        }

        /** The pass needs the face data (the face's alignment). */
        public Builder withFaceData() {
            faceAlignment = true;
            return this;
        }

        public Builder withMask() {
            return withMakeup();
        }

        public Builder withStyle() {
            return withMakeup();
        }

        public Builder withLook() {
            look = true;
            return withMakeup();
        }

        public Builder withAutoApply() {
            autoApply = true;
            return withMakeup().withViewEngineUpdate();
        }

        /** Records the result as an undo step: a change the session keeps (its state is saved). */
        public Builder withHistory() {
            history = true;
            globalChange = true;
            return this;
        }

        public Builder keepHistory() {
            return withHistory();
        }

        public Builder saveHistory() {
            return withHistory();
        }

        public Builder recordHistory() {
            return withHistory();
        }

        public Builder setHistory() {
            return withHistory();
        }

        public Builder record() {
            return withHistory();
        }

        public Builder withUndo() {
            return withHistory();
        }

        /** The end of an edit: the result is kept, with its undo step and the engine's settings. */
        public Builder commit() {
            cacheSettings = true;
            return withHistory();
        }

        /** Shows the result in the view. */
        public Builder withViewEngineUpdate() {
            viewEngineUpdate = true;
            return this;
        }

        public Builder withPreview() {
            return withViewEngineUpdate();
        }

        public Builder preview() {
            return withViewEngineUpdate();
        }

        public Builder enablePreview() {
            return withViewEngineUpdate();
        }

        public Builder withRender() {
            return withMakeup().withViewEngineUpdate();
        }

        public Builder setRender() {
            return withRender();
        }

        public Builder render() {
            return withRender();
        }

        public Builder refresh() {
            return withRender();
        }

        /** Keeps the engine's settings for the next task. */
        public Builder refreshCache() {
            cacheSettings = true;
            return this;
        }

        /** Runs on the current image buffer even if the preview holds another. */
        public Builder forceUpdate() {
            currentImageBuffer = true;
            return withViewEngineUpdate();
        }

        public Builder withAutoAdjust() {
            faceAlignment = true;
            return this;
        }

        public Builder setThumbnail() {
            thumbnail = true;
            return this;
        }

        public Builder fullQuality() {
            fullSize = true;
            return this;
        }

        public Builder quick() {
            fullSize = false;
            return this;
        }

        public Builder enableFastMode() {
            return quick();
        }

        /** Runs without updating the view. */
        public Builder background() {
            viewEngineUpdate = false;
            return withMakeup();
        }

        public Builder withFlag() {
            liveMode = true;
            return this;
        }

        /** Hands back the final image (with accessories) in getResultImage(). */
        public Builder withResultBuffer() {
            resultBuffer = true;
            return this;
        }

        /** With withResultBuffer(): the image before accessories instead of the final one. */
        public Builder withVenusBuffer() {
            resultBufferType = ResultBufferType.VENUS;
            return this;
        }

        /** A save of the full-size image to a file. */
        public Builder withExport() {
            exportTask = true;
            forSave = true;
            fullSize = true;
            reportErrors = true;
            return withMakeup();
        }
    }
}
