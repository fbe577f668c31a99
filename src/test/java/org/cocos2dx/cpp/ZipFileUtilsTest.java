/*
 * Builds a three-entry zip holding a folder entry, a nested file and an empty file, unpacks it
 * with ZipFileUtils.unzip and checks both counters and the sizes written.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipCountsEveryEntryIncludingFolders() throws Exception {
        File dir = tmp.newFolder("in");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "assets.zip")))) {
            // Folder entries count too: images/, images/ui/button.png and main.lua make 3, while
            // images/ui, which has no entry, is made by mkdirs.
            zip.putNextEntry(new ZipEntry("images/"));
            zip.putNextEntry(new ZipEntry("images/ui/button.png"));
            zip.write(new byte[] {1, 2, 3});
            // An entry with nothing written unpacks to a 0-byte file.
            zip.putNextEntry(new ZipEntry("main.lua"));
        }
        // res does not exist yet; unzip creates it through mkdirs.
        File out = new File(tmp.getRoot(), "res");

        assertTrue(ZipFileUtils.unzip(dir.getPath(), "assets.zip", out.getPath()));
        assertEquals(3, ZipFileUtils.m_fileSizeInZip);
        assertEquals(3, ZipFileUtils.m_unzipNum);
        assertEquals(3, Files.size(new File(out, "images/ui/button.png").toPath()));
        assertEquals(0, Files.size(new File(out, "main.lua").toPath()));
    }
}
