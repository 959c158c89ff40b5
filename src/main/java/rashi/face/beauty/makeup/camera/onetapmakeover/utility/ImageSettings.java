/*
 * Immutable holder of five int settings, built through Builder. Any value not set on the builder
 * stays -1, and DEFAULT is a shared instance with all five values at -1.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

public class ImageSettings {

    public static ImageSettings DEFAULT = new Builder().build();
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;

    /**
     * Copies the builder's values at build time, so later setter calls do not change an instance
     * already built, and one builder can produce several instances.
     */
    private ImageSettings(Builder builder) {
        this.first = builder.first;
        this.second = builder.second;
        this.third = builder.third;
        this.fourth = builder.fourth;
        this.fifth = builder.fifth;
    }

    /**
     * Each setter returns the same builder so calls can be chained. For example, new
     * Builder().setFirst(2).build() gives first = 2 and the other four values -1.
     */
    public static class Builder {

        private int first = -1;
        private int second = -1;
        private int third = -1;
        private int fourth = -1;
        private int fifth = -1;

        public ImageSettings build() {
            return new ImageSettings(this);
        }

        public Builder setFirst(int first) {
            this.first = first;
            return this;
        }

        public Builder setSecond(int second) {
            this.second = second;
            return this;
        }

        public Builder setThird(int third){
            this.third = third;
            return this;
        }

        public Builder setFourth(int fourth){
            this.fourth = fourth;
            return this;
        }

        public Builder setFifth(int fifth){
            this.fifth = fifth;
            return this;
        }
    }

}
