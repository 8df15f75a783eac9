/*
 * Extracts a zip archive entry by entry into a target folder. Directory entries become folders,
 * and each file entry gets its parent folders made first. Every file's bytes stream through one 8
 * KB buffer reused for all entries.
 */
package cn.garlavik.aq.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Unpacks a zip file into a folder, keeping the paths inside it.
     */
    public static void unzip(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made even when the archive lists no directory entry for them.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, buffer);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int n;
        // ZipInputStream.read returns -1 at the end of the current entry, so each call copies
        // exactly one entry.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
