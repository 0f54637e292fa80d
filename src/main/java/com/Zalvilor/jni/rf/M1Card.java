/*
 * Holds the M1 card layout constants and builds a sector control block. Its static methods turn
 * block read and write results into text. An instance wraps a native card object that
 * authenticates, reads and writes blocks over the IM1CardReader given at construction, and
 * construction throws AssertionError if the native object cannot be created.
 */
package com.Zalvilor.jni.rf;

public class M1Card {
    public final static short M1_BLOCK_SIZE = 16;
    public final static short M1_SECTOR_NUM = 16;
    public final static short M1_SECTOR_BLOCK_NUM = 4;
    /**
     * Evaluates to 16 * 4 - 1 = 63, the highest block index across all sectors when blocks are
     * counted from 0.
     */
    public final static short M1_MAX_SECTOR_NUM = M1_SECTOR_NUM * M1_SECTOR_BLOCK_NUM - 1;
    public final static short M1_SECTOR_PWD_SIZE = 6;
    public final static short M1_SECTOR_POWER_SIZE = 4;

    /**
     * Six 0xFF bytes, one for each of the M1_SECTOR_PWD_SIZE key bytes.
     */
    public final static byte[] M1_KEY_DEFAULT = new byte[]{
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public final static byte[] M1_POWER_DEFAULT = new byte[]{
            (byte) 0xFF, (byte) 0x07, (byte) 0x80, (byte) 0x69};
    public final static byte[] M1_POWER_DEFAULT_PRO = new byte[]{
            (byte) 0x7F, (byte) 0x07, (byte) 0x88, (byte) 0x69};
    public final static byte[] M1_POWER_WLOCK_PRO = new byte[]{
            (byte) 0x0F, (byte) 0x07, (byte) 0x8F, (byte) 0x69};

    // 生成控制块:密钥A(6字节)+权限(4字节)+密钥B(6字节)
    public static byte[] makeCtl(byte[] key, byte[] pwd, byte[] power) {
        // Returns null if any input is null or too short. Longer arrays are accepted, and only
        // their leading bytes are used.
        if (key == null || power == null || pwd == null) return null;
        if (key.length < M1_SECTOR_PWD_SIZE || power.length < M1_SECTOR_POWER_SIZE
                || pwd.length < M1_SECTOR_PWD_SIZE) {
            return null;
        }
        // The output order differs from the parameter order: key, then the four power bytes, then
        // pwd, giving 6 + 4 + 6 = 16 bytes, which is M1_BLOCK_SIZE.
        return new byte[]{key[0], key[1], key[2], key[3], key[4], key[5],
                power[0], power[1], power[2], power[3],
                pwd[0], pwd[1], pwd[2], pwd[3], pwd[4], pwd[5]};
    }

    // 提取标签区字符串(仅通用)
    public native static String parsePowerStr(byte[] power);

    // 转换字符串提取标签区 (仅通用)
    public native static boolean dumpPowerStr(String powerStr, byte[] power);

    private final long m1CardJni = 0L;
    private final long m1CardReaderJni = 0L;

    public M1Card(IM1CardReader reader) {
        if (!this.initObj(reader)) {
            throw new AssertionError();
        }
    }

    // new
    private native boolean initObj(IM1CardReader reader);

    // delete
    private native boolean freeObj();

    public boolean free() {
        return this.freeObj();
    }

    // 是否保护
    public native void protect(boolean flag, boolean isProtect);

    // 复位
    public native boolean reset(boolean isPasv, byte[] uid, byte[] sak);

    // 结束
    public native boolean halt();

    // 获取卡号
    public native long cardNo();

    // 读某块 - 返回实际读取数量,错误码见errStr
    public native int read(boolean isPasv, short blockNum, byte[] key, byte[] buf,
                           byte keyType, byte block, boolean isKeyB, boolean disProtect);

    // 写某块 - 返回实际写入数量,错误码见errStr
    public native int write(boolean isPasv, short blockNum, byte[] key, byte[] buf,
                            byte keyType, byte block, boolean isKeyB);

    // 获取错误返回
    public static String errStr(int err) {
        // Positive values are byte counts from read or write, so errStr(16) returns "字节:16". The
        // values 0 and -1 to -7 have fixed messages, and any other value, such as -8, gives the
        // unknown-error text.
        if (err > 0) return "字节:" + err;
        String str = "未知错误";
        switch (err) {
            case 0:
                str = "权限不足操作失败";
                break;
            case -7:
                str = "权限码异常保护";
                break;
            case -6:
                str = "控制块写入保护";
                break;
            case -5:
                str = "密匙认证失败";
                break;
            case -4:
                str = "已移开感应区";
                break;
            case -3:
                str = "未复位激活";
                break;
            case -2:
                str = "数据大小错误";
                break;
            case -1:
                str = "参数错误";
                break;
        }
        return str;
    }
}
