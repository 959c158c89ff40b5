package com.torletro.you;

import android.app.Application;

/**
 * What the chat module knows of the app that runs it: the kind of account the user signed in with.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    private volatile Application application;

    public static AppInitializer getInstance() {
        return instance;
    }

    /**
     * The app that runs the module: set by UModuleFacade.init, and by the module's screens that an
     * outside app can start on their own (share, forward).
     */
    public void init(Application application) {
        if (application != null) {
            this.application = application;
        }
    }

    /** The app given to init; null before. */
    public Application getApplication() {
        return application;
    }

    /**
     * The account type the app gave the module (UModuleEventManager's token); null before that.
     */
    public String getAccountType() {
        return UModuleEventManager.getInstance().getToken();
    }
}
