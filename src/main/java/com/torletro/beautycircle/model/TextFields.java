package com.torletro.beautycircle.model;

/**
 * An immutable set of up to six strings, filled through Builder. Any part that was never set stays
 * null.
 */
public class TextFields {
    public final String part1;
    public final String part2;
    public final String part3;
    public final String part4;
    public final String part5;
    public final String part6;

    public TextFields(Builder builder) {
        part1 = builder.part1;
        part2 = builder.part2;
        part3 = builder.part3;
        part4 = builder.part4;
        part5 = builder.part5;
        part6 = builder.part6;
    }

    public static class Builder {
        private String part1;
        private String part2;
        private String part3;
        private String part4;
        private String part5;
        private String part6;

        public Builder setPart1(String part1) {
            this.part1 = part1;
            return this;
        }

        public Builder setPart2(String part2) {
            this.part2 = part2;
            return this;
        }

        public Builder setPart3(String part3) {
            this.part3 = part3;
            return this;
        }

        public Builder setPart4(String part4) {
            this.part4 = part4;
            return this;
        }

        public Builder setPart5(String part5) {
            this.part5 = part5;
            return this;
        }

        public Builder setPart6(String part6) {
            this.part6 = part6;
            return this;
        }

        /**
         * Copies the builder's current values, so setting more parts on the builder afterwards
         * does not change objects already built.
         */
        public TextFields build() {
            return new TextFields(this);
        }
    }
}
