/*
 * Represents one entry in an edit session's history: an ImageStateInfo, its fine-tune tab, the set
 * of face indices edited so far, and the engine bitmap for that state. StateSwapper manages the
 * bitmap, moving it between memory and a dump file under the session's dump folder and loading it
 * back on demand. Each state starts its index set by copying its predecessor's set, then adds its
 * own selected index when its edit data holds a hair dye entry. build needs editSession,
 * imageStateInfo and a non-null engine image, because the constructor dereferences all three.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import com.torletro.youcammakeup.jniproxy.NativeImageBuffer;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import rashi.face.beauty.makeup.camera.onetapmakeover.ResultCallback2;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.ImageStateFileHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.MakeupState;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.viewengine.BitmapInput;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.toolbar.FineTuneToolBar;

public final class SessionState {
    private final ImageStateInfo imageStateInfo;
    private final StateSwapper swapper;
    private final Collection<Integer> indices = new HashSet<>();
    // position of this state in the history; a negative value marks the initial state
    private final int count;
    private final FineTuneToolBar.FineTuneTabType tabType;

    public static Builder  newBuilder(){
        return new Builder();
    }

    private SessionState(Builder builder) {
        final EditSession editSession = builder.editSession;
        this.count = builder.count;
        this.imageStateInfo = builder.imageStateInfo;
        final BitmapInput bitmapInput = builder.bitmapInput;
        final SessionState previous = builder.previous;
        // For example, dump folder /d, image id 42 and count 3 give /d/42_3, while a count of -1
        // gives /d/42_init.
        final String tag = editSession.getDumpFolder() +"/" + imageStateInfo.imageId;
        final String dumpFilePath =(count >= 0) ? tag+"_"+count : tag+"_init" ;
        swapper = new StateSwapper(dumpFilePath, bitmapInput);
        this.tabType = builder.tabType;
        collectIndices(imageStateInfo, previous);
    }

    private void collectIndices(final ImageStateInfo imageStateInfo,
                                final SessionState previousState) {
        // A null previous marks the first state, whose set starts empty.
        if (previousState != null) {
            indices.addAll(previousState.indices);
        }

        if (hasEditData(imageStateInfo.getEditData().getMakeupState())) {
            indices.add(imageStateInfo.selectedIndex);
        }
    }

    /**
     * Only a hair dye entry counts as edit data here; other makeup in the state does not add the
     * index.
     */
    private static boolean hasEditData(final MakeupState data) {
        return data.getHairDye() != null;
    }

    /**
     * Returns an immutable snapshot, so callers cannot change this state's set or the sets that
     * later states copy from it.
     */
    public Set<Integer> getIndices() {
        return ImmutableSet.copyOf(indices);
    }

    public FineTuneToolBar.FineTuneTabType getTabType() {
        return this.tabType;
    }

    public ImageStateInfo getImageStateInfo() {
        return imageStateInfo;
    }

    /**
     * Falls back to a newly constructed MakeupState when no edit data holder is attached.
     */
    public MakeupState getEditData() {
        return (imageStateInfo.getEditData() != null) ? imageStateInfo.getEditData().getMakeupState() : new MakeupState();
    }

    public void deliverState(ResultCallback2<BitmapInput, Void, Void> callback) {
        swapper.deliver(callback);
    }

    /**
     * Unlike deliverState, the image returned here carries an extra retain that the caller has to
     * balance with release. Returns null when the image cannot be brought back into memory.
     */
    public BitmapInput acquireEngineImage() {
        return swapper.acquire();
    }

    boolean restoreDump(){
        return swapper.restore();
    }
    /**
     * Frees any memory copy and returns the dump path. Afterwards the state is NONE, so
     * deliverState reports an error and acquireEngineImage returns null.
     */
    public String detachDumpPath() {
        return swapper.detach();
    }

    @Override
    public String toString() {
        return "count=" + count + ", imageStateInfo={ " + imageStateInfo + " }, sessionStateImpl={ " + swapper + " }";
    }

    /**
     * MEMORY holds only the bitmap, BOTH holds the bitmap and the file, FILE holds only the file,
     * and NONE holds neither. A successful write moves MEMORY to BOTH, freeing memory moves BOTH
     * to FILE and MEMORY to NONE, a load moves FILE back to MEMORY, and detach moves any state to
     * NONE.
     */
    private static final class StateSwapper {
        private final String dumpPath;
        private BitmapInput engineImage;
        private SwapState swapState;

        StateSwapper(String dumpPath, BitmapInput engineImage) {
            this.dumpPath = dumpPath;

            this.engineImage = engineImage;
            // Takes its own reference to the caller's bitmap, which releaseMemory gives back
            // later; a null image throws here.
            this.engineImage.retain();
            swapState = SwapState.MEMORY;
        }

        void deliver(ResultCallback2<BitmapInput, Void, Void> callback) {
            if (ensureInMemory()) {
                callback.onResult(engineImage);
            } else {
                callback.onError(null);
            }
        }

        public BitmapInput acquire() {
            if (ensureInMemory()) {
                if (engineImage != null) engineImage.retain();
                return engineImage;
            }
            return null;
        }

        // writes the in-memory image to the dump file, then frees the memory copy
        boolean restore() {
            if (swapState == SwapState.FILE) {
                return true;
            }

            // The file is already written, so only the memory copy needs freeing.
            if (swapState == SwapState.BOTH) {
                releaseMemory();
                return true;
            }

            if (swapState == SwapState.NONE) {
                return false;
            }

            // Only MEMORY reaches this point. With no image, a failed buffer copy or a failed
            // write it returns false and leaves the state alone, so the memory copy stays usable.
            if (engineImage == null) {
                return false;
            }
            final NativeImageBuffer copied = engineImage.copyNativeBuffer();
            if (copied == null) {
                return false;
            }
            if (!copied.saveToFile(dumpPath)) {
                return false;
            }
            swapState = SwapState.BOTH;
            releaseMemory();
            return true;
        }

        private void releaseMemory() {
            if (engineImage != null) {
                engineImage.release();
                engineImage = null;
            }

            // Keeps the state in line with what is still held: FILE when a file exists, otherwise
            // NONE.
            if (swapState == SwapState.MEMORY) swapState = SwapState.NONE;
            else if (swapState == SwapState.BOTH) swapState = SwapState.FILE;
        }

        private boolean ensureInMemory() {
            if (swapState == SwapState.MEMORY) {
                return true;
            }

            if (swapState == SwapState.BOTH) {
                return true;
            }

            if (swapState == SwapState.NONE) {
                return false;
            }

            // Only FILE reaches this point. It reloads from the dump path; if that fails, the
            // state stays FILE, so a later call loads again.
            engineImage = ImageStateFileHelper.loadState(dumpPath, true);
            if (engineImage == null) {
                return false;
            }
            // After a load the state is MEMORY, not BOTH, so a later restore writes the file
            // again.
            swapState = SwapState.MEMORY;
            return true;
        }

        public String detach() {
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY) {
                releaseMemory();
            }
            swapState = SwapState.NONE;
            return dumpPath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState + ", dumpFilePath=" + dumpPath;
        }
    }

    public static final class Builder {
        private ImageStateInfo imageStateInfo;
        private BitmapInput bitmapInput;
        private int count;
        private EditSession editSession;
        /**
         * Defaults to NONE when no tab is given. count defaults to 0, which gives the file the
         * suffix _0 rather than _init.
         */
        private FineTuneToolBar.FineTuneTabType tabType = FineTuneToolBar.FineTuneTabType.NONE;
        private SessionState previous;


        public Builder setEditSession(EditSession editSession){
            this.editSession = editSession;
            return this;
        }

        public Builder setCount(int count){
            this.count = count;
            return this;
        }

        public Builder setImageStateInfo(ImageStateInfo imageStateInfo){
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public Builder setEngineImage(BitmapInput bitmapInput){
            this.bitmapInput = bitmapInput;
            return this;
        }

        public Builder setPrevious(SessionState previous){
            this.previous = previous;
            return this;
        }

        public Builder setTabType(FineTuneToolBar.FineTuneTabType tabType){
            this.tabType = tabType;
            return this;
        }

        public SessionState build(){
            return new SessionState(this);
        }
    }

    private enum SwapState{
        FILE, MEMORY, BOTH, NONE
    }
}
