package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.os.Build;

import java.util.Objects;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {
    /** The largest texture side (GL_MAX_TEXTURE_SIZE) the device's GPU takes; 0 until it is measured. */
    private static volatile int textureSize;

    private DeviceInfo() {
    }

    public static int getTextureSize() {
        return textureSize;
    }

    public static void setTextureSize(int size) {
        textureSize = size;
    }

    /**
     * A device model by its manufacturer and model name, as Build reports them.
     */
    public static final class DeviceModel {
        public static final DeviceModel CURRENT = new DeviceModel(Build.MANUFACTURER, Build.MODEL);

        private final String manufacturer;
        private final String model;

        public DeviceModel(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DeviceModel)) {
                return false;
            }
            DeviceModel other = (DeviceModel) o;
            return Objects.equals(manufacturer, other.manufacturer) && Objects.equals(model, other.model);
        }

        @Override
        public int hashCode() {
            return Objects.hash(manufacturer, model);
        }

        @Override
        public String toString() {
            return manufacturer + " " + model;
        }
    }
}
