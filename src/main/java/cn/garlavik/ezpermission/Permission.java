package cn.garlavik.ezpermission;

import android.Manifest;

/**
 * One Android runtime permission, by its manifest name.
 */
public class Permission {

    /**
     * Write access to shared storage, as its manifest name.
     */
    public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final String mName;

    public Permission(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
