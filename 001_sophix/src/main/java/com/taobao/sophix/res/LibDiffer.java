/*
 * Finds native libraries (.so) in an unpacked new APK that are new or changed relative to an
 * unpacked old APK. It copies them into an output directory and reports which ABIs changed for
 * each library. compare drives the work: getDiffLibs walks the new "lib" tree and picks files by
 * byte comparison. Each pick's path under "lib/" is split into ABI and file name by
 * formatLibChangeMap, which records both in one shared map, and the file is copied under libDir
 * with the same relative layout.
 */
package com.taobao.sophix.res;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class LibDiffer {
    private static final String LIB_INDEX = "lib" + File.separator;

    /**
     * Returns a map from library name (without "lib" and ".so") to the ABI folders where it
     * changed. It returns null when nothing changed or no lib folder was found, and libDir is then
     * left untouched.
     */
    public Map<String, Set<String>> compare(File oldApkDir, File newApkDir, File libDir) throws IOException {
        List<File> diffLibs = getDiffLibs(oldApkDir, newApkDir);
        if (diffLibs != null && diffLibs.size() != 0) {
            // Emptying libDir first means it ends up holding only this run's changed libraries.
            if (libDir.exists()) {
                FileUtils.cleanDirectory(libDir);
            } else {
                FileUtils.forceMkdir(libDir);
            }
            Map<String, Set<String>> libChangeMap = new HashMap<>();

            for (File lib : diffLibs) {
                String libPath = lib.getAbsolutePath();
                // This is the path after the new APK's "lib/" directory. For example,
                // ".../new/lib/armeabi-v7a/libfoo.so" gives "armeabi-v7a/libfoo.so".
                String resLibPath = libPath.substring((newApkDir.getAbsolutePath() + File.separator + LIB_INDEX).length());
                this.formatLibChangeMap(resLibPath, libChangeMap);
                File resLib = new File(libDir, resLibPath);
                FileUtils.copyFile(lib, resLib);
            }

            return libChangeMap;
        } else {
            return null;
        }
    }

    /**
     * 比对新旧apk目录,获取所有新增或差异的so文件(不含libsophix.so)
     */
    private static List<File> getDiffLibs(File oldApkDir, File newApkDir) throws IOException {
        List<File> diffLibs = new ArrayList<>();
        File newApkLibDir = new File(newApkDir, "lib");
        if (newApkLibDir.exists() && newApkDir.isDirectory()) {
            Collection<File> newLibs = FileUtils.listFiles(newApkLibDir, new String[]{"so"}, true);

            for (File newLib : newLibs) {
                // libsophix.so is skipped, so it never appears in the result even if changed.
                if (!newLib.getName().equals("libsophix.so")) {
                    // The same path under the old directory. For example,
                    // "/out/new/lib/x86/liba.so" becomes "/out/old/lib/x86/liba.so".
                    String oldLibPath = oldApkDir.getAbsolutePath() + newLib.getAbsolutePath().substring(newApkDir.getAbsolutePath().length());
                    File oldLib = new File(oldLibPath);
                    // A library missing from the old APK counts as added; one present in both
                    // counts only when the bytes differ.
                    if (oldLib.exists()) {
                        if (!FileUtils.contentEquals(oldLib, newLib)) {
                            diffLibs.add(newLib);
                        }
                    } else {
                        diffLibs.add(newLib);
                    }
                }
            }

            return diffLibs;
        } else {
            System.err.println("  not found lib dir");
            return null;
        }
    }

    private Map<String, Set<String>> formatLibChangeMap(String soPath, Map<String, Set<String>> libChangeMap) {
        if (soPath != null && !"".equals(soPath)) {
            String fileSep = File.separator;
            // split takes a regular expression, where a lone backslash is an incomplete escape, so
            // on Windows it is doubled to match one literal separator.
            if (fileSep.equals("\\")) {
                fileSep = File.separator + File.separator;
            }

            String[] temp = soPath.split(fileSep);
            // A path with no ABI folder, such as "libfoo.so" directly under lib, is not recorded,
            // though compare still copies it.
            if (temp.length < 2) {
                return null;
            } else {
                // Only the first two segments are read: "armeabi-v7a/libfoo.so" adds "armeabi-v7a"
                // to the set under key "foo", and the same library under "x86" joins that set.
                String soName = this.formatLibName(temp[1]);
                String currentAbi = temp[0];
                if (libChangeMap.get(soName) != null) {
                    libChangeMap.get(soName).add(currentAbi);
                } else {
                    Set<String> abis = new HashSet<>();
                    abis.add(currentAbi);
                    libChangeMap.put(soName, abis);
                }

                return libChangeMap;
            }
        } else {
            return null;
        }
    }

    private String formatLibName(String name) {
        // "libfoo.so" becomes "foo": the text after the first "lib", if any, and before the last
        // dot.
        int indexBegin = name.indexOf("lib");
        indexBegin = indexBegin < 0 ? 0 : indexBegin + 3;
        int indexEnd = name.lastIndexOf(".");
        return name.substring(indexBegin, indexEnd);
    }
}
