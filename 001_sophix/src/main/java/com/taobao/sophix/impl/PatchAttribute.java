/*
 * Package-private record of what a patch build produced: whether it has dex, whether hot fixing is
 * supported, a system-references string, whether resources were found, and a library path, with a
 * toString for logs.
 */
package com.taobao.sophix.impl;

public class PatchAttribute {
    /**
     * Not set by the constructor, so it stays false until assigned directly.
     */
    boolean hasDex;
    boolean supportHotfix;
    String systemReferences;
    boolean hasResFound;
    String libPath;

    PatchAttribute(boolean supportHotfix, String systemReferences, boolean hasResFound, String libPath) {
        this.supportHotfix = supportHotfix;
        this.systemReferences = systemReferences;
        this.hasResFound = hasResFound;
        this.libPath = libPath;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PatchAttribute{");
        sb.append("hasDex=").append(hasDex);
        sb.append(", supportHotfix=").append(supportHotfix);
        sb.append(", systemReferences='").append(systemReferences).append('\'');
        sb.append(", hasResFound=").append(hasResFound);
        sb.append(", libPath='").append(libPath).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
