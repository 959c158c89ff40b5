/*
 * Holds a set of allowed languages and reports whether a candidate collection names any language
 * that is not in it. The no-argument constructor leaves the set empty, and with an empty set the
 * check answers false.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.common.json.TypeMarker;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Language filter. Checks whether given languages contain any language outside {@link #languages}.
 */
@TypeMarker
public final class LanguageFilter {
    /**
     * Creates a filter without languages.
     */
    public LanguageFilter() {
        this.languages = Collections.emptyList();
    }

    //~ Fields
    private final Collection<String> languages;

    LanguageFilter(Collection<String> languages) {
        this.languages = languages;
    }

    //~ Methods

    boolean containsLanguageOutside(Collection<String> supportedLanguages) {
        if (!CollectionUtils.isEmpty(languages) && !CollectionUtils.isEmpty(supportedLanguages)) {
            for (String language : supportedLanguages) {
                if (!languages.contains(language)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Collection<String> getLanguages() {
        return languages;
    }
}
