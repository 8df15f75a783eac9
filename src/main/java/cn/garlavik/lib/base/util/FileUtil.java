/*
 * Static file helpers: exists and delete that accept null, move by rename, and copying a stream or
 * raw resource into a file, creating parent directories as needed.
 */
package cn.garlavik.lib.base.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作
 */
public class FileUtil {

    public static boolean exists(String path) {
        // A null path gives false instead of throwing.
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * 移动（重命名）文件，目标已存在时先删除
     */
    public static boolean move(String from, String to) {
        File target = new File(to);
        // The existing target is removed first, because whether renameTo overwrites depends on the
        // platform. If that delete fails, renameTo simply reports false.
        if (target.exists()) {
            target.delete();
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new File(from).renameTo(target);
    }

    /**
     * 把raw资源复制到文件，并设为可执行（引擎程序要用）
     */
    public static boolean copyRawResource(Context context, File file, int rawRes) {
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            writeFile(file, in);
            // The copy is marked executable so it can be run as a program; the result of that call
            // is not checked.
            file.setExecutable(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把输入流写入文件（覆盖），写完关闭输入流
     */
    public static void writeFile(File file, InputStream in) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Declaring the caller's stream in the try closes it too, even on failure. The target file
        // is overwritten from the start.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
