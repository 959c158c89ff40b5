package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.PreferenceHelper;
import rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * The template format's versions and the small helpers the template reader and writer share:
 * new GUIDs, colour texts, file checks, shimmer flags, and whether the built-in templates must be
 * read again.
 */
public final class TemplateUtils {

    private TemplateUtils() {
    }

    /** The version of the template files this app writes. */
    public static final float VERSION = 1.0F;
    /** The newest template version this app reads. */
    public static final float TEMPLATE_VERSION = 1.0F;
    public static final int TEMPLATE_VERSION_CODE = 1;
    /** The template version assumed for a template that names none. */
    public static final int DEFAULT_VERSION = 1;
    /** The content (look and item) version this app asks the server for. */
    public static final int CONTENT_VERSION = 1;
    public static final float MAKEUP_VERSION = 1.0F;
    /** The version of the makeup item tree this app reads. */
    public static final float TREE_VERSION = 1.0F;
    public static final float MAKEUP_TREE_VERSION = TREE_VERSION;

    /** The content version the server reported last. */
    public static volatile int contentVersion = CONTENT_VERSION;
    /** The template version the server reported last. */
    public static volatile float templateVersion = TEMPLATE_VERSION;

    /** A new GUID for a template item. */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /** A new id for a template item. */
    public static String generateId() {
        return generateGuid();
    }

    /**
     * The colour as the templates store it: hexadecimal digits in upper case without "#" or
     * "0x". An empty text stays empty.
     */
    public static String formatColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return "";
        }
        String c = color.trim();
        if (c.startsWith("#")) {
            c = c.substring(1);
        } else if (c.startsWith("0x") || c.startsWith("0X")) {
            c = c.substring(2);
        }
        return c.toUpperCase(Locale.US);
    }

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /** The path names a file or folder that is there. */
    public static boolean isExistingPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Whether the colour at the index is a shimmer: its element reads "1" or "true". */
    public static boolean isShimmer(NodeList shimmers, int index) {
        if (shimmers == null || index < 0 || index >= shimmers.getLength()) {
            return false;
        }
        Node node = shimmers.item(index);
        String text = node != null ? node.getTextContent().trim() : "";
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** The built-in templates were copied by another version of the app. */
    public static boolean isAssetsUpdated() {
        return !TextUtils.equals(QuickLaunchPreferenceHelper.getSavedVersion(), Globals.getVersionName());
    }

    /** The templates in the database were read with another template version. */
    public static boolean isTemplateUpdateNeeded() {
        return PreferenceHelper.getTemplateVersion(0F) != TEMPLATE_VERSION;
    }
}
