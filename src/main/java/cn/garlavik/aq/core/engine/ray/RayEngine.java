/*
 * Wraps the bundled Ray binary as a GTP program. When the stored version marker is below 181121,
 * it installs the executable that fits the CPU into the app's private engines directory. It then
 * starts the program with fixed arguments that point at the same parameter directory RayFiles
 * checks.
 */
package cn.garlavik.aq.core.engine.ray;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import cn.garlavik.aq.res.R;
import cn.garlavik.aq.util.StoragePaths;
import cn.garlavik.lib.base.util.CpuUtil;
import cn.garlavik.lib.base.util.DeviceUtil;
import cn.garlavik.lib.base.util.FileUtil;
import cn.garlavik.lib.gtp.GtpProgram;

import java.io.File;
import java.io.IOException;

public class RayEngine extends GtpProgram {

    private Context mContext;

    private File mEnginesDir;
    private File mBinaryFile;

    private RayConfig mConfig;

    public RayEngine(Context context, RayConfig config) {
        mContext = context;
        mConfig = config;

        // getDir creates the private directory if it does not exist yet.
        mEnginesDir = mContext.getDir("engines", Context.MODE_PRIVATE);
        mBinaryFile = new File(mEnginesDir, "Ray");
    }

    @Override
    public boolean connect(String... extraArgs) {
        // Without a config, connect returns false and does not call the superclass.
        if (mConfig == null) {
            return false;
        }

        // The caller's extraArgs are not passed on, and the thread count is one less than the core
        // count, for example 3 on a 4-core device.
        return super.connect("--params-dir", StoragePaths.getDirectory(9), "--reuse-subtree", "--time", String.valueOf(0),
                "--thread", String.valueOf(CpuUtil.getCoreCount() - 1), "--superko");
    }

    @Override
    public File getEngineFile() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The marker reads 0 when it was never written, so the first call always copies the
        // binary.
        if (sp.getInt("ray_version", 0) < 181121) {
            // 拷贝执行文件
            if (DeviceUtil.isArm64()) {
                FileUtil.copyRawResource(mContext, mBinaryFile, R.raw.ray_v8a);
            } else {
                FileUtil.copyRawResource(mContext, mBinaryFile, R.raw.ray_v7a);
            }
            try {
                // Marks the copied file executable and waits for chmod to exit; errors are only
                // printed, and the method carries on.
                Process command = new ProcessBuilder("chmod", "777", mBinaryFile.getAbsolutePath())
                        .start();
                command.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor edit = sp.edit();
            // Once the marker is recorded, later calls skip the copy and return the existing file.
            edit.putInt("ray_version", 181121);
            edit.apply();
        }
        return mBinaryFile;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return "Ray";
    }
}
