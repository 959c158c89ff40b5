package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The settings the stored SKU metadata was downloaded with: the languages it is in.
 */
public final class DeviceInfo {
    private final Set<String> languages;

    public DeviceInfo(Collection<String> languages) {
        this.languages = Collections.unmodifiableSet(new LinkedHashSet<>(languages));
    }

    public Set<String> getLanguages() {
        return languages;
    }

    /** Whether the metadata was downloaded in each of these languages. */
    public boolean contains(Collection<String> checkLanguages) {
        return languages.containsAll(checkLanguages);
    }
}
