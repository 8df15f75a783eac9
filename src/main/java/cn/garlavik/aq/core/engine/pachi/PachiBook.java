/*
 * Static helpers for the Pachi book files, which all live in the directory returned by
 * StoragePaths.getDirectory(8). A download ends as a .tmp file and moveBookTmpToZip renames it to
 * the zip path. unzipBook then extracts into the same directory and deletes the zip. isBookReady
 * only checks that book.dat exists there.
 */
package cn.garlavik.aq.core.engine.pachi;

import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.ZipUtil;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.util.FileUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * Pachi定式库
 */
public class PachiBook {

    public static boolean isBookReady() {
        return FileUtil.exists(getBookPath());
    }

    public static boolean isBookZipReady() {
        return FileUtil.exists(getBookZipPath());
    }

    public static String getBookPath() {
        return StoragePaths.getDirectory(8) + "book.dat";
    }

    public static String getBookZipPath() {
        return StoragePaths.getDirectory(8) + "PachiBook.zip";
    }

    public static String getBookTmpPath() {
        return StoragePaths.getDirectory(8) + "PachiBook.tmp";
    }

    /**
     * Returns whatever FileUtil.move reports, which is what callers use to tell a successful
     * rename.
     */
    public static boolean moveBookTmpToZip() {
        return FileUtil.move(getBookTmpPath(), getBookZipPath());
    }

    public static boolean unzipBook() {
        // 解压
        try {
            // The zip is deleted after both success and failure, so a failed extraction needs a
            // fresh download. Failures are also reported through MobclickAgent.
            ZipUtil.unzip(getBookZipPath(), StoragePaths.getDirectory(8));
            FileUtil.delete(getBookZipPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            FileUtil.delete(getBookZipPath());
            MobclickAgent.reportError(BaseApplication.instance, "Unzip Pachi book exception:" + e.getMessage());
            return false;
        }
    }
}
