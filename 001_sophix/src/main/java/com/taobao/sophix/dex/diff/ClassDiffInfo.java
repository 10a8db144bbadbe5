/*
 * Holds the comparison result for one class: its dex definition, a DiffType starting at NONE, and
 * sets of changed fields and methods.
 */
package com.taobao.sophix.dex.diff;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jf.dexlib2.dexbacked.DexBackedClassDef;

public class ClassDiffInfo {
    public DexBackedClassDef classDef;
    public DiffType type = DiffType.NONE;
    public Set<FieldDiffInfo> modifyFields = Sets.newHashSet();
    public Set<MethodDiffInfo> modifyMethods = Sets.newHashSet();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(type.name()).append(") ");
        // classDef must be set before printing, or this line throws a NullPointerException.
        sb.append("Class:").append(classDef.getType());
        sb.append(" Fields:").append(modifyFields);
        sb.append(" Methods:").append(modifyMethods);
        return sb.toString();
    }
}
