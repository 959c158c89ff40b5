package rashi.face.beauty.makeup.camera.onetapmakeover.utility.iap;

import io.reactivex.Single;

/**
 * Gets the in-app purchase state ready before a panel reads it.
 */
public final class IapHelper {

    private IapHelper() {
    }

    public static final class Loader {
        private static final Loader INSTANCE = new Loader();

        private Loader() {
        }

        public static Loader get() {
            return INSTANCE;
        }

        /**
         * Starts the billing setup (again only when forceSetupBilling is true) and emits true once
         * it is started. What counts as purchased stays what billing reports.
         */
        public Single<Boolean> load(Boolean forceSetupBilling) {
            return Single.fromCallable(() -> {
                IAPUtils.initialize(forceSetupBilling);
                return Boolean.TRUE;
            });
        }
    }
}
