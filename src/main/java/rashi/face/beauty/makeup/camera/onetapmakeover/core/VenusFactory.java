/*
 * Supplies LiveVenus instances through a static factory kept for reflection. The private subclass
 * it returns maps a string to a model path by creating a VenusModelHelper, calling ensureModel,
 * then returning getModelPath.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

import keep.annotations.KeepForReflection;
import rashi.face.beauty.makeup.camera.onetapmakeover.VenusModelHelper;

@KeepForReflection
final class VenusFactory {
    @KeepForReflection
    static LiveVenus newInstance() {
        return new VenusImpl();
    }

    private static final class VenusImpl extends LiveVenus implements StringProcessor {
        @Override
        public String transform(String s) {
            VenusModelHelper helper = new VenusModelHelper(s);
            helper.ensureModel();
            return helper.getModelPath();
        }
    }

    private VenusFactory() {
    }
}
