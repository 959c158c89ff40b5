package com.torletro.uma;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Unique ID broker implementation.
 */
@SuppressWarnings("WeakerAccess")
public final class UMAUniqueID {

    /**
     * Optional extra store: it is read after the external files, and written only once the
     * external sync flag is set.
     */
    private static UniqueIdStore customStore = null;

    public static void setCustomStore(UniqueIdStore customStore) {
        UMAUniqueID.customStore = customStore;
    }

    // ID_PATTERN is quite ad-hoc as we generate Base64 with '~' padding instead of '='.
    private static final Pattern ID_PATTERN = Pattern.compile("^[0-9a-zA-Z_\\-]+~{0,2}$");
    private static final Pattern TEMP_ID_PATTERN = Pattern.compile("^TEMP-[0-9a-zA-Z_\\-]+~{0,2}$");
    /**
     * Set only after a successful external sync. It is read without the lock as a fast path and
     * checked again under the lock in resolveId.
     */
    private static String cachedId = null;

    public interface UniqueIdStore {
        String readId();

        void writeId(String id) throws Exception;
    }

    /**
     * Declaration order matters: values() yields CURRENT before V1, so the newer file is read
     * first.
     */
    enum ExternalStore implements UniqueIdStore {
        CURRENT(".uma-id2") {
            // Write failures propagate so that the external sync is not marked as done.
            @Override
            public void writeId(String id) throws IOException {
                writeFile(id);
            }
        },
        /**
         * Legacy file. Its write failures are swallowed, so only CURRENT decides whether the sync
         * gets marked.
         */
        V1(".uma-id");

        final File mFile;

        ExternalStore(String file) {
            this(IoUtils.getExternalFile(file));
        }

        ExternalStore(File file) {
            this.mFile = file;
        }

        @Override
        public String readId() {
            try {
                // Only a file of exactly 44 bytes is read, the length of a generated ID. Any other
                // size reads as "".
                if (mFile != null && mFile.exists() && mFile.length() == 44) {
                    Reader reader = new InputStreamReader(new FileInputStream(mFile), "US-ASCII");
                    char[] id = new char[44];
                    reader.read(id);
                    reader.close();
                    return new String(id);
                }
            } catch (Throwable e) {
                // A file that fails to read is deleted, so the next sync writes it again.
                mFile.delete();
            }
            return "";
        }

        final void writeFile(String id) throws IOException {
            if (mFile == null) {
                throw new IOException("mFile == null. (Could not access external storage.)");
            }
            // Skips the write when the file already holds this ID.
            if (id.equals(readId())) {
                return;
            }
            Writer writer = new OutputStreamWriter(new FileOutputStream(mFile), "US-ASCII");
            try {
                writer.write(id);
            } finally {
                writer.close();
            }
        }

        @Override
        public void writeId(String id) throws IOException {
            try {
                writeFile(id);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Uses the "UMA_ID" preferences file, which holds the ID under "ID" and the "EXTERNAL_SYNC"
     * flag.
     */
    static class PrefsStore implements UniqueIdStore {

        private final Context context;

        PrefsStore(Context context) {
            this.context = context;
        }

        @Override
        public String readId() {
            return prefs().getString("ID", "");
        }

        @Override
        public void writeId(String id) {
            prefs().edit().putString("ID", id).apply();
        }

        /**
         * Returns true once the ID has been synced to external storage.
         */
        public boolean isExternalSync() {
            return prefs().getBoolean("EXTERNAL_SYNC", false);
        }

        /**
         * Marks that we have synced the ID to external storage at least once.
         */
        public void markExternalSync() {
            setFlag("EXTERNAL_SYNC");
        }

        private void setFlag(String flag) {
            prefs().edit().putBoolean(flag, true).apply();
        }

        SharedPreferences prefs() {
            return context.getSharedPreferences("UMA_ID", Context.MODE_PRIVATE);
        }

        void clearAll() {
            // commit() is synchronous, so the preferences are cleared before reset returns.
            prefs().edit().clear().commit();
        }
    }

    // ----------
    // ----------
    // Public APIs
    // ----------
    // ----------

    /**
     * Returns the UMA ID, reading it from preferences, external storage or the custom store, or
     * generating a new one, and syncs it to the other stores.
     *
     * <p>If the ID could not be synced to external storage, the returned ID starts with "TEMP-"
     * and is not cached.
     *
     * This method is equivalent to {@link #getStrictId(Context)} except that no exception is thrown.
     *
     * @param context Application context.
     * @return A UMA ID. {@code TEMP-} prefix means that the ID could not be synced externally.
     */
    public static String getId(Context context) {
        return getIdInternal(context, false);
    }

    /**
     * getStrictId has the same functionality with {@link #getId(Context)}. The difference is that
     * when the ID could not be synced externally, this method throws instead of returning a
     * temporary one.
     *
     * @param context Application context.
     * @return A UMA ID.
     * @throws SecurityException If the ID could not be synced to external storage.
     */
    public static String getStrictId(Context context) {
        return getIdInternal(context, true);
    }

    /**
     * Lock-free path once an ID has been cached.
     */
    private static String getIdInternal(Context context, boolean getStrictId) {
        if (cachedId != null) {
            return cachedId;
        }
        return resolveId(context, getStrictId);
    }

    /**
     * The first {@link UniqueIdStore} holding a valid ID is used as source and the ID is synced
     * to the other stores.
     */
    private static synchronized String resolveId(Context context, boolean getStrictID) {
        String id = null;

        // Another thread may have cached the ID while this one waited for the lock.
        if (cachedId != null) {
            return cachedId;
        }

        PrefsStore prefs = new PrefsStore(context);

        List<UniqueIdStore> stores = new ArrayList<>();
        Collections.addAll(stores, ExternalStore.values());
        if (customStore != null) {
            stores.add(customStore);
        }
        // Preferences are read first only after an external sync. Until then the external and
        // custom stores are read first, so an ID already on external storage wins over a local
        // one.
        if (prefs.isExternalSync()) {
            stores.add(0, prefs);
        } else {
            stores.add(prefs);
        }

        UniqueIdStore source = null;
        for (UniqueIdStore store : stores) {
            try {
                id = store.readId();
                if (isValidId(id)) {
                    source = store;
                    break;
                }
            } catch (Throwable ignored) {
            }
        }
        // No store holds a valid ID, so a new random one is used.
        if (source == null) {
            id = generateRandomId();
        } else if (source instanceof ExternalStore || source == customStore) {
            // From now on prefs can be used for storage.
            prefs.markExternalSync();
        }
        // Also covers a newly generated ID, which every store then receives.
        if (source != prefs) {
            try {
                prefs.writeId(id);
            } catch (Throwable e) {
                UMA.logger.w("UMAUniqueID", "Failed to write UMA ID to SharedPreference.", e);
            }
        }

        // A failed CURRENT write throws out of the loop, which skips V1 and the marking.
        try {
            // Write to every external store that is not the source.
            for (ExternalStore store : ExternalStore.values()) {
                if (source != store) {
                    store.writeId(id);
                }
            }

            // start using the external
            prefs.markExternalSync();
        } catch (Throwable ignored) {
        }

        // The custom store is written only once the sync flag is set, so it never receives an ID
        // that only the preferences hold.
        try {
            if (customStore != null) {
                if (source != customStore && prefs.isExternalSync()) {
                    customStore.writeId(id);
                }
            }
        } catch (Throwable ignored) {
        }

        // Without the sync flag, nothing is cached, so the next call reads every store again.
        if (getStrictID && !prefs.isExternalSync()) {
            // The ID could not be synced to external storage.
            throw new SecurityException();
        } else if (!prefs.isExternalSync()) {
            // Not synced externally, so the ID is temporary and not cached.
            id = "TEMP-" + id;
        } else {
            cachedId = id;
        }
        return id;
    }

    /**
     * Generates a random 256-bit number and outputs it in Base64.
     *
     * @return A Base64 string.
     */
    static String generateRandomId() {
        // 32 bytes become 44 Base64 characters: 11 groups of 4, with one '=' pad that becomes '~'.
        return Base64IdEncoder.encode(readRandomBytes());
    }

    static boolean isValidId(String id) {
        // A "TEMP-" ID is 49 characters long, so it fails here and is never read back as a source.
        return id != null && id.length() == 44 && ID_PATTERN.matcher(id).matches();
    }

    /**
     * A short read or any error falls back to SecureRandom, which refills the whole buffer.
     */
    private static byte[] readRandomBytes() {
        byte[] bytes = new byte[32];
        try {
            InputStream is = new FileInputStream("/dev/urandom");
            int read = is.read(bytes);
            if (read != bytes.length) {
                throw new IOException("urandom did not emit enough bytes.");
            }
            is.close();
        } catch (Throwable e) {
            // Fall back to SecureRandom.
            RandomHolder.RANDOM.nextBytes(bytes);
        }
        return bytes;
    }

    /**
     * Holder class, so the SecureRandom is only created if the fallback runs.
     */
    private static class RandomHolder {
        private static final SecureRandom RANDOM = new SecureRandom();
    }

    /**
     * Deletes the unique ID from external storage and preferences and clears the custom store.
     *
     * @param context A {@link Context}.
     */
    public static synchronized void reset(Context context) {
        cachedId = null;
        File external = IoUtils.getExternalFile(".uma-id");
        if (external != null) {
            external.delete();
        }
        File external2 = IoUtils.getExternalFile(".uma-id2");
        if (external2 != null) {
            external2.delete();
        }
        new PrefsStore(context).clearAll();
        try {
            if (customStore != null) {
                // "" fails isValidId, so the custom store then counts as empty.
                customStore.writeId("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
