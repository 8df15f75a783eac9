package cn.garlavik.aq.util;

import cn.garlavik.lib.base.BaseApplication;

import java.io.File;

/**
 * The app's numbered folders under its files dir: 2 SGF, 3 images, 5 Leela weights, 6 AQ
 * networks, 8 Pachi book, 9 Ray resources, 10 temporary files, 12 cache.
 */
public class StoragePaths {

    /**
     * @return the folder's path, ending with a separator; the folder is made if missing
     */
    public static String getDirectory(int index) {
        File dir = new File(BaseApplication.instance.getFilesDir(), String.valueOf(index));
        if (!dir.exists()) {
            // The mkdirs result is not checked; the path is returned either way.
            dir.mkdirs();
        }
        // Ends with a separator so callers can append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }
}
