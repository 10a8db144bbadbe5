/*
 * Pairs one dex field with its DiffType, which is NONE until set; toString prints the type in
 * parentheses, then the field.
 */
package com.taobao.sophix.dex.diff;

import org.jf.dexlib2.dexbacked.DexBackedField;

public class FieldDiffInfo {
    public DexBackedField backedField;
    public DiffType type = DiffType.NONE;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(type.name()).append(") ");
        sb.append(backedField.toString());
        return sb.toString();
    }
}
