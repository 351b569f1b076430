package com.dranolor.support.file;

import java.io.File;

/**
 * Replacement (stubs/) of the outside support library's file-system helpers.
 */
public abstract class FileSystemOpt {
    public static boolean createDirect(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }
}
