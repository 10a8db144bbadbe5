/*
 * Decides whether two dex methods have the same body by disassembling each into smali text with
 * baksmali and comparing the texts. On the new method's side, a line may first have one
 * resource-id string rewritten to its overlay value from DexClassDiffer.resItems, so ids that only
 * moved between builds don't count as changes. Blank lines and '.line' debug lines are dropped, so
 * shifted source line numbers are ignored as well.
 */
package com.taobao.sophix.dex;

import com.google.common.collect.Lists;
import com.taobao.sophix.res.ResItem;
import com.taobao.sophix.utils.SophixUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jf.baksmali.Adaptors.ClassDefinition;
import org.jf.baksmali.Adaptors.MethodDefinition;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedMethod;
import org.jf.dexlib2.dexbacked.DexBackedMethodImplementation;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.util.IndentingWriter;

/**
 * 对比方法指令Implementation<br/>
 */
public class DexMethodImplDiffer {

    /**
     * 方法Implementation是否相同
     */
    public static boolean compare(DexBackedMethod baseMethod, DexBackedMethod newMethod) {
        // A method with no code, such as an abstract or native one, yields a null string;
        // StringUtils.equals counts two nulls as equal and a null against text as different.
        DexBackedMethodImplementation baseMethodImpl = baseMethod.getImplementation();
        DexBackedMethodImplementation newMethodImp = newMethod.getImplementation();
        String baseMethodStr = methodImplementionToCode(baseMethodImpl, false);
        // Only the new method gets the resource-id rewriting; the base text is kept as
        // disassembled.
        String newMethodStr = methodImplementionToCode(newMethodImp, true);
        if (StringUtils.equals(baseMethodStr, newMethodStr)) {
            return true;
        }
        return false;
    }

    private static String methodImplementionToCode(DexBackedMethodImplementation dexBackedMethodImplementation, boolean isNew) {
        if (dexBackedMethodImplementation == null) {
            return null;
        }
        StringWriter stringWriter = methodImplementionToStringWriter(dexBackedMethodImplementation);
        //line中可能含有'string_id'，这里通过resItems把'string_id'替换成固定值
         List<String> codes = Lists.newArrayList();
        String[] lines = StringUtils.split(stringWriter.toString(), "\n");
        for (String line : lines) {
            if (!StringUtils.isBlank(line)) {
                if (isNew && DexClassDiffer.resItems != null) {
                    for (ResItem resItem : DexClassDiffer.resItems) {
                        // The break means only the first matching item is applied to a line;
                        // replaceAll reads origin as a regular expression and overlay as a
                        // replacement pattern.
                        if (line.contains(resItem.origin)) {
                            String oldLine = line;
                            line = line.replaceAll(resItem.origin, resItem.overlay);
                            System.out.println("  replace method " + dexBackedMethodImplementation.method.classDef.getType()
                                    + ":" + dexBackedMethodImplementation.method.getName() + " '" + oldLine.trim() + "' -> '" + line.trim() + "'");
                            break;
                        }
                    }
                }
                //过滤掉'.line'行，避免行号干扰判定
                String finalLine = line.trim().replaceAll("\r", "");
                if (!finalLine.startsWith(".line")) {
                    codes.add(finalLine);
                }
            }
        }
        return StringUtils.join(codes, "\n");
    }

    /**
     * Writes the full smali method definition, header included, for one implementation, with
     * baksmali options built for the declaring class only. An IOException from the writer is
     * rethrown unchecked, and a null implementation gives null.
     */
    public static StringWriter methodImplementionToStringWriter(DexBackedMethodImplementation dexBackedMethodImplementation) {
        if (dexBackedMethodImplementation == null) {
            return null;
        }
        StringWriter stringWriter = new StringWriter();
        IndentingWriter writer = new IndentingWriter(stringWriter);
        Opcodes opcodes = dexBackedMethodImplementation.method.classDef.dexFile.getOpcodes();
        Set<ClassDef> classDefs = new HashSet<>();
        classDefs.add(dexBackedMethodImplementation.method.classDef);
        ClassDefinition classDefinition = new ClassDefinition(SophixUtil.createBaksmaliOptions(opcodes, classDefs), dexBackedMethodImplementation.method.classDef);
        MethodDefinition methodDefinition = new MethodDefinition(classDefinition, dexBackedMethodImplementation.method, dexBackedMethodImplementation);
        try {
            methodDefinition.writeTo(writer);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return stringWriter;
    }
}
