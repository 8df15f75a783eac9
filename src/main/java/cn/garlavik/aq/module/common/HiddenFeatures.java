/*
 * Stores two boolean flags in the app settings and switches one on when the typed text matches
 * either of its two codes, ignoring case.
 */
package cn.garlavik.aq.module.common;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.SettingsUtils;
import cn.garlavik.lib.base.util.toast.ToastUtil;

public class HiddenFeatures {

    public static void setAdOff(boolean adOff) {
        SettingsUtils.putBoolean("KEY_AD_OFF", adOff);
    }

    public static boolean isAdOff() {
        return SettingsUtils.getBoolean("KEY_AD_OFF");
    }

    /**
     * Returns true only when a flag is newly switched on. A matching code whose flag is already on
     * returns false, and the ad flag's codes are tested first.
     */
    public static boolean handleHiddenCode(String hidden) {
        if (("//我来我见我征服".equalsIgnoreCase(hidden)
                || "//VENIVIDIVICI".equalsIgnoreCase(hidden))
                && !HiddenFeatures.isAdOff()) {
            HiddenFeatures.setAdOff(true);
            ToastUtil.showResource(R.string.hidden_feature_on);
            return true;
        }
        if (("//棋道一百我只知七".equalsIgnoreCase(hidden)
                || "//7%".equalsIgnoreCase(hidden))
                && !HiddenFeatures.isSshOn()) {
            HiddenFeatures.setSshOn(true);
            ToastUtil.showResource(R.string.hidden_feature_on);
            return true;
        }
        return false;
    }

    public static void setSshOn(boolean sshOn) {
        SettingsUtils.putBoolean("KEY_SSH_ON", sshOn);
    }

    public static boolean isSshOn() {
        return SettingsUtils.getBoolean("KEY_SSH_ON");
    }

}
