/*
 * Writes a patch archive through a SignedJarBuilder on outFile. The constructor truncates the
 * file. The write methods then add a dex, the entries of a resource zip and a manifest entry, and
 * sealPatch closes everything, so all writes must come before sealPatch.
 */
package com.taobao.sophix.builder;

import com.alibaba.fastjson.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

public class PatchBuilder {

    private SignedJarBuilder mBuilder;
    private FileOutputStream fout;

    public PatchBuilder(File outFile, KeyStore.PrivateKeyEntry key) throws Exception {
        if (key != null) {
            fout = new FileOutputStream(outFile, false);
            // With a key, the builder gets the entry's private key and its certificate cast to
            // X.509; without one, nulls take their place.
            mBuilder = new SignedJarBuilder(fout,
                    key.getPrivateKey(), (X509Certificate) key.getCertificate(),null,null);
        } else {
            mBuilder = new SignedJarBuilder(
                    new FileOutputStream(outFile, false), null, null,null, null);
        }
    }

    public void writeDex(File dexFile) throws IOException, SignedJarBuilder.IZipEntryFilter.ZipAbortException {
        // A null or missing dex file is skipped silently, and the dex is always stored under the
        // fixed name classes.dex.
        if (dexFile != null && dexFile.exists()) {
            mBuilder.writeFile(dexFile, "classes.dex");
        }
    }

    public void writeRes(File resFile) throws IOException, SignedJarBuilder.IZipEntryFilter.ZipAbortException {
        if (resFile != null && resFile.exists()) {
            // The resource file is read as a zip stream with a null filter and its entries are
            // copied into the patch.
            mBuilder.writeZip(new FileInputStream(resFile), null);
        }
    }

    public void writeMeta(Manifest manifest) throws IOException, SignedJarBuilder.IZipEntryFilter.ZipAbortException {
        // The entry is opened directly on the builder's stream, so the manifest bytes written next
        // become that entry's content.
        mBuilder.getOutputStream().putNextEntry(new JarEntry("META-INF/SOPHIX.MF"));
        manifest.write(mBuilder.getOutputStream());
    }

    /**
     * Close errors are thrown on, so a patch file that was not written completely fails the build.
     */
    public void sealPatch() {
        try {
            if (mBuilder != null) {
                // The builder is closed before the file stream it writes to.
                mBuilder.close();
            }
            IOUtils.close(fout);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
