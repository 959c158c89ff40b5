package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.dialogs;

/**
 * The texts that go with a shared photo.
 */
public final class ShareMessages {
    private ShareMessages() {
    }

    public static final class Templates {
        private Templates() {
        }

        /** What a share says when the page gives no text of its own. */
        public static final class Default {
            public static final String TEXT = "";

            private Default() {
            }
        }
    }
}
