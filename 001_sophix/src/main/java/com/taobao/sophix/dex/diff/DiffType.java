/*
 * Kinds of change found when comparing classes: none, added, removed, and class (CLZ_), method
 * (MET_) and field (FID_) level updates.
 */
package com.taobao.sophix.dex.diff;

public enum DiffType {
    NONE,

    ADD,
    REMOVE,

    CLZ_UPD_ACCESS,
    CLZ_UPD_SUPER,
    CLZ_UPD_INTERFACE,
    CLZ_UPD_ANNOT,
    CLZ_UPD_METHODS,
    CLZ_UPD_FIELDS,
    CLZ_MODIFY,

    MET_UPD_ACCESS,
    MET_MOD_ANNOT,
    MET_MOD_IMPL,

    FID_UPD_ACCESS,
    FID_MOD_ANNOT,
    FID_MOD_INIT,
}
