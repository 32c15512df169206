/*
 * Unpacks a zip file entry by entry into a destination folder, copying each file entry's bytes
 * through one shared 8 KB buffer.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives (font packs, smart-scan libraries).
 */
public class ZipUtil {

    /**
     * Unpacks every entry of zipPath under destDir; false when the archive cannot be read.
     */
    public static boolean extract(String zipPath, String destDir) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                // Compares canonical paths, so an entry name such as ../x that resolves outside
                // destDir is skipped and not written.
                if (!target.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Creates the parent folders, because a file entry may come before its directory
                // entry or have none at all.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int len;
                    while ((len = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            // Skipped entries do not change the result; an IOException while writing also gives
            // false and leaves the files written so far in place.
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
