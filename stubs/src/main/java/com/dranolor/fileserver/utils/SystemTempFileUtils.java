package com.dranolor.fileserver.utils;

import java.io.File;

/**
 * Replacement (stubs/) of the outside file server's temporary files: uploads are kept as
 * TOKEN_SIZE.tmp in the folder tablestore under the system's temporary folder.
 */
public abstract class SystemTempFileUtils {
    public static String getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "tablestore").getPath() + File.separator;
    }

    public static String getTempFilePath(String token, long size) {
        return getTempDirectory() + token + "_" + size + ".tmp";
    }

    /**
     * The size of the file uploaded so far, 0 when there is none.
     */
    public static long checkTempFileSize(String filePath) {
        return new File(filePath).length();
    }
}
