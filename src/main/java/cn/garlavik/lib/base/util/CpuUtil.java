/*
 * Reports the processor count and whether the device lists an ARM ABI.
 */
package cn.garlavik.lib.base.util;

import android.os.Build;

public class CpuUtil {

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * 内置引擎只有ARM版本（arm64-v8a和armeabi-v7a）
     */
    public static boolean isSupported() {
        // Returns true as soon as any listed ABI matches, so a device whose list includes only a
        // 32-bit ARM ABI also qualifies.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("arm64") || abi.startsWith("armeabi-v7a")) {
                return true;
            }
        }
        return false;
    }
}
