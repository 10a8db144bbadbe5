/*
 * Wraps a list of ResItem replacement pairs in one object.
 */
package com.taobao.sophix.res;

import java.util.List;

public class ResTable {
    public List<ResItem> map;

    public ResTable() {
    }

    public ResTable(List<ResItem> map) {
        this.map = map;
    }
}
