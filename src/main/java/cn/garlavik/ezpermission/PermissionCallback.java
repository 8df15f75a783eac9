package cn.garlavik.ezpermission;

/**
 * Answer to Permissions.check, on the main thread.
 */
public interface PermissionCallback {

    /**
     * Also called at once, without a prompt, when all were already granted.
     */
    void onAllGranted();

    /**
     * The first permission the user refused; neverAskAgain when the system will not ask again.
     */
    void onDenied(Permission permission, boolean neverAskAgain);
}
