/*
 * An immutable record of an id, a name and an update time, built through the nested Builder: set
 * any fields, then call build, which copies them into final fields.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit.sku;

public class SkuInfo2 {
    public final long id;
    public final String name;
    public final long updatedAt;

    private SkuInfo2(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.updatedAt = b.updatedAt;
    }

    public static class Builder {
        private long id;
        private String name;
        private long updatedAt;

        public Builder setId(long i) {
            this.id = i;
            return this;
        }

        public Builder setName(String n) {
            this.name = n;
            return this;
        }

        public Builder setUpdatedAt(long u) {
            this.updatedAt = u;
            return this;
        }

        /**
         * Unset fields keep Java defaults (0 for the longs, null for the name), and later builds
         * from the same builder copy its current values.
         */
        public SkuInfo2 build() {
            return new SkuInfo2(this);
        }
    }
}
