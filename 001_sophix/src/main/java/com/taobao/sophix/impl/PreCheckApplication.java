/*
 * Checks that an app's Application code does not use the app's own non-SDK classes before Sophix
 * is set up. createApplicationClz must run first: it keeps the class map and collects the entry
 * Application with all its superclasses and interfaces found there, choosing steady mode if the
 * Sophix stub application is among them. checkMethodReferences then indexes every method of those
 * classes and scans instructions for references. Steady mode scans every method and reports the
 * collected types together. Quick mode scans static initializers, the entry constructor and
 * attachBaseContext, follows calls into Application methods, and stops once SophixManager
 * initialize is called. Findings throw when checkAppRef is true and otherwise go to stderr.
 */
package com.taobao.sophix.impl;

import com.taobao.sophix.dex.DexMethodImplDiffer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedMethod;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.util.ReferenceUtil;

public class PreCheckApplication {
    private static final String METHOD_INIT = "<init>";//构造器
    private static final String METHOD_CLINIT = "<clinit>";//静态块
    private static final String METHOD_ATTACHBASECONTEXT = "attachBaseContext";
    private static final String METHOD_SOPHIX_INITIALIZE = "Lcom/taobao/sophix/SophixManager;->initialize()V";
    private static final String SOPHIX_STEADY_ENTRY_CLASS = "Lcom/taobao/sophix/SophixApplication;";
    private static final String SOPHIX_LISTENER = "Lcom/taobao/sophix/listener/PatchLoadStatusListener;";

    /**
     * Package prefixes whose classes may be referenced freely; a type matches when its descriptor
     * starts with one, e.g. 'Landroidx/multidex/MultiDex;'.
     */
    private static final Set<String> SKIP_APPLICATION_REFERENCES = new HashSet<String>() {
        {
            add("Landroid/support/multidex/");
            add("Lcom/taobao/sophix/");

            //androidx
            add("Landroidx/multidex/");
        }
    };

    /**
     * True only while checkMethodReferences runs and, in quick mode, until the initialize call is
     * met; createApplicationMethodReference does nothing while it is false.
     */
    private static boolean needApplicationMethod = false;
    /**
     * Never reset once set, like the collected references and checked methods, so this state
     * carries over between runs in one process.
     */
    private static boolean isSteadyApplication = false;
    private static boolean checkAppRef = false;

    private static Map<String, DexBackedClassDef> baseClassDefMap = new HashMap<>();
    private static DexBackedClassDef entryApplicaitonClassDef;//入口Application
    private static Map<String, DexBackedClassDef> allApplicationClassDefMap = new HashMap<>();//Application所有的类(含父类与接口)
    private static Map<String, DexBackedMethod> allApplicaitonDexBackedMethods = new HashMap<>();//Application所有方法签名,快速方法查找

    private static final Set<String> applicationSteadyReferences = new HashSet<>();
    // Methods already checked, so recursive or mutually calling methods are checked once.
    private static final Set<String> checkedMethods = new HashSet<>();

    public static void createApplicationClz(Map<String, DexBackedClassDef> classDefMap, String application) {
        // If the named class is not in the map, nothing is recorded, and a later
        // checkMethodReferences call checks nothing.
        entryApplicaitonClassDef = classDefMap.get(application);
        if (entryApplicaitonClassDef == null) {
            return;
        }
        // The caller's map itself is kept, not a copy, so the clear at the end of
        // checkMethodReferences empties the caller's map too.
        baseClassDefMap = classDefMap;
        allApplicationClassDefMap = findClzSuperAndInterfaces(application);
        if (allApplicationClassDefMap.keySet().contains(SOPHIX_STEADY_ENTRY_CLASS)) {
            isSteadyApplication = true;
        }
    }

    /**
     * Walks up through the superclass and every interface, keeping only classes present in the
     * class map. A class outside it, such as an SDK class, or the null above java.lang.Object,
     * ends that branch. For App extends BaseApp extends android.app.Application, the result holds
     * App and BaseApp.
     */
    private static Map<String, DexBackedClassDef> findClzSuperAndInterfaces(String clzName) {
        Map<String, DexBackedClassDef> result = new HashMap<>();
        DexBackedClassDef classDef = baseClassDefMap.get(clzName);
        if (classDef != null) {
            result.put(clzName, classDef);
            String superClass = classDef.getSuperclass();
            result.putAll(findClzSuperAndInterfaces(superClass));
            List<String> impInterfaces = classDef.getInterfaces();
            for (String impInterface : impInterfaces) {
                result.putAll(findClzSuperAndInterfaces(impInterface));
            }
        }
        return result;
    }


    public static void printApplicationClz() {
        if (!allApplicationClassDefMap.isEmpty()) {
            System.out.println("  isSteadyApplication:" + isSteadyApplication + " allApplicationClassDefMap:" + allApplicationClassDefMap.keySet());
        }
    }

    public static boolean isApplicationClz(String type) {
        return allApplicationClassDefMap.keySet().contains(type);
    }

    public static void checkMethodReferences(boolean checkAppRef) {
        PreCheckApplication.checkAppRef = checkAppRef;
        needApplicationMethod = true;
        if (!allApplicationClassDefMap.isEmpty()) {
            for (DexBackedClassDef dexBackedClassDef : allApplicationClassDefMap.values()) {
                for (DexBackedMethod dexBackedMethod : dexBackedClassDef.getMethods()) {
                    // Keyed by the full descriptor, so an override and the method it overrides are
                    // separate entries.
                    allApplicaitonDexBackedMethods.put(ReferenceUtil.getMethodDescriptor(dexBackedMethod), dexBackedMethod);
                }
            }
            if (isSteadyApplication) {
                // Steady mode scans every method of every Application class, so calls are not
                // followed here.
                for (DexBackedMethod dexBackedMethod : allApplicaitonDexBackedMethods.values()) {
                    checkDexBackedMethod(dexBackedMethod);
                }
                // Findings are reported together, once, after the whole scan.
                if (!applicationSteadyReferences.isEmpty()) {
                    String errorMsg = "(检查到稳健接入初始化错误<init error 501>)-> Sophix Stub Application类中不得使用非Android SDK的类: " + applicationSteadyReferences;
                    if (checkAppRef) {
                        throw new RuntimeException(errorMsg);
                    } else {
                        System.err.println("  " + errorMsg);
                    }
                }

            } else {
                //静态块需要特殊处理,找到所有的静态块进行判定
                for (DexBackedClassDef classDef : allApplicationClassDefMap.values()) {
                    // Static initializers come first, so an initialize call found in one of them
                    // ends the check before the constructor and attachBaseContext are scanned.
                    for (DexBackedMethod dexBackedMethod : classDef.getMethods()) {
                        if (dexBackedMethod.getName().equals(METHOD_CLINIT)) {
                            checkDexBackedMethod(dexBackedMethod);
                        }
                    }
                }

                //找到Application自身的构造器与attachBaseContext(Context)进行判定
                Map<String, DexBackedMethod> entryApplicationDexBackedMethods = new HashMap<>();
                for (DexBackedMethod dexBackedMethod : entryApplicaitonClassDef.getMethods()) {
                    entryApplicationDexBackedMethods.put(ReferenceUtil.getMethodDescriptor(dexBackedMethod), dexBackedMethod);
                }
                // Only methods the entry class declares are found. If App inherits
                // attachBaseContext, the descriptor
                // 'Lcom/example/App;->attachBaseContext(Landroid/content/Context;)V' misses, and
                // the null is skipped.
                checkQuickApplicationMethod(entryApplicationDexBackedMethods, entryApplicaitonClassDef.getType(), METHOD_INIT, "", "V");// <init>()V
                checkQuickApplicationMethod(entryApplicationDexBackedMethods, entryApplicaitonClassDef.getType(), METHOD_ATTACHBASECONTEXT, "Landroid/content/Context;", "V");// attachBaseContext(Landroid/content/Context;)V

                // Still true means no initialize call was found on any scanned path.
                if (needApplicationMethod) {
                    String errorMsg = "(检查到快速接入初始化错误<init error 601>)-> Sophix初始化必须放在attachBaseContext中";
                    if (checkAppRef) {
                        throw new RuntimeException(errorMsg);
                    } else {
                        System.err.println("  " + errorMsg);
                    }
                }
            }
        }

        //skip other classes
        baseClassDefMap.clear();
        // Reset so that later calls to the public reference method are ignored.
        needApplicationMethod = false;
    }

    private static void checkQuickApplicationMethod(Map<String, DexBackedMethod> applicationMethods, String defineClass, String methodName, String methodParams, String returnType) {
        String methodDescriptor = String.format("%s->%s(%s)%s", defineClass, methodName, methodParams, returnType);
        checkDexBackedMethod(applicationMethods.get(methodDescriptor));
    }


    /**
     * sophix初始化前，方法体内不得使用非Android SDK的类
     */
    private static void checkDexBackedMethod(DexBackedMethod dexBackedMethod) {
        // Null comes from a failed descriptor lookup. add returns false if the method was seen
        // before, in this run or an earlier one, because the set is never cleared.
        if (dexBackedMethod == null || !checkedMethods.add(ReferenceUtil.getMethodDescriptor(dexBackedMethod))) {
            return;
        }
        System.out.println("  checkDexBackedMethod:" + ReferenceUtil.getMethodDescriptor(dexBackedMethod));
        DexMethodImplDiffer.methodImplementionToStringWriter(dexBackedMethod.getImplementation());
        if (dexBackedMethod.getImplementation() != null) {
            // Only instructions carrying a reference, such as invokes, field accesses and type
            // checks, can name another class.
            for (Instruction instruction : dexBackedMethod.getImplementation().getInstructions()) {
                if (instruction instanceof ReferenceInstruction) {
                    createApplicationMethodReference(((ReferenceInstruction) instruction).getReference());
                }
            }
        }
    }


    public static void createApplicationMethodReference(Reference reference) {
        if (!needApplicationMethod) {
            return;
        }

        if (isSteadyApplication) {
            //找到对应的classDef，并判定是否是白名单标记类
            String referenceType = getReferenceType(reference);
            if (StringUtils.isNotBlank(referenceType) && !checkSkipReference(referenceType)) {
                applicationSteadyReferences.add(referenceType);
            }
        } else {
            //如果发现sophix初始化代码,则停止后续方法判定
            if (reference instanceof MethodReference) {
                String methodDescriptor = ReferenceUtil.getMethodDescriptor((MethodReference) reference);
                // The initialize reference itself is still checked below; it falls under the
                // Sophix prefix, so it is skipped, and every later reference is ignored.
                if (METHOD_SOPHIX_INITIALIZE.equals(methodDescriptor)) {
                    System.out.println("  checkDexBackedMethod end as found sophix initialize");
                    needApplicationMethod = false;
                    // 继续Reference判定
                } else {
                    // Calls into Application methods are followed, once each, so references
                    // reached through them are checked too.
                    DexBackedMethod dexBackedMethod = allApplicaitonDexBackedMethods.get(methodDescriptor);
                    if (dexBackedMethod != null) {
                        checkDexBackedMethod(dexBackedMethod);
                    }
                }
            }

            //找到对应的classDef，并判定是否是白名单标记类
            String referenceType = getReferenceType(reference);
            // Quick mode reports each offending reference at once, unlike steady mode; a followed
            // Application method's own class is skipped as an Application class.
            if (StringUtils.isNotBlank(referenceType) && !checkSkipReference(referenceType)) {
                String errorMsg = "(检查到快速接入初始化错误<init error 602>)-> Sophix初始化之前不得使用非Android SDK的类: " + referenceType;
                if (checkAppRef) {
                    throw new RuntimeException(errorMsg);
                } else {
                    System.err.println("  " + errorMsg);
                }
            }
        }
    }


    /**
     * Returns true for types that may be used: Application classes, types absent from the class
     * map such as SDK classes, classes that directly implement the patch listener interface, and
     * the whitelisted prefixes.
     */
    private static boolean checkSkipReference(String reference) {
        //Application子类直接跳过
        if (isApplicationClz(reference)) {
            return true;
        }
        //找到对应的classDef，并判定是否是白名单标记类
        DexBackedClassDef classDef = baseClassDefMap.get(reference);
        if (classDef == null) {
            return true;
        }

        List<String> clzDefInterface = classDef.getInterfaces();
        if (clzDefInterface.contains(SOPHIX_LISTENER)) {
            return true;
        }
        for (String skipReference : SKIP_APPLICATION_REFERENCES) {
            if (reference.startsWith(skipReference)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取引用类型
     */
    private static String getReferenceType(Reference reference) {
        String referenceType = null;
        if (reference instanceof MethodReference) {
            referenceType = ((MethodReference) reference).getDefiningClass();
        } else if (reference instanceof FieldReference) {
            referenceType = ((FieldReference) reference).getDefiningClass();
        } else if (reference instanceof TypeReference) {
            referenceType = ((TypeReference) reference).getType();
        } else if (reference instanceof StringReference) {
            //字符串类型跳过
        } else {
            System.err.println("  hotfix application reference unknow:" + reference.getClass().getName());
        }

        return referenceType;
    }

}
