/*
 * Holds one snapshot of an image's editing state: its id, size and orientation, the primary and
 * secondary face data lists, the selected face, the primary and secondary Venus image data, the
 * edit data, tag and label, and the makeup mode, beauty mode and item sub type. Instances come
 * only from Builder, whose build passes itself to the private constructor. Every field is then
 * final except selectedIndex, which is public, and the two Venus images, which select can replace.
 * Package code can also refill the face lists through select, setImages and setSecondaryImages.
 * Face lists and Venus images go through VenusHelper's copy helpers each time they are stored or
 * returned.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.status;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.VenusImageData;
import com.pf.ymk.engine.MakeupFaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.VenusHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.dataeditcenter.EditHolder;

public final class ImageStateInfo {
    public final long imageId;
    public final long imageWidth;
    public final long imageHeight;
    public final UIImageOrientation orientation;
    /**
     * The list object itself is never reassigned; setImages clears it and refills it in place.
     */
    private final List<MakeupFaceData> images = new ArrayList<>();
    private final List<MakeupFaceData> secondaryImages = new ArrayList<>();
    private final String tag;
    private final EditHolder editData;
    /**
     * Starts at -2. select treats -2 and -1 as no selection and uses any other value as an index
     * into the face list it is given.
     */
    public int selectedIndex = -2;
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    public final Type  type;
    /**
     * Not final, because select may replace this and venusSecondary after construction.
     */
    private VenusImageData venusImage;
    private VenusImageData venusSecondary;
    private String label = "";
    public final ItemSubType itemSubType;
    /**
     * Comes from Builder.setShouldOverrideSession and is false unless set there. It is a separate
     * value from the flag carried by the Type constant.
     */
    private final boolean shouldOverrideSession;

    public static Builder newBuilder(){
        return new Builder();
    }

    private ImageStateInfo(Builder builder) {
        this.imageId = builder.imageId;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.orientation = builder.orientation;
        // The builder's lists and images pass through the same copy helpers that later updates
        // use.
        this.setImages(builder.images);
        this.setSecondaryImages(builder.secondaryImages);
        this.venusImage = VenusHelper.copyImageData(builder.venusImage);
        this.venusSecondary = VenusHelper.copyImageData(builder.venusSecondary);
        this.selectedIndex = builder.selectedIndex;
        this.tag = builder.tag;
        this.editData = builder.editData;
        this.label = builder.label;
        this.makeupMode = builder.makeupMode;
        this.beautyMode = builder.beautyMode;
        this.type = builder.type;
        this.itemSubType = builder.itemSubType;
        this.shouldOverrideSession = builder.shouldOverrideSession;
    }

    private void setVenusImage(VenusImageData image) {
        this.venusImage = VenusHelper.copyImageData(image);
    }

    private void setVenusSecondary(VenusImageData image) {
        this.venusSecondary = VenusHelper.copyImageData(image);
    }

    public VenusImageData getVenusImage() {
        return VenusHelper.copyImageData(venusImage);
    }

    public VenusImageData getVenusSecondary() {
        return VenusHelper.copyImageData(venusSecondary);
    }

    @Override
    public String toString() {
        // Prints only the scalar fields and the modes; the face lists, Venus images, tag, label
        // and edit data are left out.
        return "imageId=" + imageId +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", orientation=" + orientation +
                ", makeupMode=" + makeupMode +
                ", beautyMode=" + beautyMode +
                ", type=" + type;
    }

    public String getTag() {
        return this.tag;
    }

    /**
     * Replaces the primary face list and the selection. For any index other than -2 or -1, that
     * entry must exist in images, or List.get throws. The Venus images are then read from that
     * entry's makeup data, and both become null if the entry or its makeup data is null. For
     * example, select(list, 1) reads list.get(1), while select(list, -1) only swaps the list and
     * leaves the current Venus images as they were.
     */
    void select(List<MakeupFaceData> images, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.setImages(images);

        if (this.selectedIndex != -2 && this.selectedIndex != -1) {
            final VenusImageData primaryData =
                    (images.get(this.selectedIndex) == null || images.get(this.selectedIndex).getMakeupData() == null)
                            ? null : images.get(this.selectedIndex).getMakeupData().getPrimaryImageData();

            final VenusImageData secondaryData =
                    (images.get(this.selectedIndex) == null || images.get(this.selectedIndex).getMakeupData() == null)
                            ? null : images.get(this.selectedIndex).getMakeupData().getSecondaryImageData();

            this.setVenusImage(primaryData);
            this.setVenusSecondary(secondaryData);
        }
    }

    /**
     * Clears first, so the stored list matches the latest argument instead of growing with each
     * call.
     */
    void setImages(List<MakeupFaceData> images) {
        this.images.clear();
        this.images.addAll(VenusHelper.copyFaceDataList(images));
    }

    void setSecondaryImages(List<MakeupFaceData> secondaryImages) {
        this.secondaryImages.clear();
        this.secondaryImages.addAll(VenusHelper.copyFaceDataList(secondaryImages));
    }

    public List<MakeupFaceData> getImages() {
        return VenusHelper.copyFaceDataList(this.images);
    }

    public List<MakeupFaceData> getSecondaryImages() {
        return VenusHelper.copyFaceDataList(this.secondaryImages);
    }

    public EditHolder getEditData() {
        return this.editData;
    }

    public String getLabel(){
        return this.label;
    }
    /**
     * Collects values for ImageStateInfo. Each setter returns this for chaining, and build may be
     * called more than once to make further instances from the same values.
     */
    public static final class Builder {
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        private final List<MakeupFaceData> images = new ArrayList<>();
        private final List<MakeupFaceData> secondaryImages = new ArrayList<>();
        private String tag;
        private EditHolder editData;
        private int selectedIndex = -2;
        private String label = "";
        /**
         * These three defaults are read from the StatusManager singleton when the Builder is
         * created, not when build runs, so a mode change made in between is not picked up.
         */
        private MakeupMode makeupMode = StatusManager.getInstance().getMakeupMode();
        private BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
        /**
         * Defaults to GLOBAL; setType refuses null.
         */
        private Type type = Type.GLOBAL;
        private ItemSubType itemSubType = StatusManager.getInstance().getItemSubType();
        private VenusImageData venusImage;
        private VenusImageData venusSecondary;
        private boolean shouldOverrideSession;

        public Builder setImageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder setImageWidth(long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public Builder setImageHeight(long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public Builder setOrientation(UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * A repeated call replaces the list rather than appending to it.
         */
        public Builder setImages(List<MakeupFaceData> images) {
            this.images.clear();
            this.images.addAll(VenusHelper.copyFaceDataList(images));
            return this;
        }

        public Builder setSecondaryImages(List<MakeupFaceData> secondaryImages) {
            this.secondaryImages.clear();
            this.secondaryImages.addAll(VenusHelper.copyFaceDataList(secondaryImages));
            return this;
        }

        public Builder setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            return this;
        }

        public Builder setEditData(EditHolder editData) {
            this.editData = editData;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setVenusImage(VenusImageData venusImage) {
            this.venusImage = VenusHelper.copyImageData(venusImage);
            return this;
        }

        public Builder setVenusSecondary(VenusImageData venusSecondary) {
            this.venusSecondary = VenusHelper.copyImageData(venusSecondary);
            return this;
        }

        public Builder setLabel(String label){
            this.label= label;
            return this;
        }

        public Builder setType(Type type){
            // Guava's checkNotNull throws NullPointerException with this message for a null
            // argument, so type cannot become null through this setter.
            this.type = com.google.common.base.Preconditions.checkNotNull(type,"type can't be null");
            return this;
        }

        public Builder setShouldOverrideSession(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
            return this;
        }

        public ImageStateInfo build() {
            return new ImageStateInfo(this);
        }
    }

    /**
     * The kind of state change. Each constant carries a fixed override flag: false for GLOBAL and
     * true for FINE_TUNE, SWITCH_FACE and CAMERA.
     */
    public enum Type {
        GLOBAL(false),
        FINE_TUNE(true),
        SWITCH_FACE(true),
        CAMERA(true);

        public final boolean shouldOverrideSession;

        Type(boolean shouldOverrideSession) {
            this.shouldOverrideSession = shouldOverrideSession;
        }
    }

    public boolean isShouldOverrideSession() {
        return shouldOverrideSession;
    }
}
