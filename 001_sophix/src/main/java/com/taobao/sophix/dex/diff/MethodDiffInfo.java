/*
 * Pairs one dex method with its DiffType, which is NONE until set; toString prints the type in
 * parentheses, then the method.
 */
package com.taobao.sophix.dex.diff;

import org.jf.dexlib2.dexbacked.DexBackedMethod;

public class MethodDiffInfo {
    public DexBackedMethod backedMethod;
    public DiffType type = DiffType.NONE;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(").append(type.name()).append(") ");
        sb.append(backedMethod.toString());
        return sb.toString();
    }
}
