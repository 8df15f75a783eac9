/*
 * Robolectric tests of Permissions.request(...).check against a plain activity, with the system's
 * answer played back by answer. The callback appends one word per outcome to answers, so each test
 * can assert the exact sequence of results. The first test refuses storage. The second grants it
 * and then checks again, expecting an answer with no new request.
 */
package cn.garlavik.ezpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private final List<String> answers = new ArrayList<>();

    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onAllGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied(Permission permission, boolean neverAskAgain) {
            answers.add("denied " + permission.getName());
        }
    };

    /**
     * Reads the request the activity made last and asserts it asked for storage alone. It then
     * hands the result back as the system would, and idles the main looper so any posted callback
     * runs before the asserts.
     */
    private void answer(AppCompatActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Permission.STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsRefusal() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Permissions.request(new Permission(Permission.STORAGE)).check(activity, callback);
        // Nothing is reported until the request is answered.
        assertTrue(answers.isEmpty());

        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied " + Permission.STORAGE), answers);
    }

    @Test
    public void reportsGrantAndThenAnswersAtOnce() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Permissions storage = Permissions.request(new Permission(Permission.STORAGE));
        assertFalse(storage.isGranted(activity));
        storage.check(activity, callback);

        // Grants storage to the application so checks made after the dialog find it held, matching
        // the granted result fed in next.
        shadowOf(activity.getApplication()).grantPermissions(Permission.STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("granted"), answers);

        // Once granted, check answers without asking.
        storage.check(activity, callback);
        // The second granted arrives with no looper idle and no answer call, so check replies at
        // once when the permission is held.
        assertEquals(List.of("granted", "granted"), answers);
        assertTrue(storage.isGranted(activity));
    }
}
