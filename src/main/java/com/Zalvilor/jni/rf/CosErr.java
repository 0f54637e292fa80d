/*
 * Reads the status word from the last two bytes of a card response and gets the text for a code
 * natively. The SW_ constants are built in the same byte order that cosDataSW uses.
 */
package com.Zalvilor.jni.rf;

import com.Zalvilor.jni.utils.Convert;

import java.nio.ByteOrder;

public class CosErr {
    // 状态字按小端序组合:SW1为低字节,SW2为高字节
    public final static int SW_0000 = 0x0000;
    public final static int SW_0001 = 0x0100;
    public final static int SW_9000 = 0x0090;  // 命令执行成功

    public final static int SW_FFFF = 0xFFFF;

    public final static int SW_6A88 = 0x886A;
    public final static int SW_6A83 = 0x836A;
    public final static int SW_6A82 = 0x826A;
    public final static int SW_6A81 = 0x816A;
    public final static int SW_6988 = 0x8869;
    public final static int SW_6985 = 0x8569;
    public final static int SW_6983 = 0x8369;
    public final static int SW_6982 = 0x8269;


    public static int cosDataSW(byte[] data) {
        if (data == null) return SW_FFFF;
        // A null response or one shorter than two bytes gives SW_FFFF. A response ending 0x90 0x00
        // gives 0x0090, which equals SW_9000.
        if (data.length < 2) return SW_FFFF;
        byte sw1 = data[data.length - 2];
        byte sw2 = data[data.length - 1];
        return Convert.bytesToUint16(new byte[]{sw1, sw2}, ByteOrder.LITTLE_ENDIAN);
    }


    public static native String getStr(int code);
}
