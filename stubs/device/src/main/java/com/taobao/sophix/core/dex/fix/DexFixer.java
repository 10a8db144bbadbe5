// Stand-in for the part of the runtime library that replaces loaded code inside a running Android
// VM: that is the device's work and can't run on the JVM, so fixing a class does nothing here.
package com.taobao.sophix.core.dex.fix;

public class DexFixer {

    public static volatile boolean enableFixWhenJit = false;

    public static void fixClass(Class clazz) {
    }

    public static Class[] listClasses() {
        return new Class[0];
    }
}
