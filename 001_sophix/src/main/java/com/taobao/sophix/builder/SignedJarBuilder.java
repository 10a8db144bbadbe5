/*
 * Builds a patch jar in one pass. Callers add entries through writeFile, writeZip or
 * getOutputStream, and they must finish with close(): only close() completes the jar, and when
 * signing it also produces all of the output. With a key, mOutputJar writes to a temporary file.
 * close() reopens that file as a ZipFile and hands it, with a one-certificate chain, to the JDK
 * JarSigner, which writes the signed jar to mOut. Without a key, mOutputJar wraps mOut itself, so
 * closing the builder closes the caller's stream.
 */
package com.taobao.sophix.builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jdk.security.jarsigner.JarSigner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Writes a jar to the given stream. With a key and certificate the entries are first gathered in a
 * temporary jar, and close() writes it out with a JAR signature over every entry; without a key the
 * entries go straight to the stream.
 */
public class SignedJarBuilder {

    /**
     * Decides which entries of a zip given to writeZip are copied.
     */
    public interface IZipEntryFilter {

        /**
         * Thrown by a filter to stop writeZip. It passes out of writeZip unchanged, and the
         * entries copied before it stay in the jar.
         */
        class ZipAbortException extends Exception {
            public ZipAbortException(String message) {
                super(message);
            }
        }

        /**
         * Called with the entry name, and only for entries that are not directories; returning
         * false skips that entry.
         */
        boolean checkEntry(String archivePath) throws ZipAbortException;
    }

    private final OutputStream mOut;
    private final PrivateKey mKey;
    private final X509Certificate mCertificate;
    /**
     * Temporary jar that holds the entries until close() signs them; null when no key was given.
     */
    private final File mUnsignedJar;
    /**
     * Target of every write: the temporary jar when signing, otherwise a jar stream wrapping mOut.
     */
    private final JarOutputStream mOutputJar;

    /**
     * builtBy and createdBy are not written: the signer makes the jar manifest.
     */
    public SignedJarBuilder(OutputStream out, PrivateKey key, X509Certificate certificate,
                            String builtBy, String createdBy) throws IOException {
        mOut = out;
        mKey = key;
        mCertificate = certificate;
        // The temporary file is created only when a key is given, and close() deletes it whether
        // signing succeeds or throws.
        mUnsignedJar = key == null ? null : File.createTempFile("patch-unsigned", ".jar");
        // Without a key, the JarOutputStream writes straight into the caller's stream, so entries
        // reach out as they are added.
        mOutputJar = new JarOutputStream(key == null ? out : new FileOutputStream(mUnsignedJar));
    }

    public void writeFile(File file, String jarPath) throws IOException {
        // Names are used as given; putting the same jarPath twice makes JarOutputStream throw a
        // ZipException for the duplicate entry.
        mOutputJar.putNextEntry(new JarEntry(jarPath));
        FileUtils.copyFile(file, mOutputJar);
        mOutputJar.closeEntry();
    }

    /**
     * Copies every file entry of the zip that the filter, if any, accepts, then closes the zip.
     */
    public void writeZip(InputStream zip, IZipEntryFilter filter) throws IOException, IZipEntryFilter.ZipAbortException {
        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries carry no data and are dropped; a null filter keeps every file
                // entry.
                if (entry.isDirectory() || (filter != null && !filter.checkEntry(entry.getName()))) {
                    continue;
                }
                mOutputJar.putNextEntry(new JarEntry(entry.getName()));
                // IOUtils.copy reads the ZipInputStream only to the end of the current entry, so
                // each copy holds exactly one entry's bytes.
                IOUtils.copy(in, mOutputJar);
                mOutputJar.closeEntry();
            }
        }
    }

    /**
     * Entries written here land in the same jar, signed or not; the caller opens and closes each
     * entry itself.
     */
    public JarOutputStream getOutputStream() {
        return mOutputJar;
    }

    public void close() throws IOException, GeneralSecurityException {
        // Closing first writes the central directory, so the temporary jar is complete before it
        // is reopened below; in the unsigned case this also closes mOut.
        mOutputJar.close();
        if (mKey == null) {
            return;
        }
        try (ZipFile unsigned = new ZipFile(mUnsignedJar)) {
            new JarSigner.Builder(mKey, CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(mCertificate))).build().sign(unsigned, mOut);
        } finally {
            // Runs even when signing throws, so mOut is always closed and no temporary jar is left
            // behind.
            mOut.close();
            FileUtils.deleteQuietly(mUnsignedJar);
        }
    }
}
