/*
 * Connects an Android USB HID device to a native wrapper object. Each constructor creates the
 * native object and throws AssertionError if that fails. open() gets a UsbDeviceConnection through
 * UsbUtils and hands its file descriptor to the native side, and read, write and the report
 * methods then act on it. close() shuts the native wrapper and then the Java connection. free()
 * runs close() before it releases the native object.
 */
package com.Zalvilor.jni.comm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.Zalvilor.jni.utils.UsbUtils;

public class HidComm {
    private static final String TAG = "Zalvilor_jni";

    private final UsbUtils usbUtils;
    private final long hid = 0L;
    private UsbDeviceConnection hidConnect = null;

    public HidComm(Context context) {
        assert (context != null);
        this.usbUtils = new UsbUtils(context, null);
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    public HidComm(UsbUtils usbUtils) {
        assert (usbUtils != null);
        this.usbUtils = usbUtils;
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    // 创建
    private native boolean initObj();

    // 销毁
    private native boolean freeObj();

    public boolean free() {
        close();
        return freeObj();
    }

    // 打开
    private native boolean openWrapSysDevice(int usbfd, int readMaxSize);

    /**
     * Returns true at once when a connection is already held, so a repeated call neither reopens
     * the device nor applies a new readMaxSize.
     */
    public boolean open(UsbDevice device, int readMaxSize) {
        if (this.hidConnect != null) return true;
        if (this.usbUtils == null) return false;
        if (!this.usbUtils.hasDevice(device)) return false;
        // 连接设备
        this.hidConnect = this.usbUtils.open(device);
        if (this.hidConnect == null) {
            Log.e(TAG, "UsbUtils open fail");
            return false;
        }
        int connectFd = this.hidConnect.getFileDescriptor();
        if (this.openWrapSysDevice(connectFd, readMaxSize)) {
            return true;
        }
        // 关闭设备
        this.hidConnect.close();
        this.hidConnect = null;
        return false;
    }

    // 关闭
    private native void closeWrapSysDevice();

    public void close() {
        if (this.hidConnect == null) return;
        // The native wrapper is closed while the connection whose descriptor it was given is still
        // open.
        this.closeWrapSysDevice();
        // 关闭设备
        this.hidConnect.close();
        this.hidConnect = null;
    }

    // 是否打开
    public native boolean isOpen();

    // 读
    public native int read(byte[] data, int timeout);

    // 写
    public native int write(byte[] data, int timeout);

    // SetFeature
    public native int sendFeatureReport(byte[] data, int timeout);

    // GetFeature
    public native int getFeatureReport(byte[] data, int timeout);

    // 仅Usb时使用:用于获取HID中断口数据
    public native int getInputReport(byte[] data, int timeout);

    // 仅Usb时使用:用于设置CH9326
    public native boolean setCH9326(int baudrate);

}
