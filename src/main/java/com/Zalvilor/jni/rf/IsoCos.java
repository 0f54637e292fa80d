/*
 * Issues ISO card commands through a native object bound to a CpuCard. select and verify return
 * the status word as an int, and each select form takes the file identifier either as bytes or as
 * an int.
 */
package com.Zalvilor.jni.rf;

public class IsoCos {
    private final long isoCosJni = 0L;

    /**
     * Throws AssertionError if initObj fails for the given CpuCard.
     */
    public IsoCos(CpuCard cpuCard) {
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


    // 选择DF/EF返回SW
    public native int select(byte[] fid);

    // 选择DF/EF返回SW
    public native int select(int fid);

    // 选择DF/EF并获取响应FCI数据 -> SW9000时:string代表FCI,非SW9000时:string代表SW
    public native String selectFCI(byte[] fid);

    // 选择DF/EF并获取响应FCI数据 -> SW9000时:string代表FCI,非SW9000时:string代表SW
    public native String selectFCI(int fid);


    // key:密钥内容,keyIndex:密钥索引
    public native int auth(int fid, byte keyIndex, byte[] key);

    // 校验密码 -> SW
    public native int verify(int fid, String password);


    // mode:模式;keyIndex:密钥索引
    public native int calc(int keyIndex, byte mode, byte[] data);

}
