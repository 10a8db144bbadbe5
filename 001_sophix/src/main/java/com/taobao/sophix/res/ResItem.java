/*
 * Holds one replacement pair for DexReplaceUtil: text matching origin in a smali line is rewritten
 * to overlay.
 */
package com.taobao.sophix.res;

public class ResItem {

    public String origin;
    public String overlay;

    public ResItem() {
    }

    public ResItem(String origin, String overlay) {
        this.origin = origin;
        this.overlay = overlay;
    }

    @Override
    public String toString() {
        return "ResItem{" +
                "origin='" + origin + '\'' +
                ", overlay='" + overlay + '\'' +
                '}';
    }
}
