package com.torletro.beautycircle.controller.clflurry;

/**
 * Where a message share came from; the message logs report it.
 */
public final class BC_MessageEvent {

    public enum Source {
        YMK("ymk"),
        YCF("ycf"),
        OTHERS("others");

        public final String name;

        Source(String name) {
            this.name = name;
        }

        /** The app that shared into a message: "ymk", "ycf", anything else (or none) is OTHERS. */
        public static Source fromSourceApp(String sourceApp) {
            for (Source source : values()) {
                if (source.name.equals(sourceApp)) {
                    return source;
                }
            }
            return OTHERS;
        }
    }

    public static String source;

    private BC_MessageEvent() {
    }
}
