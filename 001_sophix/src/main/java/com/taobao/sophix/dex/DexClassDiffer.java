/*
 * Compares the classes of a base dex and a new dex and records each changed class, with per-field
 * and per-method change kinds. compare fills the static resource-id map, indexes base classes by
 * type descriptor, then runs compareClassDef for each new class that is not skipped, either inline
 * or on a fixed thread pool. Results go into classDiffSet, which is synchronized because worker
 * threads add to it concurrently. DexFieldInitialDiff reads the static resIdItems during
 * comparison, so compare sets it before any task starts. Classes present only in the base are not
 * reported, since the loop walks new classes alone.
 */
package com.taobao.sophix.dex;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.taobao.sophix.dex.diff.ClassDiffInfo;
import com.taobao.sophix.dex.diff.DiffType;
import com.taobao.sophix.dex.diff.FieldDiffInfo;
import com.taobao.sophix.dex.diff.MethodDiffInfo;
import com.taobao.sophix.impl.PreCheckApplication;
import com.taobao.sophix.res.ResItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.jf.dexlib2.AnnotationVisibility;
import org.jf.dexlib2.dexbacked.DexBackedAnnotation;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedField;
import org.jf.dexlib2.dexbacked.DexBackedMethod;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.util.ReferenceUtil;

public class DexClassDiffer {

    /**
     * Classes whose descriptor starts with this prefix, and the class listed below, are never
     * compared and never appear in the diff.
     */
    private static final String SOPHIX_BLACK_FILTER = "Lcom/taobao/sophix/";
    private static final List<String> SOPHIX_BLACK_FILTER_CLASSES = Arrays.asList(new String[] {
            "Lcom/ta/utdid2/device/SophixInvoker;"
    });
    /**
     * Static, so it is shared by every instance and thread; each compare call replaces it with the
     * list passed in.
     */
    public static List<ResItem> resItems = null;
    // 记录 new id --> old id 的映射，比较时用于替换resId
    public static Map<Integer, Integer> resIdItems = null;
    private Set<ClassDiffInfo> classDiffSet = Collections.synchronizedSet(new HashSet<ClassDiffInfo>());

    public Set<ClassDiffInfo> getClassDiffSet() {
        return classDiffSet;
    }

    public void compare(
            Set<DexBackedClassDef> baseDexClassDefs,
            Set<DexBackedClassDef> newDexClassDefs,
            final String application,
            Set<String> filterClzSet,
            boolean multiThread,
            List<ResItem> resItemList) {
        // fill res decode maps
        resItems = resItemList;
        if (resItems != null) {
            resIdItems = new HashMap<Integer, Integer>();
            for (ResItem resItem : resItems) {
                // Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, and
                // throws NumberFormatException on anything else. Example: origin "0x7f040001"
                // becomes key 2130968577. A duplicate origin keeps the last overlay value.
                Integer key = Integer.decode(resItem.origin);
                Integer value = Integer.decode(resItem.overlay);
                resIdItems.put(key, value);
            }
            System.out.println("  resItems:" + JSON.toJSONString(resItems));
            System.out.println("  resIdItems:" + JSON.toJSONString(resIdItems));
        }

        final Map<String, DexBackedClassDef> baseClassDefMap = new HashMap<String, DexBackedClassDef>();
        for (DexBackedClassDef baseClassDef : baseDexClassDefs) {
            // Keyed by type descriptor, the same getType string each new class is looked up with.
            // A new class missing here gets null and is reported as ADD.
            baseClassDefMap.put(baseClassDef.getType(), baseClassDef);
        }
        // 如果存在Application创建任务则先创建Application
        if (StringUtils.isNotBlank(application)) {
            // Runs on the caller's thread before any comparison task starts, with the same map
            // those tasks read later.
            PreCheckApplication.createApplicationClz(baseClassDefMap, application);
        }

        // multi thread setting
        ExecutorService executor = null;
        List<Future<Boolean>> tasks = null;
        if (multiThread) {
            // One worker thread per available processor.
            int jobs = Runtime.getRuntime().availableProcessors();
            System.out.println("  jobs:" + jobs);
            executor = Executors.newFixedThreadPool(jobs);
            tasks = Lists.newArrayList();
        }

        // compare classes
        for (final DexBackedClassDef newClassDef : newDexClassDefs) {
            final String className = newClassDef.getType();
            if (!className.startsWith(SOPHIX_BLACK_FILTER) && !SOPHIX_BLACK_FILTER_CLASSES.contains(className)) {
                // Filtering happens on the caller's thread, so a filtered class never reaches a
                // task.
                if (isClassFiltered(className, filterClzSet)) {
                    System.out.println("  filter compare:" + className);
                    continue;
                }

                if (tasks != null) {
                    tasks.add(executor.submit(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            // Tasks only read baseClassDefMap, which is complete before the first
                            // submit.
                            preCompareClassDef(baseClassDefMap.get(className), newClassDef);
                            return true;
                        }
                    }));
                } else {
                    preCompareClassDef(baseClassDefMap.get(className), newClassDef);
                }
            }

        }

        if (tasks != null) {
            try {
                // Waits on the tasks in submission order and rethrows the first failure wrapped.
                // shutdown in finally still runs; it blocks new submissions but lets tasks already
                // queued finish.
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

    private boolean isClassFiltered(String className, Set<String> filterClzSet) {
        // A null or empty filter set filters nothing. Example: "Lcom/example/" filters
        // "Lcom/example/Foo;" and "Lcom/example/a/Bar;", while "Lcom/example/Foo;" matches only
        // that exact class.
        if (filterClzSet == null || filterClzSet.isEmpty()) {
            return false;
        }

        for (String clz : filterClzSet) {
            // entries ending with "/" filter a whole package
            if (clz.endsWith("/") && className.startsWith(clz)) {
                return true;
            }
            if (className.equals(clz)) {
                return true;
            }
        }
        return false;
    }

    private void preCompareClassDef(DexBackedClassDef baseClassDef, DexBackedClassDef newClassDef) {
        ClassDiffInfo classDiff = compareClassDef(baseClassDef, newClassDef);
        // Only classes with some recorded difference are kept; NONE means nothing differed.
        if (classDiff.type != DiffType.NONE) {
            classDiffSet.add(classDiff);
        }
    }

    /**
     * Class-level checks run in order, and the first difference decides the type. Fields and
     * methods are compared only when access flags, superclass, interfaces and annotations all
     * match, so a class whose superclass changed carries no member details. An added class is
     * likewise recorded without member entries.
     */
    private ClassDiffInfo compareClassDef(DexBackedClassDef baseClassDef, DexBackedClassDef newClassDef) {
        ClassDiffInfo classDiff = new ClassDiffInfo();
        classDiff.classDef = newClassDef;
        if (baseClassDef == null) {
            classDiff.type = DiffType.ADD;
        } else {
            if (baseClassDef.getAccessFlags() != newClassDef.getAccessFlags()) {
                classDiff.type = DiffType.CLZ_UPD_ACCESS;
            } else if (!StringUtils.equals(baseClassDef.getSuperclass(), newClassDef.getSuperclass())) {
                classDiff.type = DiffType.CLZ_UPD_SUPER;
            } else if (!compareCollection(baseClassDef.getInterfaces(), newClassDef.getInterfaces())) {
                classDiff.type = DiffType.CLZ_UPD_INTERFACE;
            } else if (!compareAnnotationCollection(baseClassDef.getType(), baseClassDef.getAnnotations(), newClassDef.getAnnotations())) {
                classDiff.type = DiffType.CLZ_UPD_ANNOT;
            } else {
                // Both comparisons are run before the check, so modifyFields and modifyMethods are
                // both filled.
                boolean fieldDefModify = compareClassDefFields(baseClassDef, newClassDef, classDiff);
                boolean methodDefModify = compareClassDefMethods(baseClassDef, newClassDef, classDiff);
                if (fieldDefModify || methodDefModify) {
                    classDiff.type = DiffType.CLZ_MODIFY;
                }
            }
        }
        return classDiff;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compareClassDefFields(DexBackedClassDef baseClassDef, DexBackedClassDef newClassDef, ClassDiffInfo classDiff) {
        Map<String, DexBackedField> baseFieldMaps = Maps.newHashMap();
        for (DexBackedField backedField : baseClassDef.getFields()) {
            baseFieldMaps.put(ReferenceUtil.getFieldDescriptor(backedField), backedField);
        }

        for (DexBackedField newField : newClassDef.getFields()) {
            FieldDiffInfo fieldDiff = new FieldDiffInfo();
            fieldDiff.backedField = newField;
            String fieldDesc = ReferenceUtil.getFieldDescriptor(newField);
            DexBackedField baseField = baseFieldMaps.get(fieldDesc);
            baseFieldMaps.remove(fieldDesc);

            if (baseField == null) {
                fieldDiff.type = DiffType.ADD;
                classDiff.modifyFields.add(fieldDiff);
                continue;
            }
            // The first difference found decides the field's type, so a field with new flags and a
            // new initial value is recorded only as FID_UPD_ACCESS.
            if (baseField.getAccessFlags() != newField.getAccessFlags()) {
                fieldDiff.type = DiffType.FID_UPD_ACCESS;
                classDiff.modifyFields.add(fieldDiff);
                continue;
            }

            // Field annotations of every visibility are compared, unlike the runtime-only check
            // used for methods.
            if (!compareCollection(baseField.getAnnotations(), newField.getAnnotations())) {
                fieldDiff.type = DiffType.FID_MOD_ANNOT;
                classDiff.modifyFields.add(fieldDiff);
                continue;
            }

            if (!DexFieldInitialDiff.compare(baseField, newField)) {
                fieldDiff.type = DiffType.FID_MOD_INIT;
                classDiff.modifyFields.add(fieldDiff);
            }
        }

        if (baseFieldMaps.size() > 0) {
            for (Map.Entry<String, DexBackedField> entry : baseFieldMaps.entrySet()) {
                FieldDiffInfo fieldDiff = new FieldDiffInfo();
                fieldDiff.backedField = entry.getValue();
                fieldDiff.type = DiffType.REMOVE;
                classDiff.modifyFields.add(fieldDiff);
            }
        }

        // True whenever any field entry was recorded, REMOVE entries included.
        return classDiff.modifyFields.size() > 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compareClassDefMethods(DexBackedClassDef baseClassDef, DexBackedClassDef newClassDef, ClassDiffInfo classDiff) {
        // Keyed by method descriptor, which includes parameter and return types, so a changed
        // signature is reported as REMOVE of the old method and ADD of the new one.
        Map<String, DexBackedMethod> baseMethodMaps = Maps.newHashMap();
        for (DexBackedMethod dexBackedMethod : baseClassDef.getMethods()) {
            String baseMethodDesc = ReferenceUtil.getMethodDescriptor(dexBackedMethod);
            baseMethodMaps.put(baseMethodDesc, dexBackedMethod);
        }

        for (DexBackedMethod newMethod : newClassDef.getMethods()) {
            MethodDiffInfo methodDiff = new MethodDiffInfo();
            String newMethodDesc = ReferenceUtil.getMethodDescriptor(newMethod);
            methodDiff.backedMethod = newMethod;

            DexBackedMethod baseMethod = baseMethodMaps.get(newMethodDesc);
            baseMethodMaps.remove(newMethodDesc);
            // add method
            if (baseMethod == null) {
                methodDiff.type = DiffType.ADD;
                classDiff.modifyMethods.add(methodDiff);
                continue;
            }

            if (baseMethod.getAccessFlags() != newMethod.getAccessFlags()) {
                methodDiff.type = DiffType.MET_UPD_ACCESS;
                classDiff.modifyMethods.add(methodDiff);
                continue;
            }

            // only RUNTIME visible annotations are compared
            Set<Annotation> baseRuntimeAnnotations = new HashSet<Annotation>();
            Set<? extends Annotation> baseMethodAnnotations = baseMethod.getAnnotations();
            for (Annotation annotation : baseMethodAnnotations) {
                if (annotation.getVisibility() == AnnotationVisibility.RUNTIME) {
                    baseRuntimeAnnotations.add(annotation);
                }

            }

            Set<Annotation> newRuntimeAnnotations = new HashSet<Annotation>();
            Set<? extends Annotation> newMethodAnnotations = newMethod.getAnnotations();
            for (Annotation annotation : newMethodAnnotations) {
                if (annotation.getVisibility() == AnnotationVisibility.RUNTIME) {
                    newRuntimeAnnotations.add(annotation);
                }
            }

            if (!compareCollection(baseRuntimeAnnotations, newRuntimeAnnotations)) {
                methodDiff.type = DiffType.MET_MOD_ANNOT;
                classDiff.modifyMethods.add(methodDiff);
                continue;
            }

            // Compare method body (Instruments)
            if (!DexMethodImplDiffer.compare(baseMethod, newMethod)) {
                methodDiff.type = DiffType.MET_MOD_IMPL;
                classDiff.modifyMethods.add(methodDiff);
            }
        }

        // added remain method to removed list
        if (baseMethodMaps.size() > 0) {
            for (Map.Entry<String, DexBackedMethod> entry : baseMethodMaps.entrySet()) {
                MethodDiffInfo methodDiff = new MethodDiffInfo();
                methodDiff.type = DiffType.REMOVE;
                methodDiff.backedMethod = entry.getValue();
                classDiff.modifyMethods.add(methodDiff);
            }
        }

        return classDiff.modifyMethods.size() > 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compareCollection(Collection base, Collection newest) {
        if (base == null && newest == null) {
            return true;
        }

        if (base == null || newest == null || (base.size() != newest.size())) {
            return false;
        }

        for (Object o : base) {
            if (!newest.contains(o)) {
                return false;
            }
        }
        return true;

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compareAnnotationCollection(String clazzName, Collection base, Collection newest) {
        if (base == null && newest == null) {
            return true;
        }

        if (base == null || newest == null || (base.size() != newest.size())) {
            return false;
        }

        for (Object o : base) {
            if (o instanceof DexBackedAnnotation
                    && "Lkotlin/Metadata;".equals(((DexBackedAnnotation) o).getType())) {
                continue;
            }
            if (!newest.contains(o)) {
                return false;
            }
        }
        return true;

    }

}
