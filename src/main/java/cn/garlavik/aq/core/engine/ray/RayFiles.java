/*
 * Locates the Ray resources under one storage directory and manages them. isReady needs both
 * parameter files to exist. renameTmpResource moves the .tmp file onto the .zip path, and
 * unzipResource then extracts the archive in place.
 */
package cn.garlavik.aq.core.engine.ray;

import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.ZipUtil;
import cn.garlavik.lib.base.BaseApplication;
import cn.garlavik.lib.base.util.FileUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

public class RayFiles {

    public static boolean isReady() {
        return FileUtil.exists(getSimParamsPath()) && FileUtil.exists(getUctParamsPath());
    }

    public static boolean isResourceZipReady() {
        return FileUtil.exists(getResourceZipPath());
    }

    public static String getSimParamsPath() {
        // Each name is appended directly to the directory string, with no separator added here.
        return StoragePaths.getDirectory(9) + "sim_params";
    }

    public static String getUctParamsPath() {
        return StoragePaths.getDirectory(9) + "uct_params";
    }

    public static String getResourceZipPath() {
        return StoragePaths.getDirectory(9) + "RayResource.zip";
    }

    public static String getResourceTmpPath() {
        return StoragePaths.getDirectory(9) + "RayResource.tmp";
    }

    public static boolean renameTmpResource() {
        return FileUtil.move(getResourceTmpPath(), getResourceZipPath());
    }

    public static boolean unzipResource() {
        try {
            // The archive is deleted on success and on failure alike, so a failed unzip means it
            // must be fetched again; each failure is also reported through MobclickAgent.
            ZipUtil.unzip(getResourceZipPath(), StoragePaths.getDirectory(9));
            FileUtil.delete(getResourceZipPath());
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
            FileUtil.delete(getResourceZipPath());
            MobclickAgent.reportError(BaseApplication.instance, "Unzip Ray resource exception:" + e1.getMessage());
            return false;
        }
    }
}
