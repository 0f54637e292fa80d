/*
 * Loads the zalvilor_jni native library and exposes its version and build strings; the native
 * methods can only be called after init() has returned true.
 */
package com.Zalvilor.jni;

public class Zalvilor {
    // 初始化
    public static boolean init() {
        try {
            System.loadLibrary("zalvilor_jni");
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    // 获取版本
    public native static String version();

    // 获取编译环境信息
    public native static String build();

}
