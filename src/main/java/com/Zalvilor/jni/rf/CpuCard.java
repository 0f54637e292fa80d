/*
 * Wraps a native CPU-card object that sends its commands through the ICpuCardReader given at
 * construction; free() releases the native object.
 */
package com.Zalvilor.jni.rf;

public class CpuCard {
    private final long cpuCardJni = 0L;
    private final long cpuCardReaderJni = 0L;

    /**
     * Throws AssertionError when initObj rejects the reader. LoopReqCard builds one of these over
     * the reader it opened.
     */
    public CpuCard(ICpuCardReader reader) {
        if (!this.initObj(reader)) {
            throw new AssertionError();
        }
    }

    // new
    private native boolean initObj(ICpuCardReader reader);

    // delete
    private native boolean freeObj();

    public boolean free() {
        return this.freeObj();
    }

    // 复位
    public native boolean reset(boolean isPasv, byte[] ATR);

    // 发指令
    public native byte[] send(byte[] data);

    // 结束
    public native boolean halt();

    // 获取卡号
    public native long cardNo();

    // 获取COS标识代码
    public native short cosCode();

    // 获取COS版本
    public native short cosVer();

    // 获取ATS Buffer
    public native byte[] atsBuf();

    // 获取ATS转文本返回
    public native String atsStr();
}
