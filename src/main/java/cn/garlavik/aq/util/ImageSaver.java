package cn.garlavik.aq.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves bitmaps (the board's drawing cache) as image files.
 */
public class ImageSaver {

    /**
     * Writes the bitmap to path as a JPEG; returns false if it could not be written.
     */
    public static boolean saveAsJpeg(Bitmap bitmap, String path) {
        // try-with-resources closes the file even when compressing fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90 of 100. compress returns false if the bitmap could not be written.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
