package cn.garlavik.aq.module.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;

import androidx.core.content.FileProvider;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.ImageSaver;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.aq.util.TextUtil;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.controller.ActivityLifecycleListener;
import cn.garlavik.lib.base.util.AppInfo;

import java.io.File;

/**
 * Shares a JPEG snapshot of the board through the system share chooser.
 */
public class ShareBoardHelper extends ActivityLifecycleListener<GameContext> {

    public ShareBoardHelper(BaseActivity activity, GameContext model) {
        super(activity, model);
    }

    /**
     * Copies the board on the UI thread, then saves it as a JPEG and opens the system share chooser
     * for it on a background thread.
     */
    private void shareBoard() {
        // The drawing cache has to be enabled and built before getDrawingCache returns the board
        // bitmap. It is copied for the file, then destroyed and disabled again.
        model.boardView.setDrawingCacheEnabled(true);
        model.boardView.buildDrawingCache();
        // The copy has to happen here, before destroyDrawingCache, because the background thread
        // uses the bitmap after the cache is gone.
        Bitmap board = Bitmap.createBitmap(model.boardView.getDrawingCache());
        model.boardView.destroyDrawingCache();
        model.boardView.setDrawingCacheEnabled(false);
        Thread th = new Thread() {
            @Override
            public void run() {
                // 3: directory for shared board images
                File imageFile = new File(StoragePaths.getDirectory(3) + AppInfo.getVersionName() + "-" + TextUtil.currentTimestamp() + ".jpg");
                ImageSaver.saveAsJpeg(board, imageFile.getAbsolutePath());
                try {
                    Uri imageUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(activity, AppInfo.getAuthority(), imageFile);
                    } else {
                        imageUri = Uri.fromFile(imageFile);
                    }
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    // The shared text includes the app's version name.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, AppInfo.getVersionName()));
                    activity.startActivity(Intent.createChooser(shareIntent, activity.getTitle()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This is outside the try, so the event is recorded even when sharing fails.
                EventTracker.trackEvent(activity, "3_SHARE_BOARD");
            }
        };
        th.start();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            shareBoard();
            return true;
        }
        return super.onMenuItemSelected(item);
    }
}
