/*
 * Tests SchemaActivity as the target of a view intent for an SGF file URI. It first checks that
 * the package manager resolves the intent to it. It then checks that a readable file is loaded,
 * named in the subtitle and sent to the review screen through the review dialog. Finally, it
 * checks that a missing file or a denied storage permission finishes the activity. The permission
 * is set on the application shadow before each activity is built.
 */
package cn.garlavik.aq.module.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cn.garlavik.aq.R;
import cn.garlavik.aq.module.review.ReviewActivity;
import cn.garlavik.ezpermission.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

/**
 * The deep-link entry: an SGF file opened from another app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class SchemaActivityTest {

    private static Intent view(File file) {
        // The file URI and this MIME type are what the manifest's filter must match for
        // resolveActivity to pick SchemaActivity.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/x-go-sgf");
    }

    /** The manifest routes the link here; the file is loaded and the review dialog opens the review screen. */
    @Test
    public void anSgfLinkOpensItsRecordInTheReviewScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File sgf = new File(app.getFilesDir(), "linked.sgf");
        try (FileWriter w = new FileWriter(sgf)) {
            w.write("(;GM[1]FF[4]SZ[19]KM[7.5];B[pd];W[dp];B[pp])");
        }
        Intent link = view(sgf);
        assertEquals(SchemaActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // Granted first, so setup reads the file without the permission request that the refused
        // case below goes through.
        shadowOf(app).grantPermissions(Permission.STORAGE);
        SchemaActivity screen = Robolectric.buildActivity(SchemaActivity.class, link).setup().get();
        // The subtitle carries the file's name, showing the record was opened.
        assertEquals("linked.sgf", screen.getSupportActionBar().getSubtitle());

        screen.findViewById(R.id.review_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A link to a missing file, or a refused storage permission, closes the screen. */
    @Test
    public void aMissingFileOrARefusalClosesTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Permission.STORAGE);
        // none.sgf is never written, so loading fails even though the permission is granted.
        SchemaActivity missing = Robolectric.buildActivity(SchemaActivity.class,
                view(new File(app.getFilesDir(), "none.sgf"))).setup().get();
        assertTrue(missing.isFinishing());

        shadowOf(app).denyPermissions(Permission.STORAGE);
        SchemaActivity refused = Robolectric.buildActivity(SchemaActivity.class,
                view(new File(app.getFilesDir(), "none.sgf"))).setup().get();
        // The denial is delivered by hand with the request code of the activity's last permission
        // request; -1 is PackageManager.PERMISSION_DENIED.
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[]{Permission.STORAGE}, new int[]{-1});
        assertTrue(refused.isFinishing());
    }
}
