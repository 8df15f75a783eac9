/*
 * Static readers of the app's own package data: label, version name, FileProvider authority and
 * application meta-data values. The methods without a Context argument use
 * BaseApplication.instance, so the application's onCreate must already have run. Meta-data lookups
 * fall back to an empty Bundle, so a missing key yields the default value.
 */
package cn.garlavik.lib.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.garlavik.lib.base.BaseApplication;

/**
 * 应用信息，取自应用自己的清单
 */
public class AppInfo {

    public static String getAppName() {
        Context context = BaseApplication.instance;
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName() {
        Context context = BaseApplication.instance;
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName comes back as an empty string, as does an unknown package.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * FileProvider的authority
     */
    public static String getAuthority() {
        // The package name plus a fixed suffix; for example, package a.b gives a.b.fileprovider.
        return BaseApplication.instance.getPackageName() + ".fileprovider";
    }

    /**
     * 渠道名：清单中application的meta-data "UMENG_CHANNEL"，没有时为"default"
     */
    public static String getChannel(Context context) {
        String channel = getMetaData(context).getString("UMENG_CHANNEL");
        return channel == null ? "default" : channel;
    }

    /**
     * 去广告版本：清单中application的meta-data "AD_FREE"为true
     */
    public static boolean isAdFree(Activity activity) {
        return getMetaData(activity).getBoolean("AD_FREE", false);
    }

    /**
     * 中文环境使用腾讯广告，其他使用AdMob
     */
    public static boolean useTencentAds(Activity activity) {
        // The activity argument is not used; the answer depends only on the language of the
        // default locale.
        return DeviceUtil.isChinese();
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty Bundle makes getString return null and getBoolean return its default, instead
        // of failing when there is no meta-data.
        return new Bundle();
    }
}
