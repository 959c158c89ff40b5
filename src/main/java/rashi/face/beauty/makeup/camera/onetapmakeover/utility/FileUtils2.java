/*
 * Offers static file helpers: a .nomedia marker, splitting a name from its extension, and zipping
 * or unzipping with java.util.zip. zipFile writes either one file or a whole folder tree into a
 * new archive, and uses addDirectoryToZip to recurse through folders. unzip streams each entry
 * into a destination folder. These methods report failure by returning false or null after
 * printing the stack trace, not by throwing.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Deprecated
public class FileUtils2 {

    /**
     * Creates an empty ".nomedia" file in dir unless one is already there; an IOException is
     * swallowed, so the caller gets no signal that it failed.
     */
    public static void createNoMediaFile(File dir) {

        File file = new File(dir, ".nomedia");

        try {
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
        }
    }

    /**
     * Splits at the last dot, but only when that dot is past position 0. For example,
     * "photo.tar.gz" gives {"photo.tar", "gz"}, while ".nomedia" and "readme" both come back whole
     * with an empty extension.
     */
    public static String[] splitExtension(String src) {

        int index = src.lastIndexOf(".");

        return new String[]{index > 0 ? src.substring(0, index) : src, index > 0 ? src.substring(index+1) : ""};
    }

    /**
     * Returns true once the archive at dest is closed; it returns false on any IOException, after
     * a best-effort close of the zip stream.
     */
    public static boolean zipFile(String src, String dest) {

        FileInputStream fis;
        FileOutputStream fos;
        BufferedInputStream bis;
        ZipOutputStream zos = null;

        int BUFFER_SIZE = 1024;

        File f = new File(src);

        try {

            fos = new FileOutputStream(dest);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));

            // A plain file becomes a single entry named by its last path segment; a folder is
            // walked recursively instead.
            if (!f.isDirectory()) {
                byte data[] = new byte[BUFFER_SIZE];
                fis = new FileInputStream(src);
                bis = new BufferedInputStream(fis, BUFFER_SIZE);

                ZipEntry entry = new ZipEntry(getFileName(src));
                zos.putNextEntry(entry);

                int count;
                try {
                    while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
            else {
                // The extra 1 skips the separator after the root path, so entries are named
                // relative to the folder itself. With a root of "/data/x" (length 7),
                // "/data/x/sub/a.png" becomes "sub/a.png".
                addDirectoryToZip(zos, f, f.getAbsolutePath().length()+1);
            }

            // Closing the ZipOutputStream writes the archive's central directory; without it, dest
            // is not a readable zip.
            zos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e2) {
                }
            }
            return false;
        }
    }

    /**
     * Only regular files get entries, so an empty subfolder leaves no trace in the archive.
     * Subfolders recurse with the same pathLength, so every name stays relative to the original
     * root.
     */
    private static void addDirectoryToZip(ZipOutputStream zos, File folder, int pathLength) throws IOException {

        int BUFFER_SIZE = 1024;

        File[] files = folder.listFiles();

        for (File f : files) {

            if (!f.isDirectory()) {

                byte data[] = new byte[BUFFER_SIZE];

                String path = f.getPath();
                // Cuts the root prefix off the file's path to form the entry name.
                String relative = path.substring(pathLength);

                FileInputStream fis = new FileInputStream(path);
                BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);

                ZipEntry entry = new ZipEntry(relative);
                zos.putNextEntry(entry);

                int count;
                try {
                    while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
            else {
                addDirectoryToZip(zos, f, pathLength);
            }
        }

    }

    /**
     * Splits only on "/". For example, "a/b/c.zip" gives "c.zip", and because String.split drops
     * trailing empty strings, "a/b/" gives "b".
     */
    public static String getFileName(String src) {
        String[] t = src.split("/");
        return t[t.length-1];
    }

    /**
     * Returns destFolder when every entry has been processed. It returns null if the zip cannot be
     * opened or an IOException occurs, and in that case earlier entries may already be written.
     */
    public static File unzip(File destFolder, File zip) {

        FileInputStream fis;
        BufferedInputStream bis;
        ZipInputStream zis;

        int BUFFER_SIZE = 1024;

        try {
            fis = new FileInputStream(zip);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        bis = new BufferedInputStream(fis);
        zis = new ZipInputStream(bis);
        ZipEntry entry;
        byte data[] = new byte[BUFFER_SIZE];
        int count;

        try {
            while ((entry = zis.getNextEntry()) != null) {

                String name = entry.getName();
                File f = new File(destFolder, name);

                // Skip entries whose path would leave the destination folder
                if (!f.getCanonicalPath().startsWith(destFolder.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Directory entries only create folders; file entries below may still need their
                // parent created, because archives do not always list directories first.
                if (entry.isDirectory()) {
                    f.mkdirs();
                }
                else {
                    if (!f.getParentFile().exists())
                        f.getParentFile().mkdirs();

                    FileOutputStream fos = new FileOutputStream(f);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    try {
                        // zis.read returns -1 at the end of the current entry, not at the end of
                        // the archive, so each file gets exactly its own bytes. The one buffer is
                        // reused for every entry.
                        while ((count = zis.read(data)) != -1) {
                            bos.write(data, 0, count);
                        }

                        bos.flush();
                    } finally {
                        bos.close();
                        fos.close();
                    }

                    zis.closeEntry();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {

            try {
                zis.close();
                bis.close();
                fis.close();
            } catch (IOException e) {
            }
        }
        return destFolder;
    }
}
