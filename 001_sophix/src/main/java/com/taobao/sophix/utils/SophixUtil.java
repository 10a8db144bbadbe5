/*
 * Stateless static helpers. The two baksmali helpers work as a pair: disassembleClass takes the
 * options that createBaksmaliOptions built from the dex's Opcodes and its whole class collection.
 * Each class is then written to the path its ClassFileNameHandler chooses. The other helpers turn
 * command-line inputs into the type descriptor form the dex tools use.
 */
package com.taobao.sophix.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jf.baksmali.Adaptors.ClassDefinition;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.util.SyntheticAccessorResolver;
import org.jf.util.ClassFileNameHandler;
import org.jf.util.IndentingWriter;

/**
 * Helpers shared by the patch command and the dex tools.
 */
public class SophixUtil {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    /**
     * 1536 gives "1.50KB"; values under 1024 stay in bytes.
     */
    public static String getPrintSize(long size) {
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1536 takes
        // one step to 1.5 in KB; sizes past GB stay in GB, so 2 TB prints as "2048.00GB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes print as the exact long, e.g. 1023 gives "1023B". %.2f follows the default locale,
        // so the decimal separator may be a comma.
        return unit == 0 ? size + SIZE_UNITS[0] : String.format("%.2f%s", value, SIZE_UNITS[unit]);
    }

    /**
     * One type descriptor a line, "Lcom/a/B;" for a class or "Lcom/a/" for a package; blank lines
     * are skipped.
     */
    public static Set<String> getFilterClz(File filterFile) throws IOException {
        Set<String> filterClzSet = new HashSet<>();
        for (String line : FileUtils.readLines(filterFile, StandardCharsets.UTF_8)) {
            if (StringUtils.isNotBlank(line)) {
                // Lines are trimmed and duplicates collapse in the set; the descriptor form is not
                // checked here.
                filterClzSet.add(line.trim());
            }
        }
        return filterClzSet;
    }

    /**
     * "com.a.App" gives "Lcom/a/App;"; a blank name gives null.
     */
    public static String formatClassName(String className) {
        if (StringUtils.isBlank(className)) {
            return null;
        }
        // Only dots become slashes, so a name already in slash form such as "com/a/App" still
        // gives "Lcom/a/App;".
        return "L" + className.trim().replace('.', '/') + ";";
    }

    public static BaksmaliOptions createBaksmaliOptions(Opcodes opcodes, Collection<? extends ClassDef> classDefs) {
        BaksmaliOptions options = new BaksmaliOptions();
        options.apiLevel = opcodes.api;
        // The resolver gets the whole class collection because a synthetic accessor can live in a
        // different class from the call that uses it.
        options.syntheticAccessorResolver = new SyntheticAccessorResolver(opcodes, classDefs);
        return options;
    }

    /**
     * Writes the smali of one class to the file that the handler gives for its type.
     */
    public static boolean disassembleClass(ClassDef classDef, ClassFileNameHandler fileNameHandler, BaksmaliOptions options) {
        // The handler turns the type into a path under its root, e.g. Lcom/a/Foo; into
        // com/a/Foo.smali.
        File smaliFile = fileNameHandler.getUniqueFilenameForClass(classDef.getType());
        try {
            // The handler only computes the path, so its parent directories are created here
            // before writing.
            FileUtils.forceMkdir(smaliFile.getParentFile());
            try (IndentingWriter writer = new IndentingWriter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(smaliFile), StandardCharsets.UTF_8)))) {
                new ClassDefinition(options, classDef).writeTo(writer);
            }
            // Failures are printed and returned as false rather than thrown, so a caller looping
            // over classes can carry on; a failure partway through may leave a partial smali file.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
