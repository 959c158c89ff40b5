/*
 * Holds app-wide settings as public, mutable fields. The private constructor means an instance
 * comes only from the nested Builder. Each Builder setter writes one field into a single AppConfig
 * that the builder holds, then returns the builder so calls can be chained, and build hands back
 * that same object. Fields the caller never sets keep their declared defaults, or null where none
 * is given. toString prints most of them one per line for logging.
 */
package com.torletro.you;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * AppConfig will be used to configure some environment variables.
 * This class will only be instantiated by builder.
 */
public class AppConfig {

    public Application application;    // Remember to send your application to AppConfig
    public String token;
    public String registrationId;
    public String serverMode;          // Choosing the environment variables
    public String domainUrl;
    public String searchUrl;           // Search API endpoint.
    /**
     * The list given to setExtraUrls is stored as that reference, so later changes the caller
     * makes to it show here. It stays null when never set, and toString leaves it out.
     */
    public List<String> extraUrls;
    public String listBroadcastMessagesUrl = "https://broadcast-demo.example/api/broadcast/list-broadcast-message.action";       // listBroadcastMessages API endpoint.
    public String heartbeatOfBroadcastMessagesUrl = "https://broadcast-demo.example/api/broadcast/heatbeat-broadcast-message.action";   // heartbeatOfBroadcastMessages API endpoint.
    public String queryBroadcastMessagesUrl = "https://broadcast-demo.example/api/broadcast/query-broadcast-message.action";       // queryBroadcastMessages API endpoint.
    public String country = "TW";             //Country code
    public String locale = "zh_TW";             //Locale
    public String version = "1.0";            // Application version
    /**
     * Reads true unless setNeedInit(false) is called on the builder.
     */
    public boolean needInit = true;
    public boolean enableDeveloperMode = false; // whether enable developer mode
    /**
     * Written by setNewInstalled, whose name drops the "is" prefix.
     */
    public boolean isNewInstalled = false;
    public String savePhotoFolderPath;
    public String saveVideoFolderPath;

    /**
     * Private, so the only instances are the ones each Builder creates when it is constructed.
     */
    private AppConfig() {

    }

    /**
     * Each line has the form "name = value" and ends with a newline, and null fields print as
     * "null". application and extraUrls are not included. token and registrationId are, so the
     * string carries them wherever it is logged.
     */
    @Override
    public String toString() {
        return "token = "+token+'\n'+
                "serverMode = "+serverMode+'\n'+
                "registrionId = "+registrationId+'\n'+
                "domainUrl = "+domainUrl+'\n'+
                "searchUrl = "+searchUrl+'\n'+
                "needInit = "+ needInit +'\n'+
                "listBroadcastMessagesUrl = "+listBroadcastMessagesUrl+'\n'+
                "heartbeatOfBroadMessagesUrl = "+heartbeatOfBroadcastMessagesUrl+'\n'+
                "queryBroadcastMessagesUrl = "+queryBroadcastMessagesUrl+'\n'+
                "country = "+country+'\n'+
                "locale = "+locale+'\n'+
                "version = "+version+'\n'+
                "enableDeveloperMode = "+enableDeveloperMode+'\n'+
                "isNewInstalled = "+isNewInstalled+'\n'+
                "savePhotoFolderPath = "+savePhotoFolderPath+'\n'+
                "saveVideoFolderPath = "+saveVideoFolderPath+'\n';
    }

    /**
     * There is no validation or required field: build returns whatever the setters wrote, with the
     * declared defaults elsewhere.
     */
    public static class Builder {

        /**
         * Created together with the builder. Every setter and build work on this one object.
         */
        private AppConfig config = new AppConfig();

        public Builder setApplication(Application application) {
            config.application = application;
            return this;
        }

        public Builder setToken(String token) {
            config.token = token;
            return this;
        }

        public Builder setRegistrationId(String registrationId) {
            config.registrationId = registrationId;
            return this;
        }

        public Builder setServerMode(String mode) {
            config.serverMode = mode;
            return this;
        }

        public Builder setDomainUrl(String url) {
            config.domainUrl = url;
            return this;
        }

        public Builder setListBroadcastMessagesUrl(String listBroadcastMessagesUrl) {
            config.listBroadcastMessagesUrl = listBroadcastMessagesUrl;
            return this;
        }

        public Builder setHeartbeatOfBroadcastMessagesUrl(String heartbeatOfBroadcastMessagesUrl) {
            config.heartbeatOfBroadcastMessagesUrl = heartbeatOfBroadcastMessagesUrl;
            return this;
        }

        public Builder setQueryBroadcastMessagesUrl(String queryBroadcastMessagesUrl) {
            config.queryBroadcastMessagesUrl = queryBroadcastMessagesUrl;
            return this;
        }

        public Builder setSearchUrl(String url) {
            config.searchUrl = url;
            return this;
        }

        /**
         * Takes an ArrayList although the field is a List, and keeps the caller's list rather than
         * a copy.
         */
        public Builder setExtraUrls(ArrayList<String> urls) {
            config.extraUrls = urls;
            return this;
        }

        public Builder setCountry(String country) {
            config.country = country;
            return this;
        }

        public Builder setLocale(String locale) {
            config.locale = locale;
            return this;
        }

        public Builder setVersion(String version) {
            config.version = version;
            return this;
        }

        public Builder setNeedInit(boolean needInit) {
            config.needInit = needInit;
            return this;
        }

        public Builder setEnableDeveloperMode(boolean enable) {
            config.enableDeveloperMode = enable;
            return this;
        }

        public Builder setNewInstalled(boolean enable) {
            config.isNewInstalled = enable;
            return this;
        }

        public Builder setSavePhotoFolderPath(String filePath) {
            config.savePhotoFolderPath = filePath;
            return this;
        }

        public Builder setSaveVideoFolderPath(String filePath) {
            config.saveVideoFolderPath = filePath;
            return this;
        }

        /**
         * Returns the same object on every call, so calling build twice gives one instance. Setter
         * calls made after build still change a config that has already been handed out.
         */
        public AppConfig build() {
            return config;
        }
    }
}
