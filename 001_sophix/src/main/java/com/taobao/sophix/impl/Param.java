/*
 * Holds the tool's options as public fields; flags default to false except multiThread, and
 * strings default to null. toString builds a log line with each path and flag, but shows the
 * signing passwords, alias and AES key only as '*****' and leaves them out when blank. cmd, patch,
 * newAes and checkImageRes are not printed.
 */
package com.taobao.sophix.impl;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class Param implements Serializable {
    public String cmd;
    public String srcApkPath;
    public String fixedApkPath;
    /**
     * Output directory for SecurityCommand, created if missing and rejected if it is a plain file.
     */
    public String patchOut;
    public String signFilePath;
    public String signFilePass;
    public String signAlias;
    public String signAliasPass;
    /**
     * Selects SecurityUtil's new or old encrypt and decrypt routines in SecurityCommand.
     */
    public boolean newAes = false;
    /**
     * Must be non-blank for SecurityCommand, which otherwise fails before touching any file.
     */
    public String aesKey;
    public String filterClzPath;
    public String resPath;
    public String resIdPath;
    public boolean reserveTempDir = false;
    public boolean forceColdFix = false;
    public boolean ignoreSo = false;
    /**
     * Input patch file for SecurityCommand; the output keeps its file name.
     */
    public String patch;
    public boolean multiThread = true;
    public boolean steadyCompareRes = false;
    public boolean checkAppRef = false;
    public String application;

    // 是否检测资源文件完整信息
    public boolean checkImageRes = false;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Param{");
        sb.append("srcApkPath:'").append(srcApkPath).append('\'');
        sb.append(", fixedApkPath:'").append(fixedApkPath).append('\'');
        sb.append(", patchOut:'").append(patchOut).append('\'');
        sb.append(", signFilePath:'").append(signFilePath).append('\'');
        if (StringUtils.isNotBlank(signFilePass)) {
            sb.append(", signFilePass:'").append("*****").append('\'');
        }
        if (StringUtils.isNotBlank(signAlias)) {
            sb.append(", signAlias:'").append("*****").append('\'');
        }
        if (StringUtils.isNotBlank(signAliasPass)) {
            sb.append(", signAliasPass:'").append("*****").append('\'');
        }
        if (StringUtils.isNotBlank(aesKey)) {
            sb.append(", aesKey:'").append("*****").append('\'');
        }

        sb.append(", filterClzPath:'").append(filterClzPath).append('\'');
        sb.append(", resPath:'").append(resPath).append('\'');
        sb.append(", resIdPath:'").append(resIdPath).append('\'');
        sb.append(", reserveTempDir:").append(reserveTempDir);
        sb.append(", forceColdFix:").append(forceColdFix);
        sb.append(", ignoreSo:").append(ignoreSo);
        sb.append(", multiThread:").append(multiThread);
        sb.append(", steadyCompareRes:").append(steadyCompareRes);
        sb.append(", checkAppRef:").append(checkAppRef);
        sb.append(", application:'").append(application).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
