/*
 * Wraps a native object built over a CpuCard; construction throws AssertionError if it fails, and
 * free() releases it.
 */
package com.Zalvilor.jni.rf;

public class FmCos {
    private final long fmCosJni = 0L;

    public FmCos(CpuCard cpuCard) {
        if (!this.initObj(cpuCard)) {
            throw new AssertionError();
        }
    }

    // new
    private native boolean initObj(CpuCard cpuCard);

    // delete
    private native boolean freeObj();

    public boolean free() {
        return this.freeObj();
    }
}
