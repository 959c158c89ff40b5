package com.torletro.you;

/**
 * What the chat module knows of the app that runs it: the kind of account the user signed in with.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    /**
     * The account type the app gave the module (UModuleEventManager's token); null before that.
     */
    public String getAccountType() {
        return UModuleEventManager.getInstance().getToken();
    }
}
