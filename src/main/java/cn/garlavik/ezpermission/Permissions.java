/*
 * Asks Android for a set of runtime permissions and reports the outcome through a
 * PermissionCallback. isGranted checks each permission with the system. check calls back at once
 * when nothing is missing. Otherwise it attaches a RequestFragment with no view, which asks the
 * system; when the answer arrives, the fragment removes itself and rechecks each permission to
 * decide which callback to fire.
 */
package cn.garlavik.ezpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A request for some permissions: isGranted looks without asking, check asks the user for the
 * missing ones.
 */
public class Permissions {

    private static final String TAG = "cn.garlavik.ezpermission";
    /**
     * Passed with the request; the result handler never compares it, because it rechecks the
     * permissions itself.
     */
    private static final int REQUEST_CODE = 0x7e57;

    private final Permission[] mPermissions;

    private Permissions(Permission[] permissions) {
        mPermissions = permissions;
    }

    public static Permissions request(Permission... permissions) {
        return new Permissions(permissions);
    }

    public boolean isGranted(Context context) {
        for (Permission permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission.getName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls back at once when all are granted; otherwise asks the user through a fragment
     * without a view, which gets the system's answer.
     */
    public void check(Activity activity, PermissionCallback callback) {
        if (isGranted(activity)) {
            callback.onAllGranted();
            return;
        }
        String[] names = new String[mPermissions.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = mPermissions[i].getName();
        }
        // The activity must be a FragmentActivity, or the cast below throws ClassCastException.
        // The fragment receives the permissions and the callback as plain fields, not as
        // arguments.
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = mPermissions;
        fragment.mCallback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        // commitNow above attaches the fragment synchronously, so it already has a host when it
        // makes the request here.
        fragment.requestPermissions(names, REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {

        private Permission[] mPermissions;
        private PermissionCallback mCallback;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            Activity activity = requireActivity();
            // Removes itself first so no fragment is left behind. Allowing state loss lets this
            // run even after the activity has saved its state.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A fragment the system rebuilt has null fields, so it only removes itself and reports
            // nothing.
            if (mCallback == null) {
                return;
            }
            // Rechecks through the system rather than reading the results array. Only the first
            // missing permission is reported, in the order given to request.
            for (Permission permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(activity, permission.getName()) != PackageManager.PERMISSION_GRANTED) {
                    boolean neverAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getName());
                    mCallback.onDenied(permission, neverAskAgain);
                    return;
                }
            }
            mCallback.onAllGranted();
        }
    }
}
