/*
 * Owns the patch files on disk. makeDirs sets up the kept folder under files and the download
 * folder under cache. loadPatch accepts a jar only with its manifest and, for a new patch, makes
 * it the single kept patch.jar and records its version, while loadPatches reloads kept ones. clean
 * empties the folders. makeDirs must run before the other methods, since it sets the two directory
 * fields they read.
 */
package com.taobao.sophix.manager;

import com.taobao.sophix.aidl.IPatchListener;
import com.taobao.sophix.util.SharedPrefs;
import com.taobao.sophix.util.SophixLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps the patch that the app runs with, and loads patches: a patch is a jar that the patch tool
 * writes, with its META-INF/SOPHIX.MF.
 */
class PatchStore {
    private static final String TAG = "PatchStore";
    private static final String PATCH_META = "META-INF/SOPHIX.MF";
    private final SophixManagerImpl manager;
    private String idSecret;
    File patchDirectory;
    File patchCacheDir;

    PatchStore(SophixManagerImpl manager) {
        this.manager = manager;
    }

    void setIdSecret(String idSecret) {
        this.idSecret = idSecret;
    }

    void makeDirs() throws IOException {
        patchDirectory = new File(manager.application.getFilesDir(), "hotpatch");
        patchCacheDir = new File(manager.application.getCacheDir(), "hotpatch");
        File savedPatchDir = getSavedPatchDir();
        // Creating the saved folder also creates patchDirectory as its parent; an existing folder
        // counts as success, so repeated calls do not fail.
        if (!savedPatchDir.isDirectory() && !savedPatchDir.mkdirs() || !patchCacheDir.isDirectory() && !patchCacheDir.mkdirs()) {
            throw new IOException("can't make " + patchDirectory + " or " + patchCacheDir);
        }
    }

    /**
     * Where the kept patch is, one folder an app id (set by applySecret).
     */
    File getSavedPatchDir() {
        // Without an id secret every patch goes to the "app" folder.
        return new File(patchDirectory, idSecret == null ? "app" : idSecret);
    }

    /**
     * Loads every kept patch in dir.
     */
    void loadPatches(File dir, boolean saved, int version, IPatchListener listener) {
        // Only .jar names are taken. listFiles returns null for a missing folder, which loads
        // nothing, and its order is unspecified.
        File[] patches = dir.listFiles((parent, name) -> name.endsWith(".jar"));
        if (patches != null) {
            for (File patch : patches) {
                // Every file gets the same version and saved flag.
                loadPatch(patch.getPath(), version, listener, saved);
            }
        }
    }

    /**
     * A new patch (saved false) replaces the kept one and gives the manager its version; a kept
     * one is only loaded again.
     */
    void loadPatch(String patchPath, int version, IPatchListener listener, boolean saved) {
        File patch = new File(patchPath);
        try {
            boolean isHotfix;
            try (ZipFile zip = new ZipFile(patch)) {
                ZipEntry meta = zip.getEntry(PATCH_META);
                // This check comes before anything is copied, so a jar without the meta never
                // replaces the kept patch.
                if (meta == null) {
                    throw new IOException("no " + PATCH_META + " in " + patchPath);
                }
                // A missing Support-Hot reads as false, since Boolean.parseBoolean(null) returns
                // false.
                isHotfix = Boolean.parseBoolean(new Manifest(zip.getInputStream(meta)).getMainAttributes().getValue("Support-Hot"));
            }
            if (!saved) {
                // Only one patch is kept: the folder is emptied and recreated, then the jar is
                // copied in as patch.jar.
                deleteContents(getSavedPatchDir());
                getSavedPatchDir().mkdirs();
                Files.copy(patch.toPath(), new File(getSavedPatchDir(), "patch.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
                manager.setPatchVersion(version);
                SharedPrefs.put(manager.application, "hpatch_version", version);
            }
            // Written on kept reloads too, so the stored flag follows the patch loaded last.
            SharedPrefs.put(manager.application, "happ_ishotfix", isHotfix);
            manager.clearDexCache();
            SophixLogger.info(TAG, "loadPatch", patchPath, "hotfix", isHotfix);
            PatchCallbacks.report(listener, 1, "load patch success.");
        } catch (Exception e) {
            SophixLogger.warn(TAG, "loadPatch", patchPath, e);
            // Any failure, such as a file that is no zip, is reported as 10.
            PatchCallbacks.report(listener, 10, "load patch failed: " + e.getMessage());
        }
    }

    /**
     * Removes the kept patches, and the downloaded ones with withCache.
     */
    void clean(boolean withCache) {
        // Empties the whole hotpatch folder, including the folders of every id.
        deleteContents(patchDirectory);
        if (withCache) {
            deleteContents(patchCacheDir);
        }
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a plain file or a missing folder, which ends the recursion.
        // Children go before their parent, so each folder is empty when it is deleted.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }
}
