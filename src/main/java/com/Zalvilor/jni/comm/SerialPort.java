/*
 * Configures and drives a serial port through a native object. A constructor passes the port
 * index, baud rate, timeout and the framing codes below to initObj, and it throws AssertionError
 * if that call fails. After that, open, read, write, purge and close act on the native port, and
 * free releases it. enumPorts lists ports and needs no instance.
 */
package com.Zalvilor.jni.comm;

public class SerialPort {
    private static final String TAG = "Zalvilor_jni";
    private final long serialPort = 0L;

    public static final byte Parity_none = 0;
    public static final byte Parity_odd = 1;
    public static final byte Parity_even = 2;
    public static final byte Parity_mark = 3;
    public static final byte Parity_space = 4;

    /**
     * Each data-bit code equals its bit count.
     */
    public static final byte Databits_4 = 4;
    public static final byte Databits_5 = 5;
    public static final byte Databits_6 = 6;
    public static final byte Databits_7 = 7;
    public static final byte Databits_8 = 8;

    /**
     * Stop bits one and two are coded by their count, while one and a half stop bits is coded as
     * 3.
     */
    public static final byte Stopbits_one = 1;
    public static final byte Stopbits_two = 2;
    public static final byte Stopbits_onePointFive = 3;

    public static final byte FlowCtl_none = 0;
    public static final byte FlowCtl_soft = 1;
    public static final byte FlowCtl_hard = 2;

    /**
     * Every setting goes to initObj unchanged. When initObj returns false the constructor throws
     * AssertionError, so no instance exists that would need free().
     */
    public SerialPort(int addrIndex, int baudrates,
                      int timeout, byte parity, byte bits, byte stopbits,
                      byte flow_control) {
        if (!this.initObj(addrIndex, baudrates, timeout, parity, bits, stopbits, flow_control)) {
            throw new AssertionError();
        }
    }

    /**
     * Uses a timeout of 1 with 8 data bits, no parity, one stop bit and no flow control, the
     * common 8N1 framing.
     */
    public SerialPort(int addrIndex, int baudrates) {
        if (!this.initObj(addrIndex, baudrates, 1, Parity_none, Databits_8, Stopbits_one, FlowCtl_none)) {
            throw new AssertionError();
        }
    }

    // 创建
    private native boolean initObj(int addrIndex, int baudrates,
                                   int timeout, byte parity, byte bits, byte stopbits,
                                   byte flow_control);

    // 枚举
    public native static String enumPorts();

    // 销毁
    private native boolean freeObj();

    public boolean free() {
        return this.freeObj();
    }

    // 打开
    public native boolean open();

    // 关闭
    public native void close();

    // 是否打开
    public native boolean isOpen();

    // 读
    public native int read(byte[] data);

    // 写
    public native int write(byte[] data, int timeout);

    // 清空缓存
    public native boolean purgeRead();

    public native boolean purgeWrite();

    public native boolean purge();

    // 获取可读字节数
    public native int available();

    // 设置地址 address="/dev/ttymxc1"
    public native boolean setAddr(String address);

    // 获取地址
    public native String getAddr();

    // 设置波特率
    public native boolean setBaudrate(int baudrates);

    // 获取波特率
    public native int getBaudrate();

    // 设置超时时间
    public native boolean setTimeout(int isBlocked, int milliseconds);
}
