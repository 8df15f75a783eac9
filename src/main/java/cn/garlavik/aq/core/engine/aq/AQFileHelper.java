/*
 * Builds the fixed paths of the policy and value weight files and their .tmp counterparts in one
 * storage directory, then checks, deletes or promotes them. Only the final names are checked for
 * validity, so a .tmp file counts for nothing until its commit method moves it over the final
 * name.
 */
package cn.garlavik.aq.core.engine.aq;

import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.lib.base.util.FileUtil;

public class AQFileHelper {
    // 判断张量数据缓存是否有效
    public static boolean isCacheValid() {
        // Short-circuits, so the value file is only checked when the policy file exists; both must
        // be present.
        return isPolicyValid() && isValueValid();
    }

    // 判断策略网络文件缓存是否有效
    public static boolean isPolicyValid() {
        return FileUtil.exists(getPolicyFileName());
    }

    // 判断价值网络文件缓存是否有效
    public static boolean isValueValid() {
        return FileUtil.exists(getValueFileName());
    }

    // 删除策略网络文件
    public static void deletePolicyFile() {
        FileUtil.delete(getPolicyFileName());
    }

    // 删除价值网络文件
    public static void deleteValueFile() {
        FileUtil.delete(getValueFileName());
    }

    // 获取策略网络文件的路径
    public static String getPolicyFileName() {
        return StoragePaths.getDirectory(6) + "AQPolicy.pb";
    }

    // 获取价值网络文件的路径
    public static String getValueFileName() {
        return StoragePaths.getDirectory(6) + "AQValue.pb";
    }

    // 获取策略网络临时文件的路径
    public static String getPolicyTmpFileName() {
        return StoragePaths.getDirectory(6) + "AQPolicy.tmp";
    }

    // 获取价值网络临时文件的路径
    public static String getValueTmpFileName() {
        return StoragePaths.getDirectory(6) + "AQValue.tmp";
    }

    // 将策略网络临时文件转为正式文件
    public static boolean commitPolicyFile() {
        // Returns the move's result, so callers can tell whether the final file was replaced.
        return FileUtil.move(getPolicyTmpFileName(), getPolicyFileName());
    }

    // 将价值网络临时文件转为正式文件
    public static boolean commitValueFile() {
        return FileUtil.move(getValueTmpFileName(), getValueFileName());
    }
}
