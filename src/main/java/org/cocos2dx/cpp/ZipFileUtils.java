package org.cocos2dx.cpp;

import com.ixrotor.netsdk.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileUtils {

    /** Entries unpacked so far, out of m_fileSizeInZip; the unzip progress shows the two. */
    static int m_unzipNum = 0;
    static int m_fileSizeInZip = 0;

    /**
     * Unpacks dir/zipName into outDir, keeping the entries' folders. Returns false when the zip
     * cannot be read or an entry cannot be written.
     */
    public static boolean unzip(String dir, String zipName, String outDir) {
        m_unzipNum = 0;
        try (ZipFile zip = new ZipFile(new File(dir, zipName))) {
            m_fileSizeInZip = zip.size();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream os = new FileOutputStream(out)) {
                        Utils.writeTo(in, os);
                    }
                }
                m_unzipNum++;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
