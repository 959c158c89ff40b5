/*
 * Carries a fixed set of SKU query options built through Builder: a type, subtypes, a white list,
 * supported modes and three flags. Builder starts with an empty type, empty collections,
 * includeNonDeletedSkus set to true and the other two flags false. Setters given null keep the
 * previous value, so a built setting never holds null for the type or any collection.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;

public class SkuFilterSetting {
    final String type;
    final Collection<ItemSubType> subTypes;
    final Collection<String> whiteList;
    final Collection<SupportedMode> skuSupportedModes;
    final boolean includeNonDeletedSkus;
    final boolean useOnlyWhiteListSkus;
    final boolean useOnlyReadySkus;

    /**
     * Reads the builder's values at build time; setter calls made on the builder afterwards do not
     * change this instance.
     */
    private SkuFilterSetting(Builder builder) {
        this.type = builder.type;
        this.subTypes = builder.subTypes;
        this.whiteList = builder.whiteList;
        this.skuSupportedModes = builder.skuSupportedModes;
        this.includeNonDeletedSkus = builder.includeNonDeletedSkus;
        this.useOnlyWhiteListSkus = builder.useOnlyWhiteListSkus;
        this.useOnlyReadySkus = builder.useOnlyReadySkus;

    }

    @Override
    public String toString() {
        return "SkuFilterSetting type " + type +
                " subtypes " + subTypes +
                " whiteList " + whiteList +
                " skuSupportedMode " + skuSupportedModes +
                " includeNonDeletedSkus " + includeNonDeletedSkus +
                " useOnlyWhiteListSkus " + useOnlyWhiteListSkus;
    }

    /**
     * Each setter returns the builder for chaining. build may be called more than once, and each
     * call makes a separate setting from the current values.
     */
    public static final class Builder {
        private String type = "";
        private Collection<String> whiteList = Collections.emptySet();
        private Collection<ItemSubType> subTypes = Collections.emptySet();
        private Collection<SupportedMode> skuSupportedModes = Collections.emptySet();
        /**
         * Defaults to true, unlike the other two flags.
         */
        private boolean includeNonDeletedSkus = true;
        private boolean useOnlyWhiteListSkus;
        private boolean useOnlyReadySkus;

        public Builder setType(String val) {
            // A null value is ignored; for example, setType("lip").setType(null) leaves the type
            // as "lip".
            type = val == null ? type : val;
            return this;
        }

        public Builder setSubTypes(Collection<ItemSubType> subTypes) {
            this.subTypes = subTypes == null ? this.subTypes : subTypes;
            return this;
        }

        public Builder setWhiteList(Collection<String> whiteList) {
            this.whiteList = whiteList == null ? this.whiteList : whiteList;
            return this;
        }

        public Builder setSkuSupportedModes(Collection<SupportedMode> skuSupportedModes) {
            this.skuSupportedModes = skuSupportedModes == null ? this.skuSupportedModes : skuSupportedModes;
            return this;
        }

        public Builder setIncludeNonDeletedSkus(boolean includeNonDeletedSkus) {
            this.includeNonDeletedSkus = includeNonDeletedSkus;
            return this;
        }

        public Builder setUseOnlyWhiteListSkus(boolean useOnlyWhiteListSkus) {
            this.useOnlyWhiteListSkus = useOnlyWhiteListSkus;
            return this;
        }

        public Builder setUseOnlyReadySkus(boolean useOnlyReadySkus) {
            this.useOnlyReadySkus = useOnlyReadySkus;
            return this;
        }

        public SkuFilterSetting build() {
            return new SkuFilterSetting(this);
        }
    }
}
