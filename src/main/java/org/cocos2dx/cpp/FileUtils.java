package org.cocos2dx.cpp;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a folder with all that it holds.
     */
    public static void deltFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deltFile(child);
            }
        }
        file.delete();
    }
}
