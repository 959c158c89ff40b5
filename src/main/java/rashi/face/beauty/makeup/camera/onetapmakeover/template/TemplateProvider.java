package rashi.face.beauty.makeup.camera.onetapmakeover.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import rashi.face.beauty.makeup.camera.onetapmakeover.Globals;
import rashi.face.beauty.makeup.camera.onetapmakeover.R;

public class TemplateProvider extends ContentProvider {

    public static Uri buildUri(FileType type, String fileName) {
        return Uri.parse("content://" + UriConfig.getAuthority() + "/" + type.path + fileName);
    }

    private static String resolvePath(Uri uri) {
        String fileName = uri.getLastPathSegment();
        // The matcher's code is the FileType ordinal. A URI that matches no pattern gives NO_MATCH
        // (-1), and this array lookup then throws ArrayIndexOutOfBoundsException.
        switch (FileType.values()[UriConfig.matcher.match(uri)]) {
            case CONTENT_ZIP:
                return TemplateHelper.getTemplatePath(fileName);
            case DETAILS_IMAGE:
                return LookDetailExporter.lookDetailsPath(fileName);
            case SOURCE_IMAGE:
                return LookDetailExporter.imagePath(fileName);
            default:
                throw new AssertionError("Dead code");
        }
    }

    /**
     * Rejects null, empty, "." and "..", and any name containing a slash or the platform
     * separator, so only a single name reaches the path helpers.
     */
    private static boolean isPlainFileName(String fileName) {
        return fileName != null
                && !fileName.isEmpty()
                && !fileName.contains("/")
                && !fileName.contains(File.separator)
                && !".".equals(fileName)
                && !"..".equals(fileName);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isPlainFileName(uri.getLastPathSegment())) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // The requested mode is not consulted; the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(new File(resolvePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private static final class UriConfig {
        /**
         * authority is declared before the static block because addToMatcher reads it through
         * getAuthority while this class is still initialising.
         */
        private static final String authority = Globals.getInstance().getString(R.string.template_provider_authorities);
        private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        static {
            for (FileType type : FileType.values()) {
                type.addToMatcher(matcher);
            }
        }

        static String getAuthority() {
            return authority;
        }
    }

    public enum FileType {
        CONTENT_ZIP("URI_CONTENT_ZIP".toLowerCase(Locale.US) + "/"),
        DETAILS_IMAGE("URI_DETAILS".toLowerCase(Locale.US) + "/"),
        SOURCE_IMAGE("URI_USER_PHOTO".toLowerCase(Locale.US) + "/");

        private final String path;

        FileType(String path) {
            this.path = path;
        }

        void addToMatcher(UriMatcher matcher) {
            // "*" matches one path segment, and the match code is this constant's ordinal, which
            // resolvePath uses to index FileType.values().
            matcher.addURI(UriConfig.getAuthority(), this.path + "*", this.ordinal());
        }
    }
}
