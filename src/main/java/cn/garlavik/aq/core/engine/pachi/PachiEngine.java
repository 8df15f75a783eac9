/*
 * Starts the Pachi binary over GTP with the book file and settings taken from PachiConfig.
 * getEngineFile copies the arm64 or older-arm build from raw resources while the stored version
 * marker is below 181111, makes it executable and records the new marker. SGF loading is refused
 * for this engine.
 */
package cn.garlavik.aq.core.engine.pachi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import cn.garlavik.aq.resources.R;
import cn.garlavik.lib.base.util.CpuUtil;
import cn.garlavik.lib.base.util.DeviceUtil;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.gtp.GtpProgram;

import java.io.File;
import java.io.IOException;

/**
 * Pachi引擎
 */
public class PachiEngine extends GtpProgram {

    private Context context;
    private PachiConfig config;
    private File engineDir; // 引擎目录
    private File engineFile; // 引擎文件

    public PachiEngine(Context context, PachiConfig config) {
        super();
        this.context = context;
        this.config = config;
        engineDir = this.context.getDir("engines", Context.MODE_PRIVATE);
        engineFile = new File(engineDir, "Pachi");
    }

    @Override
    public boolean connect(String... params) {
        // Without a config the engine is not started and connect reports failure.
        if (config == null) {
            return false;
        }

        // Pachi is started with the book file. The resign percent is turned into a fraction, and
        // the thread count is the core count minus one, and at least one.
        return super.connect(
                "-f", PachiBook.getBookPath(),
                "resign_threshold=" + (config.mResignRatio / 100.0f),
                "max_tree_size=512",
                "threads=" + String.valueOf(Math.max(1, CpuUtil.getCoreCount() - 1))
        );
    }

    @Override
    public boolean canLoadSgf() {
        // Always false, so SGF files are never handed to Pachi.
        return false;
    }

    @Override
    public File getEngineFile() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so the binary is copied on first use and again whenever the
        // stored marker is older.
        if (preference.getInt("pachi_version", 0) < 181111) {
            if (DeviceUtil.isArm64()) {
                FileUtil.copyRawResource(context, engineFile, R.raw.pachi_v8a);
            } else {
                FileUtil.copyRawResource(context, engineFile, R.raw.pachi_v7a);
            }

            try {
                // Waits for chmod so the file is executable before it is returned. Errors are only
                // printed, and the marker is updated anyway.
                Process process = new ProcessBuilder("chmod", "777", engineFile.getAbsolutePath()).start();
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = preference.edit();
            editor.putInt("pachi_version", 181111);
            editor.apply();
        }
        return engineFile;
    }

    @NonNull
    @Override
    public String toString() {
        // The engine name shown for this program is a fixed string.
        return "Pachi";
    }
}
