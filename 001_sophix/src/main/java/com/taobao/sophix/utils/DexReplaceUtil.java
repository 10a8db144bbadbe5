/*
 * Rewrites strings inside a compiled dex file by round-tripping it through smali text. modify
 * loads the dex and disassembles it with baksmali into srcSmaliDir. It then passes each .smali
 * file to replaceFileLines, which swaps each ResItem origin for its overlay. Finally it assembles
 * the directory back into a dex with smali. Files are rewritten independently, so this step can
 * run on a thread pool with one task per file.
 */
package com.taobao.sophix.utils;

import com.google.common.collect.Lists;
import com.taobao.sophix.res.ResItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jf.baksmali.Baksmali;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

public class DexReplaceUtil {


    /**
     * Opcode set used to read the input dex, so instructions are interpreted as for Android API
     * level 15.
     */
    private static final int apiLevel = 15;

    /**
     * Returns the rebuilt dex, or null when assembly fails; a failed disassembly or a failed
     * replacement task throws instead. With null or empty resItems the dex is only disassembled
     * and reassembled.
     */
    public static File modify(File srcFile, File srcSmaliDir, final List<ResItem> resItems, boolean multiThread) throws Exception {
        final DexBackedDexFile dexFile = DexFileFactory.loadDexFile(srcFile, Opcodes.forApi(apiLevel));
        // Clearing the directory keeps smali from an earlier run out of the rebuilt dex, since
        // everything under it is assembled.
        if (srcSmaliDir.exists()) {
            FileUtils.cleanDirectory(srcSmaliDir);
        } else {
            FileUtils.forceMkdir(srcSmaliDir);
        }
        int jobs = Runtime.getRuntime().availableProcessors();
        boolean disassembled = Baksmali.disassembleDexFile(dexFile, srcSmaliDir, jobs, SophixUtil.createBaksmaliOptions(dexFile.getOpcodes(), dexFile.getClasses()));
        if (!disassembled) {
            throw new RuntimeException("disassembleDexFile fail path:" + srcFile.getAbsolutePath());
        }
        if (resItems != null && !resItems.isEmpty()) {
            Collection<File> smaliFiles = FileUtils.listFiles(srcSmaliDir, new String[]{"smali"}, true);
            ExecutorService executor = null;
            List<Future<Boolean>> tasks = null;
            if (multiThread) {
                System.out.println("  jobs:" + jobs);
                executor = Executors.newFixedThreadPool(jobs);
                tasks = Lists.newArrayList();
            }
            for (final File smaliFile : smaliFiles) {
                // tasks is non-null exactly when multiThread is set, so it selects the threaded
                // path.
                if (tasks != null) {
                    tasks.add(executor.submit(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            replaceFileLines(smaliFile, resItems);
                            return true;
                        }
                    }));
                } else {
                    replaceFileLines(smaliFile, resItems);
                }
            }
            if (tasks != null) {
                try {
                    // Each get waits for its task, and the first failure is rethrown wrapped.
                    // shutdown in finally accepts no new tasks but lets those already submitted
                    // finish.
                    for (Future<Boolean> task : tasks) {
                        try {
                            task.get();
                        } catch (Throwable t) {
                            throw new RuntimeException(t);
                        }
                    }
                } finally {
                    executor.shutdown();
                }
            }
        }
        List<String> input = new ArrayList<String>();
        input.add(srcSmaliDir.getAbsolutePath());
        SmaliOptions options = new SmaliOptions();
        // The output sits beside the smali directory under the input's name: srcFile
        // "/in/classes.dex" with srcSmaliDir "/work/smali" gives "/work/classes.dex".
        File outDexFile = new File(srcSmaliDir.getParentFile(), srcFile.getName());
        options.outputDexFile = outDexFile.getAbsolutePath();
        boolean assemble = Smali.assemble(options, input);
        return assemble ? outDexFile : null;
    }

    /**
     * Rewrites the file in place. At most one ResItem is applied per line: the first in list order
     * whose origin the line contains.
     */
    public static void replaceFileLines(File smaliFile, List<ResItem> resItems) throws IOException {
        if (resItems == null || resItems.isEmpty()) {
            return;
        }
        List<String> lines = FileUtils.readLines(smaliFile);
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            // Blank lines are written back unchanged.
            if (StringUtils.isNotBlank(line)) {
                for (ResItem resItem : resItems) {
                    if (line.contains(resItem.origin)) {
                        String oldLine = line;
                        line = line.replace(resItem.origin, resItem.overlay);
                        if (!smaliFile.getName().startsWith("R$")
                                && !smaliFile.getName().startsWith("R2$")) {//R类文件不打印替换日志
                            System.out.println("  replace file:" + smaliFile.getName() + " '" + oldLine.trim() + "' -> '" + line.trim() + "'");
                        }
                        // Stopping here means that with items ("A","B") then ("B","C"), the line
                        // "A B" becomes "B B", not "C C".
                        break;
                    }
                }
            }
            lines.set(index, line);
        }
        FileUtils.writeLines(smaliFile, lines);
    }
}
