// Stand-in for the SDK core's file helpers.
package ru.pelraro.mrgservice.utils;

import java.io.File;

public class MRGSFileManager {
    /**
     * Deletes everything inside the folder, keeping the folder.
     */
    public static void removeContentOfDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                removeContentOfDirectory(child);
            }
            child.delete();
        }
    }
}
