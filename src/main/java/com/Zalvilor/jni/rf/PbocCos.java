/*
 * Wraps a native object created from a CpuCard; the constructor throws AssertionError if creation
 * fails, and free releases it.
 */
package com.Zalvilor.jni.rf;

public class PbocCos {
    private long pbocCosJni;
    private native boolean initObj(CpuCard cpuCard);
    private native boolean freeObj();

    public PbocCos(CpuCard cpuCard){
        if (!initObj(cpuCard)) {
            throw new AssertionError();
        }
    }

    // 释放变量
    public boolean free(){
        return freeObj();
    }
}
