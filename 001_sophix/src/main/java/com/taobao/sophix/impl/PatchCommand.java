/*
 * Builds a patch jar from the differences between a base APK and a fixed APK. start() runs a fixed
 * chain of BuildTask stages: it unzips both APKs, gathers changed resources and native libraries
 * into res.jar, loads and diffs every dex class, and decides whether the patch can be applied hot
 * or needs a cold fix. It then disassembles the changed classes to smali, checks the classes they
 * refer to, reassembles them into one classes.dex, and writes, optionally signs and optionally
 * encrypts the jar with a manifest describing the result. The static sets patchHotfixMethod and
 * patchMethodReferenceClz carry state between stages: judgeHotfix and the disassembly stage fill
 * them, and the reference check reads and trims them.
 */
package com.taobao.sophix.impl;

import com.alibaba.fastjson.JSON;
import com.taobao.sophix.builder.PatchBuilder;
import com.taobao.sophix.dex.DexClassDiffer;
import com.taobao.sophix.dex.diff.ClassDiffInfo;
import com.taobao.sophix.dex.diff.DiffType;
import com.taobao.sophix.dex.diff.MethodDiffInfo;
import com.taobao.sophix.res.LibDiffer;
import com.taobao.sophix.res.ResItem;
import com.taobao.sophix.res.ResTable;
import com.taobao.sophix.utils.DexReplaceUtil;
import com.taobao.sophix.utils.SecurityUtil;
import com.taobao.sophix.utils.SophixUtil;
import com.taobao.sophix.utils.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang.StringUtils;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.jf.util.ClassFileNameHandler;

/**
 * Holds the parameters for one build; all the work happens in start(), which catches every
 * Throwable and reports failure on the console instead of propagating it.
 */
public class PatchCommand implements ICommand {

    /**
     * Printed when the build starts and written to the manifest as Tool-Version.
     */
    private final static String TOOL_VERSION = "3.0.1";
    /**
     * API level passed to Opcodes.forApi when each dex is loaded, so every dex is read with the
     * same opcode set.
     */
    static private final int apiLevel = 15;
    /**
     * Name of the output file inside patchOut; a file left there by an earlier run is deleted
     * before the build.
     */
    private static final String PATCH_NAME = "sophix-patch.jar";
    private Param mParam;
    /**
     * Changed methods that qualify for hot fixing, gathered by judgeHotfix; the set is static, so
     * it outlives one PatchCommand, and here it is cleared only when a cold fix is chosen.
     */
    public static final Set<Method> patchHotfixMethod = Collections.synchronizedSet(new HashSet<Method>());
    /**
     * Type descriptors of the superclasses and interfaces of changed classes; the disassembly
     * stage adds them only when patchHotfixMethod is non-empty, and checkReference removes the
     * changed classes themselves before checking the rest.
     */
    public static final Set<String> patchMethodReferenceClz = Collections.synchronizedSet(new HashSet<String>());


    /**
     * Names that do not count when deciding whether the resource directory holds anything; they
     * are still copied, because copyDirectory takes the whole directory.
     */
    private static final Set<String> resStatFilter = new HashSet<String>() {
        {
            add("AndroidManifest.xml");
            add("manifest.info");
        }
    };

    public PatchCommand(Param param) {
        mParam = param;
    }

    /**
     * Referenced types that are not recorded in System-Reference when the fix APK does not define
     * them.
     */
    private static final Set<String> publicSystemReferenceClz = new HashSet<String>() {
        {
            add("Ljava/lang/Object;");
            add("Ljava/lang/String;");
            add("Ljava/lang/StringBuilder;");
            add("Ljava/lang/Class;");
            add("Landroid/app/Activity;");
            add("Landroid/util/Log;");
        }
    };

    @Override
    public void start() {

        // Tracks the current stage so that the catch block can mark the stage that threw as
        // failed.
        BuildTask task = null;
        // Start time used for the Total time line on both the success path and the failure path.
        long startNode = System.currentTimeMillis();
        try {
            task = BuildTask.prepare;
            task.enter();
            System.out.println("  tool version: " + TOOL_VERSION);
            System.out.println("  " + mParam.toString());

            File patchOutDir = new File(mParam.patchOut);
            // A missing output directory is created, while a plain file at that path stops the
            // build.
            if (!patchOutDir.exists()) {
                FileUtils.forceMkdir(patchOutDir);
            } else if (patchOutDir.isFile()) {
                throw new RuntimeException("patch out dir is a file");
            }
            File patchFile = new File(patchOutDir, PATCH_NAME);
            // Removes an earlier patch, so a leftover file cannot be taken for this run's output.
            if (patchFile.exists()) {
                FileUtils.forceDelete(patchFile);
            }
            File srcApk = new File(mParam.srcApkPath);
            File fixApk = new File(mParam.fixedApkPath);
            if (!srcApk.exists() || !fixApk.exists()) {
                throw new IOException("src apk or fix apk is not exists");
            }

            // resItems stays null when no path is given or the file is missing; otherwise it holds
            // the map of a ResTable parsed from JSON, used later either when scanning dex files or
            // when comparing and rewriting classes.
            List<ResItem> resItems = null;
            if (StringUtils.isNotBlank(mParam.resIdPath)) {
                File resIdFile = new File(mParam.resIdPath);
                if (resIdFile.exists() && resIdFile.isFile()) {
                    String resIdText = FileUtils.readFileToString(resIdFile);
                    ResTable resTable = JSON.parseObject(resIdText, ResTable.class);
                    resItems = resTable.map;
                }
            }

            task.complete();


            File workingDir;

            task = BuildTask.unzip;
            task.enter();
            workingDir = new File(patchOutDir, "working");
            // Emptying the working directory on every run keeps old unzip output, smali or
            // classes.dex from an earlier build out of this patch.
            if (workingDir.exists()) {
                FileUtils.cleanDirectory(workingDir);
            } else {
                FileUtils.forceMkdir(workingDir);
            }
            File unzipDir = new File(workingDir, "unzip");
            if (!unzipDir.exists()) {
                FileUtils.forceMkdir(unzipDir);
            }
            File srcUnzipDir = new File(unzipDir, "base");
            File fixUnzipDir = new File(unzipDir, "fix");
            // Both APKs are extracted side by side under working/unzip as base and fix, which
            // later stages rely on.
            ZipUtil.unzip(srcApk, srcUnzipDir.getAbsolutePath());
            ZipUtil.unzip(fixApk, fixUnzipDir.getAbsolutePath());
            task.complete();

            task = BuildTask.copyResource;
            task.enter();
            File resDir = new File(workingDir, "resources");
            if (!resDir.exists()) {
                FileUtils.forceMkdir(resDir);
            }
            // Becomes the Has-Res manifest attribute.
            boolean hasResFound = false;
            if (StringUtils.isNotBlank(mParam.resPath)) {
                File resFile = new File(mParam.resPath);
                if (resFile.exists() && resFile.isDirectory()) {
                    File[] resFiles = resFile.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // Example: a directory holding only AndroidManifest.xml and a hidden
                            // file yields no entries, so nothing is copied and hasResFound stays
                            // false.
                            return !resStatFilter.contains(file.getName()) && !file.isHidden();
                        }
                    });
                    if (resFiles.length > 0) {
                        hasResFound = true;
                        // Runs before the copy and may throw, which aborts the whole build.
                        checkImageCompatibility(resFile);
                        FileUtils.copyDirectory(resFile, resDir);
                        System.out.println("  changed:" + mParam.resPath);
                    }
                }
            }
            task.complete();


            task = BuildTask.compareLib;
            task.enter();
            boolean libChanged = false;
            Map<String, Set<String>> libChangeMap = null;
            // libChanged is true only when the compare returns a non-empty map; libDir is under
            // resDir, so files placed there are packed into res.jar by the next stage.
            if (!mParam.ignoreSo) {
                LibDiffer libDiffer = new LibDiffer();
                File libDir = new File(resDir, "lib");
                libChangeMap = libDiffer.compare(srcUnzipDir, fixUnzipDir, libDir);
                libChanged = libChangeMap != null && !libChangeMap.isEmpty();
                if (libChanged) {
                    System.out.println("  changed:" + JSON.toJSONString(libChangeMap));
                }
            } else {
                System.out.println("  skip as force ignore");
            }
            task.complete();

            task = BuildTask.zipResource;
            task.enter();
            // res.jar is written only when resDir holds at least one file; the same file count is
            // reused later to detect a build with no changes.
            File zipResFile = new File(resDir.getParentFile(), "res.jar");
            Collection<File> resFiles = FileUtils.listFiles(resDir, FileFileFilter.FILE, DirectoryFileFilter.INSTANCE);
            if (resFiles.size() > 0) {
                System.out.println("  resDir:" + resDir.getAbsolutePath());
                System.out.println("  resSize:" + SophixUtil.getPrintSize(FileUtils.sizeOf(resDir)));
                ZipUtil.addFilesToZip(resDir, zipResFile);
            }

            task.complete();


            task = BuildTask.scanBaseApk;
            task.enter();
            List<ResItem> resItemList = null;
            // In steady mode the resource items are applied while scanning the dex files;
            // otherwise they go to the class compare and the smali rewrite, so each mode uses them
            // in only one place.
            if (mParam.steadyCompareRes) {
                resItemList = resItems;
            }
            // The base APK is scanned with isBaseApk set, so its dex files are rewritten without
            // resource items.
            Set<DexBackedClassDef> baseClassDefs = getDexBackedClassDefs(srcUnzipDir, true, resItemList, mParam.multiThread);


            task.complete();
            task = BuildTask.scanFixApk;
            task.enter();
            if (resItemList != null) {
                System.out.println("  resItems" + JSON.toJSONString(resItemList));
            }
            // The fix APK is scanned with resItemList, which is non-null only in steady mode.
            Set<DexBackedClassDef> newClassDefs = getDexBackedClassDefs(fixUnzipDir, false, resItemList, mParam.multiThread);

            task.complete();
            task = BuildTask.parseFilter;
            task.enter();
            // filterClzSet stays null when no path is given, and also when the file is missing, in
            // which case a warning is printed and the build continues.
            Set<String> filterClzSet = null;
            if (StringUtils.isNotBlank(mParam.filterClzPath)) {
                File filterFile = new File(mParam.filterClzPath);
                if (filterFile.exists() && filterFile.isFile()) {
                    filterClzSet = SophixUtil.getFilterClz(filterFile);
                } else {
                    System.out.println("  please check filter class file availability");
                }
            }
            task.complete();

            task = BuildTask.compareClasses;
            task.enter();
            DexClassDiffer dexClassDiffer = new DexClassDiffer();
            // The resource items go to the compare only when they were not already applied during
            // the scan, matching the split chosen above.
            dexClassDiffer.compare(baseClassDefs, newClassDefs,
                    SophixUtil.formatClassName(mParam.application), filterClzSet, mParam.multiThread, (mParam.steadyCompareRes ? null : resItems));
            Set<ClassDiffInfo> classDiffSet = dexClassDiffer.getClassDiffSet();
            for (ClassDiffInfo classDiff : classDiffSet) {
                System.out.println("  diff:" + classDiff);
            }
            // resFiles was counted after the lib compare, so a change to native libraries alone
            // still counts as a change and does not stop the build here.
            if (classDiffSet.size() == 0 && resFiles.size() == 0) {
                throw new RuntimeException("no any change found between apk");
            }
            task.complete();


            task = BuildTask.checkApplication;
            task.enter();
            PreCheckApplication.printApplicationClz();
            // A change to the registered application class is fatal when checkAppRef is set and
            // only a warning otherwise.
            for (ClassDiffInfo classDiff : classDiffSet) {
                String classType = classDiff.classDef.getType();
                if (PreCheckApplication.isApplicationClz(classType)) {
                    String errorMsg = "(检查到不允许的修改<diff error 401>)-> AndroidManifest中注册的Application无法进行修改: " + classType;
                    if (mParam.checkAppRef) {
                        throw new RuntimeException(errorMsg);
                    } else {
                        System.err.println("  " + errorMsg);
                    }
                }
            }
            PreCheckApplication.checkMethodReferences(mParam.checkAppRef);
            task.complete();


            task = BuildTask.judgeHotfix;
            task.enter();
            boolean supportHotfix;
            // Order of precedence: a forced cold fix, then a native library change, then
            // judgeHotfix, which is called only in the last case and is the only caller here that
            // fills patchHotfixMethod.
            if (mParam.forceColdFix) {
                supportHotfix = false;
                System.out.println("  user select force coldfix");
            } else if (libChanged) {
                supportHotfix = false;
                System.out.println("  found lib changed, force coldfix");
            } else {
                supportHotfix = judgeHotfix(classDiffSet);
            }
            if (supportHotfix) {
                for (Method method : patchHotfixMethod) {
                    System.out.println("  method:" + method.toString());
                }
            } else {
                // Clearing the set means the disassembly stage gathers no referenced classes, so
                // the reference check below is skipped for cold fixes.
                patchHotfixMethod.clear();
            }
            System.out.println("  supportHotfix:" + supportHotfix);
            task.complete();


            task = BuildTask.baksmaliDiffClasses;
            task.enter();
            File smaliOutDir = null;
            if (classDiffSet.size() > 0) {
                smaliOutDir = new File(workingDir, "smali");
                if (!smaliOutDir.exists()) {
                    FileUtils.forceMkdir(smaliOutDir);
                }
                // Every changed class is put into the baksmali options, not just the class being
                // written.
                ClassFileNameHandler fileNameHandler = new ClassFileNameHandler(smaliOutDir, ".smali");
                Set<ClassDef> optionClassDefs = new HashSet<>();
                for (ClassDiffInfo classDiff : classDiffSet) {
                    optionClassDefs.add(classDiff.classDef);
                }
                for (ClassDiffInfo classDiff : classDiffSet) {
                    DexBackedClassDef classDef = classDiff.classDef;
                    Opcodes opcodes = classDef.dexFile.getOpcodes();
                    boolean result = SophixUtil.disassembleClass(classDef, fileNameHandler,
                            SophixUtil.createBaksmaliOptions(opcodes, optionClassDefs));
                    if (!result) {
                        throw new RuntimeException("disassembleClass fail:" + classDef.getType());
                    }
                    System.out.println("  baksmali class:" + classDef.getType());

                    // Collects the superclass and interfaces of every changed class, not just the
                    // classes that own hot-fix methods.
                    if (patchHotfixMethod.size() > 0) {
                        String superClass = classDiff.classDef.getSuperclass();
                        patchMethodReferenceClz.add(superClass);
                        List<String> interfaces = classDiff.classDef.getInterfaces();
                        patchMethodReferenceClz.addAll(interfaces);
                    }
                }

                // This is the reverse of the scan stage: in steady mode the dex files were already
                // rewritten, so the smali is left alone; otherwise each smali file is rewritten
                // with the resource items.
                if (mParam.steadyCompareRes) {
                    resItemList = null;
                } else {
                    resItemList = resItems;
                }
                if (resItemList != null && !resItemList.isEmpty()) {
                    Collection<File> smaliFiles = FileUtils.listFiles(smaliOutDir, new String[]{"smali"}, true);
                    for (File smaliFile : smaliFiles) {
                        DexReplaceUtil.replaceFileLines(smaliFile, resItemList);
                    }
                }

            }
            task.complete();


            // Filled with referenced types that the fix APK does not define; it becomes the
            // System-Reference attribute.
            Set<String> systemClzRefSet = new HashSet<>();
            task = BuildTask.checkReference;
            task.enter();
            if (patchMethodReferenceClz.size() > 0) {
                for (ClassDiffInfo classDiff : classDiffSet) {
                    String diffClassType = classDiff.classDef.getType();
                    // Changed classes ship inside the patch, so they are removed from the shared
                    // set and are not checked as outside references.
                    boolean include = patchMethodReferenceClz.remove(diffClassType);
                    if (include) {
                        System.out.println("  remove diff method refer to (in patch) class:" + diffClassType);
                    }
                }
                Map<String, ClassDef> newClassDefMap = new HashMap<>();
                for (ClassDef classDef : newClassDefs) {
                    newClassDefMap.put(classDef.getType(), classDef);
                }
                for (String referenceClz : patchMethodReferenceClz) {
                    // Strips one leading array bracket, so "[Lfoo/Bar;" is looked up as
                    // "Lfoo/Bar;".
                    if (referenceClz.startsWith("[")) {
                        referenceClz = referenceClz.substring(1);
                    }
                    ClassDef classDef = newClassDefMap.get(referenceClz);
                    // Classes outside the fix apk do not disable hotfix; those not known to be
                    // public are listed in System-Reference.
                    if (classDef == null) {
                        System.out.println("  check diff method refer to (not in this apk) is public class:" + referenceClz);
                        if (!publicSystemReferenceClz.contains(referenceClz)) {
                            systemClzRefSet.add(referenceClz);
                        }
                    } else if ((classDef.getAccessFlags() & AccessFlags.PUBLIC.getValue()) == 0) {
                        supportHotfix = false;
                        systemClzRefSet.clear();
                        System.out.println("  check diff method refer to (not public) class:" + referenceClz);
                        System.out.println("  supportHotfix:" + supportHotfix);
                        break;
                    }
                }
            }
            task.complete();

            task = BuildTask.smaliDiffClasses;
            task.enter();
            File dexOutFile = null;
            // smaliOutDir is non-null here because it was created under the same condition; every
            // smali file under it is assembled into working/classes.dex.
            if (classDiffSet.size() > 0) {
                dexOutFile = new File(workingDir, "classes.dex");
                List<String> input = new ArrayList<>();
                input.add(smaliOutDir.getAbsolutePath());
                SmaliOptions options = new SmaliOptions();
                options.outputDexFile = dexOutFile.getAbsolutePath();
                boolean result = Smali.assemble(options, input);
                if (!result) {
                    throw new RuntimeException("smali fail:" + smaliOutDir.getAbsolutePath());
                }
            }
            // With no changed classes there is no dex, and the size prints as zero.
            long dexSize = 0;
            if (dexOutFile != null && dexOutFile.exists()) {
                dexSize = dexOutFile.length();
            }
            System.out.println("  dexSize:" + SophixUtil.getPrintSize(dexSize));
            task.complete();

            task = BuildTask.buildPatchDex;
            task.enter();
            // Empty strings leave Modified-So and System-Reference out of the manifest, because
            // getMeta adds them only when they are not blank.
            String libPath = "";
            if (libChanged) {
                libPath = JSON.toJSONString(libChangeMap);
            }
            String systemReferences = "";
            if (!systemClzRefSet.isEmpty()) {
                systemReferences = JSON.toJSONString(systemClzRefSet);
            }

            PatchAttribute attribute = new PatchAttribute(supportHotfix, systemReferences, hasResFound, libPath);
            build(patchFile, dexOutFile, zipResFile, attribute);
            task.complete();

            task = BuildTask.aesEncrypt;
            task.enter();
            File tmpAesFile = null;
            // The encrypted copy goes to a temporary file and then overwrites patchFile; any
            // failure deletes patchFile, so no unencrypted patch is left behind, and the temporary
            // file is removed in every case.
            try {
                if (StringUtils.isNotBlank(mParam.aesKey)) {
                    System.out.println("  new aes method:" + mParam.newAes);
                    // newAes picks between the two encryption routines using the same key.
                    if (mParam.newAes) {
                        tmpAesFile = SecurityUtil.newEncrypt(patchFile, mParam.aesKey);
                    } else {
                        tmpAesFile = SecurityUtil.oldEncrypt(patchFile, mParam.aesKey);
                    }
                    if (!tmpAesFile.exists()) {
                        throw new RuntimeException("aes encrypt fail");
                    } else {
                        FileUtils.copyFile(tmpAesFile, patchFile);
                    }
                } else {
                    System.out.println("  skip");
                }
            } catch (Exception e) {
                if (patchFile.exists()) {
                    FileUtils.deleteQuietly(patchFile);
                }
                // Rethrown so that the outer catch marks this stage as failed.
                throw e;
            } finally {
                if (tmpAesFile != null && tmpAesFile.exists()) {
                    FileUtils.deleteQuietly(tmpAesFile);
                }
            }
            task.complete();

            System.out.println();
            System.out.println("Patch path:" + patchFile.getAbsolutePath());
            System.out.println("Patch size:" + SophixUtil.getPrintSize(patchFile.length()));
            System.out.println();
            System.err.println("BUILD SUCCESS");
            System.out.println("Total time:" + (System.currentTimeMillis() - startNode) + "ms");
            System.out.println();


            // Reached only on success, so a failed build always leaves the working directory in
            // place; errors during deletion are ignored.
            if (!mParam.reserveTempDir) {
                try {
                    FileUtils.deleteDirectory(workingDir);
                } catch (Throwable ignored) {
                }
            }

        } catch (Throwable t) {
            // task is assigned on the first line of the try block, so here it is the stage that
            // threw.
            task.fail();
            System.out.println();
            System.err.println("BUILD FAILED");
            System.out.println("Total time:" + (System.currentTimeMillis() - startNode) + "ms");
            System.out.println();
            // The failure is only printed: start() returns normally whether the build succeeds or
            // fails.
            t.printStackTrace();
        }

    }

    /**
     * Loads every .dex file directly in dexDir and merges their classes into one set, which is
     * empty if the directory cannot be listed. When resource items are given, each dex is first
     * passed through DexReplaceUtil.modify using a work directory next to dexDir, and the returned
     * dex is loaded instead; for example, unzip/base/classes.dex uses
     * unzip/base.v2/classes.dex.dir. The base APK always passes null items to modify, so only the
     * fix APK's dex files receive the resource items.
     */
    private Set<DexBackedClassDef> getDexBackedClassDefs(File dexDir, boolean isBaseApk, List<ResItem> resItems, boolean multiThread) throws Exception {

        Set<DexBackedClassDef> allDexClassDefs = new HashSet<>();
        File[] dexFiles = dexDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".dex");
            }
        });

        if (dexFiles != null) {
            System.out.println("  dex files size:" + dexFiles.length);
            for (File dex : dexFiles) {
                File targetDex;
                if (resItems != null && !resItems.isEmpty()) {
                    File rootDir = new File(dexDir.getParentFile(), dexDir.getName() + ".v2");
                    File srcSmaliDir = new File(rootDir, dex.getName() + ".dir");
                    if (isBaseApk) {
                        targetDex = DexReplaceUtil.modify(dex, srcSmaliDir, null, multiThread);
                    } else {
                        targetDex = DexReplaceUtil.modify(dex, srcSmaliDir, resItems, multiThread);
                    }
                    // A missing rewritten dex stops the build instead of silently loading the
                    // unmodified file.
                    if (targetDex == null || !targetDex.exists()) {
                        throw new RuntimeException("not found any dex file to load");
                    }
                    System.out.println("  src dex:" + dex.getAbsolutePath() + " target dex:" + targetDex.getAbsolutePath());
                } else {
                    targetDex = dex;
                }
                DexBackedDexFile dexBackedDexFile = DexFileFactory.loadDexFile(targetDex, Opcodes.forApi(apiLevel));
                allDexClassDefs.addAll(dexBackedDexFile.getClasses());
            }
        }
        return allDexClassDefs;
    }


    /**
     * Hotfix is only possible when classes are added or when modified classes change
     * nothing but method bodies or method annotations (static initializers excluded).
     */
    private boolean judgeHotfix(Set<ClassDiffInfo> classDiffMap) {
        // Returns false at the first class that rules out hot fixing; methods added to
        // patchHotfixMethod before that point stay in the set, and start() clears it when the
        // result is false.
        for (ClassDiffInfo classDiff : classDiffMap) {
            if (classDiff.type.equals(DiffType.CLZ_MODIFY)) {
                // A field change is checked before any method, so a class with one changed field
                // and one changed method body returns false straight away.
                if (classDiff.modifyFields.size() > 0) {
                    System.out.println("  modify class:" + classDiff.classDef.getType());
                    System.out.println("  fields update:" + classDiff.modifyFields.iterator().next().backedField.toString());
                    return false;
                } else if (classDiff.modifyMethods.size() > 0) {
                    for (MethodDiffInfo methodDiff : classDiff.modifyMethods) {
                        // The condition reads (neither annotation nor body change) OR static
                        // initializer; for example, a body change to <clinit> is rejected, while a
                        // body change to an ordinary method passes and is recorded.
                        if (!methodDiff.type.equals(DiffType.MET_MOD_ANNOT) &&
                                !methodDiff.type.equals(DiffType.MET_MOD_IMPL) ||
                                methodDiff.backedMethod.getName().equals("<clinit>")) {
                            System.out.println("  modify class:" + classDiff.classDef.getType());
                            System.out.println("  method update:" + methodDiff.backedMethod.toString());
                            return false;
                        }
                        patchHotfixMethod.add(methodDiff.backedMethod);
                    }
                }
            } else if (!classDiff.type.equals(DiffType.ADD)) {
                System.out.println("  update class:" + classDiff.classDef.getType());
                return false;
            }
        }
        return true;
    }


    private void build(File outFile, File dexFile, File resFile, PatchAttribute attribute) throws Exception {
        // hasDex is true exactly when the class diffs produced a classes.dex.
        attribute.hasDex = (dexFile != null);
        System.out.println("  manifest:" + attribute);

        KeyStore.PrivateKeyEntry privateKeyEntry;
        // Signing happens only when all four sign settings are non-empty; otherwise a null key
        // entry is passed and the patch is written unsigned.
        if (StringUtils.isEmpty(mParam.signFilePath)
                || StringUtils.isEmpty(mParam.signFilePass)
                || StringUtils.isEmpty(mParam.signAlias)
                || StringUtils.isEmpty(mParam.signAliasPass)) {
            privateKeyEntry = null;
            System.out.println("  skip sign patch file");
        } else {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream is = new FileInputStream(mParam.signFilePath);
            keyStore.load(is, mParam.signFilePass.toCharArray());
            privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(mParam.signAlias, new KeyStore.PasswordProtection(mParam.signAliasPass.toCharArray()));
        }
        // Dex, resources and manifest are written in that order before sealPatch finishes the jar.
        PatchBuilder builder = new PatchBuilder(outFile, privateKeyEntry);
        builder.writeDex(dexFile);
        builder.writeRes(resFile);
        builder.writeMeta(getMeta(attribute));
        builder.sealPatch();
    }

    /**
     * Builds the main manifest attributes from fixed values, the build time and the attribute
     * flags; System-Reference and Modified-So are added only when they are not blank.
     */
    private Manifest getMeta(PatchAttribute attribute) {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.putValue("Manifest-Version", "1.0");
        main.putValue("Tool-Version", TOOL_VERSION);
        main.putValue("Sophix-Version", "2.0");
        String currentTime;
        // The build time uses the default locale and time zone, as date and time separated by a
        // space.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
        currentTime = dateFormat.format(new Date(System.currentTimeMillis()));
        System.out.println("  current time:" + currentTime);
        main.putValue("Created-Time", currentTime);
        main.putValue("Support-Hot", String.valueOf(attribute.supportHotfix));
        if (StringUtils.isNotBlank(attribute.systemReferences)) {
            main.putValue("System-Reference", attribute.systemReferences);
        }
        main.putValue("Has-Res", String.valueOf(attribute.hasResFound));
        if (StringUtils.isNotBlank(attribute.libPath)) {
            main.putValue("Modified-So", attribute.libPath);
        }
        return manifest;
    }

    /**
     * Runs only when checkImageRes is set and looks only at the res folder directly inside
     * resFile. It gathers the names of non-XML files from every directory whose name starts with
     * drawable, then reports every such name that has no file of the same name directly in
     * res/drawable. Example: res/drawable-xhdpi/icon.png with no res/drawable/icon.png reports
     * icon.png and aborts the build. Without a res/drawable directory, every gathered name is
     * reported.
     */
    private void checkImageCompatibility(File resFile) {
        if (!mParam.checkImageRes) {
            return;
        }
        if (resFile == null || !resFile.isDirectory()) {
            return;
        }
        File[] files = resFile.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        File res = null;
        for (File file : files) {
            if (file.getName().equals("res")) {
                res = file;
                break;
            }
        }
        if (res == null) {
            return;
        }
        File[] resFiles = res.listFiles();
        if (resFiles == null || resFiles.length == 0) {
            return;
        }

        File drawable = null;
        List<File> compatibleDrawables = new ArrayList<>();
        for (File file : resFiles) {
            // The plain drawable directory is both the reference set and one of the scanned
            // directories, so its own files always match.
            if (file.getName().equals("drawable") && file.isDirectory()) {
                drawable = file;
                compatibleDrawables.add(file);
            } else if (file.getName().startsWith("drawable") && file.isDirectory()) {
                compatibleDrawables.add(file);
            }
        }
        if (compatibleDrawables.isEmpty()) {
            return;
        }

        Set<String> fileNames = new HashSet<>();
        for (File file : compatibleDrawables) {
            File[] list = file.listFiles();
            if (list != null) {
                for (File single : list) {
                    // XML drawables are skipped; the check covers only the other files.
                    if (!single.getName().endsWith(".xml")) {
                        fileNames.add(single.getName());
                    }
                }
            }
        }

        if (fileNames.isEmpty()) {
            return;
        }

        if (drawable == null) {
            printProblemDrawables(fileNames);
            return;
        }

        Set<String> problemFiles = new HashSet<>();
        File[] drawableFiles = drawable.listFiles();
        // Holds every name in res/drawable, XML files included, so a plain file there satisfies a
        // match by name alone.
        Set<String> drawableFileNames = new HashSet<>();
        if (drawableFiles != null) {
            for (File file : drawableFiles) {
                drawableFileNames.add(file.getName());
            }
        }
        for (String name : fileNames) {
            if (!drawableFileNames.contains(name)) {
                problemFiles.add(name);
            }
        }
        if (!problemFiles.isEmpty()) {
            printProblemDrawables(problemFiles);
        }
    }

    /**
     * Prints a header, each problem name and a documentation reference, then always throws, so the
     * caller never returns normally after calling it and the build fails in the copyResource
     * stage.
     */
    private void printProblemDrawables(Set<String> problemFiles) {
        System.out.println("下述资源可能无法在华为系统上进行修复：");
        for (String name : problemFiles) {
            System.out.println(" * " + name);
        }
        System.out.println("解决方案请参考文档：" + "https://help.aliyun.com/document_detail/338384.html");
        throw new RuntimeException("资源问题");
    }
}
