/*
 * Encrypts or decrypts one patch file with an AES key and writes the result into patchOut under
 * the source file's name. The direction comes from the constructor, and Param.newAes chooses
 * SecurityUtil's new or old routines. Each routine returns a temporary file, which is copied to
 * the target and then deleted.
 */
package com.taobao.sophix.impl;

import com.taobao.sophix.utils.SecurityUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class SecurityCommand implements ICommand{
    private boolean mIsEncrypt;
    private Param mParam;

    public SecurityCommand(Param param,boolean isEncrypt) {
        mIsEncrypt = isEncrypt;
        mParam = param;
    }

    /**
     * Every exception is thrown on once the temporary file is removed, so a failure ends the tool
     * with an error.
     */
    @Override
    public void start() {
        File tmpTargetFile = null;
        try {
            // Checked first, so a missing key fails before any directory is created.
            if (StringUtils.isBlank(mParam.aesKey)) {
                throw new RuntimeException("aes key is empty");
            }
            File patchOutDir = new File(mParam.patchOut);
            if (!patchOutDir.exists()) {
                // Creates any missing parent directories as well.
                FileUtils.forceMkdir(patchOutDir);
            } else if(patchOutDir.isFile()){
                throw new RuntimeException("patch out dir is a file");
            }

            File srcPatch = new File(mParam.patch);
            if (!srcPatch.exists()) {
                throw new IOException("src patch is not exists");
            }

            File targetPatch = new File(patchOutDir, srcPatch.getName());
            // Removed before the crypto step, so a failed run leaves no stale output. A target that
            // is the source patch itself is kept, and the result is written over it.
            if (targetPatch.exists() && !targetPatch.getCanonicalFile().equals(srcPatch.getCanonicalFile())) {
                FileUtils.forceDelete(targetPatch);
            }
            if (mIsEncrypt) {
                if (mParam.newAes) {
                    tmpTargetFile = SecurityUtil.newEncrypt(srcPatch, mParam.aesKey);
                } else {
                    tmpTargetFile = SecurityUtil.oldEncrypt(srcPatch, mParam.aesKey);
                }
                if(!tmpTargetFile.exists()){
                    throw new RuntimeException("aes encrypt fail");
                }
                System.out.println("encrypt success");
            } else {
                if (mParam.newAes) {
                    tmpTargetFile = SecurityUtil.newDecrypt(srcPatch, mParam.aesKey);
                } else {
                    tmpTargetFile = SecurityUtil.oldDecrypt(srcPatch, mParam.aesKey);
                }
                if(!tmpTargetFile.exists()){
                    throw new RuntimeException("aes decrypt fail");
                }
                System.out.println("decrypt success");
            }
            // copyFile overwrites the target; when the target is the source patch, the source is
            // replaced by the result.
            FileUtils.copyFile(tmpTargetFile,targetPatch);
        }catch (Exception e){
            throw new RuntimeException(e);
        }finally {
            // Runs on both success and failure; deleteQuietly ignores a failed delete.
            if(tmpTargetFile != null && tmpTargetFile.exists()){
                FileUtils.deleteQuietly(tmpTargetFile);
            }
        }

    }
}
