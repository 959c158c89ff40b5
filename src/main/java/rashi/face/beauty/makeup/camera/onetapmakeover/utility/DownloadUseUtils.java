package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.Serializable;

/**
 * Using a downloaded item at once. The download page is opened for "download and use"; the item
 * to use reaches the page that applies it as a UseTemplate in its intent's
 * EXTRA_KEY_DOWNLOADED_TEMPLATE extra, and is applied once.
 */
public final class DownloadUseUtils {
    public static final String EXTRA_DOWNLOADED_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
    public static final String EXTRA_DOWNLOAD_USE = "KEY_EXTRA_DOWNLOAD_USE";

    private DownloadUseUtils() {
    }

    /** A deep link's download-and-use waits to be handled. */
    private static volatile boolean deepLinkPending;
    /** The template to use has been downloaded and prepared. */
    private static volatile boolean templateDownloaded;

    public static void setDeepLinkPending(boolean pending) {
        deepLinkPending = pending;
    }

    public static void setTemplateDownloaded(boolean downloaded) {
        templateDownloaded = downloaded;
    }

    /**
     * Completes once the activity's pending download-and-use is handed on: the deep link no longer
     * waits, and the template it used is marked used.
     */
    public static io.reactivex.Completable forActivity(final Activity activity) {
        return io.reactivex.Completable.fromAction(() -> {
            setDeepLinkPending(false);
            recordDownloadUse(activity);
        });
    }

    /**
     * Marks an intent of the download page: true lets the user use a downloaded item at once.
     */
    public static void applyDownloadFlags(Intent intent, boolean downloadUse) {
        intent.putExtra(EXTRA_DOWNLOAD_USE, downloadUse);
    }

    /**
     * The template the activity was started to use, or null when there is none or it was used.
     */
    public static UseTemplate getUseTemplate(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) {
            return null;
        }
        Serializable template = intent.getSerializableExtra(EXTRA_DOWNLOADED_TEMPLATE);
        return template instanceof UseTemplate ? (UseTemplate) template : null;
    }

    /**
     * Notes that the activity's template was applied, so it is not applied again.
     */
    public static void recordDownloadUse(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            activity.getIntent().removeExtra(EXTRA_DOWNLOADED_TEMPLATE);
        }
    }

    /**
     * A look, or a pattern with its palette, for a makeup and beauty mode.
     */
    public static class UseTemplate implements Serializable {
        private static final long serialVersionUID = 1L;

        /** The look's guid, or the pattern's. */
        public final String typeGUID;
        public final String paletteGUID;
        public final MakeupMode makeupMode;
        public BeautyMode beautyMode;
        /** True for a look of a makeup collection, whose guid is collectionGUID. */
        public final boolean fromCollection;
        public final String collectionGUID;

        public UseTemplate(String typeGUID, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(typeGUID, "", makeupMode, beautyMode, false, "");
        }

        public UseTemplate(String patternGUID, String paletteGUID, MakeupMode makeupMode, BeautyMode beautyMode) {
            this(patternGUID, paletteGUID, makeupMode, beautyMode, false, "");
        }

        public UseTemplate(String typeGUID, MakeupMode makeupMode, BeautyMode beautyMode, boolean fromCollection, String collectionGUID) {
            this(typeGUID, "", makeupMode, beautyMode, fromCollection, collectionGUID);
        }

        private UseTemplate(String typeGUID, String paletteGUID, MakeupMode makeupMode, BeautyMode beautyMode, boolean fromCollection, String collectionGUID) {
            this.typeGUID = typeGUID;
            this.paletteGUID = paletteGUID;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
            this.fromCollection = fromCollection;
            this.collectionGUID = collectionGUID;
        }

        public String getPatternId() {
            return typeGUID;
        }

        public String getPaletteId() {
            return paletteGUID;
        }

        /**
         * Modes whose downloadable items are colour palettes rather than patterns.
         */
        public static boolean usesPalette(BeautyMode mode) {
            switch (mode) {
                case BLUSH:
                case SKIN_TONER:
                case EYE_SHADOW:
                case EYE_CONTACT:
                case LIP_STICK:
                case HAIR_DYE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The guid that names the item to download for the mode: the palette's or the pattern's.
         */
        public static String buildTemplateGuid(BeautyMode mode, String patternGUID, String paletteGUID) {
            return usesPalette(mode) ? paletteGUID : patternGUID;
        }

        @Override
        public String toString() {
            return "UseTemplate [" + makeupMode + "/" + beautyMode + " " + typeGUID + " " + paletteGUID
                    + (fromCollection ? " collection " + collectionGUID : "") + "]";
        }
    }
}
