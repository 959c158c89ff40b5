/*
 * Exercises file helpers on a temporary folder: a folder tree is copied, measured, emptied and
 * deleted, and a zip with a folder entry is unpacked. The unpacked file's MD5, name and extension
 * are then checked. write and read are plain UTF-8 helpers shared by both tests.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtils2Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are made first, so nested paths such as sub/b.txt can be written into a new
     * tree.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void foldersAreCopiedMeasuredAndDeletedWithAllTheyHold() throws Exception {
        File src = tmp.newFolder("src");
        write(new File(src, "a.txt"), "abc");
        write(new File(src, "sub/b.txt"), "hello");
        // Neither dst nor copy exists yet, so the copy has to create both levels.
        File dst = new File(tmp.getRoot(), "dst/copy");

        FileUtils2.copyFile(src, dst);
        assertEquals("hello", read(new File(dst, "sub/b.txt")));
        // 8 is 3 bytes for abc plus 5 for hello; folders add nothing.
        assertEquals(8, FileUtils2.getDirectorySize(dst));

        assertTrue(FileUtils2.deleteContents(dst));
        assertTrue(dst.isDirectory());
        assertEquals(0, dst.list().length);
        assertTrue(FileUtils2.deleteRecursively(src));
        assertFalse(src.exists());
    }

    @Test
    public void aZipUnpacksIntoItsFoldersAndFilesHaveTheirMd5() throws Exception {
        File zip = tmp.newFile("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry comes first and has no data, so unzip meets both a folder and a
            // file under dir.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/x.txt"));
            out.write("abc".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File dest = new File(tmp.getRoot(), "out");
        assertEquals(dest, FileUtils2.unzip(dest, zip));
        File x = new File(dest, "dir/x.txt");
        assertEquals("abc", read(x));
        // The well-known MD5 of abc, as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtils2.getFileMd5(x.getPath()));
        assertArrayEquals(new String[] {"x", "txt"},
                new String[] {FileUtils2.getFileNameWithoutExtension(x), FileUtils2.getFileExtension(x)});
    }
}
