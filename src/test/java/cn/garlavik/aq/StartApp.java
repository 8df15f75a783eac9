package cn.garlavik.aq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.garlavik.aq.testing.StandInWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The app's start here: Robolectric hosts the app, starts the launcher activity (or the one named by -Dactivity=CLASS),
 * with the stand-in web server for the sites it reads,
 * lets the main looper run and writes what the window shows to target/screenshots/NAME.png.
 * Run: mvn -B test -Dtest=StartApp [-Dactivity=cn.garlavik.aq.module....]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // the sites the pages read: the stand-in web server
        StandInWeb.ensureRunning();
        String name = System.getProperty("activity");
        Intent intent;
        // Without -Dactivity, the launcher activity's class is taken from the launch intent.
        if (name == null || name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // A manifest with no launcher activity gives a null intent and a NullPointerException
            // here.
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        }
        // The unchecked cast can't check that the named class really is an Activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Twenty idle rounds 100 ms apart give the pages about two seconds to load and post to the
        // main looper.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // ARGB_8888 pixels read as ints share TYPE_INT_ARGB's layout, so they copy across
        // unchanged.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        File file = new File("target/screenshots/" + type.getSimpleName() + ".png");
        // Creates target/screenshots if missing; a file of the same name is overwritten.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
