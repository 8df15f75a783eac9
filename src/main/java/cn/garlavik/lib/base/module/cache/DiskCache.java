/*
 * Stores each Serializable value in its own file, named by the MD5 hex of its key, under a
 * directory chosen at construction. get deserialises a value and marks its file as recently used
 * through the modification time. put writes to a temporary file and renames it; trim then deletes
 * the least recently touched files until the directory's total size fits within maxBytes.
 */
package cn.garlavik.lib.base.module.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 磁盘对象缓存：每个键一个文件（对象序列化），总大小超过上限时删除最久未用的文件
 */
public class DiskCache {

    private final File dir;

    private final long maxBytes;

    public DiskCache(Context context, File dir, int maxBytes) {
        // 目录不可用时退回应用自己的缓存目录
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // A falsy mkdirs on the given directory sends files to a folder under the app cache
            // directory instead.
            dir = new File(context.getCacheDir(), "objects");
            dir.mkdirs();
        }
        this.dir = dir;
        this.maxBytes = maxBytes;
    }

    public synchronized Object get(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object value = in.readObject();
            // Touching the file on read makes trim treat it as recently used.
            file.setLastModified(System.currentTimeMillis());
            return value;
        } catch (Exception e) {
            // 损坏或类已变化的缓存直接丢弃
            file.delete();
            return null;
        }
    }

    public synchronized void put(String key, Serializable value) {
        File file = fileOf(key);
        // A null value removes the entry instead of storing it.
        if (value == null) {
            file.delete();
            return;
        }
        // Writing to a side file first means a failed write never leaves a half-written file under
        // the real name.
        File tmp = new File(dir, file.getName() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return;
        }
        trim();
    }

    private void trim() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        // Example: with a limit of 100 bytes and files of 40 (oldest), 50 and 30 bytes, the total
        // is 120; deleting the 40-byte file leaves 80, and the loop stops.
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Zero-padded to 32 hex digits, so a digest that starts with a zero byte still gives a
            // name of fixed length.
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
