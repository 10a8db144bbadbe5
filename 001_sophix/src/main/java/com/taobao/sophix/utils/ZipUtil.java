/*
 * Moves data between zip archives and directory trees. unzip writes every entry under a target
 * directory, and addFilesToZip packs a whole directory into a new zip with names relative to it.
 * Both stream through the java.util.zip classes and close them on any error.
 */
package com.taobao.sophix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class ZipUtil {

    public static void unzip(File zipFile, String dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Directory entries are created even when empty; a file gets its parents first,
                // since a zip need not list directories before the files in them.
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    FileUtils.forceMkdirParent(target);
                    // REPLACE_EXISTING lets an unzip over an earlier one overwrite its files.
                    // Files.copy reads only to the end of the current entry.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Every file under dir becomes an entry named by its path under dir, e.g. "lib/x86/libA.so".
     */
    public static void addFilesToZip(File dir, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // listFiles with null extensions and recursion returns files only, so empty
            // directories are not stored.
            for (File file : FileUtils.listFiles(dir, null, true)) {
                // Relativizing against dir keeps folders above dir out of the name, and '\'
                // becomes '/' as zip names need; so on Windows "lib\x86\libA.so" still becomes
                // "lib/x86/libA.so".
                String name = dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new ZipEntry(name));
                FileUtils.copyFile(file, out);
                out.closeEntry();
            }
        }
    }
}
