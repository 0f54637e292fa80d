/*
 * Gives raw access to an Android USB device through a native wrapper object. Construction creates
 * the native object or throws AssertionError. open() gets a UsbDeviceConnection from UsbUtils and
 * passes its file descriptor to the native side. close() and free() undo these steps in reverse
 * order. Once the device is open, the native methods set configurations and interfaces, run bulk,
 * interrupt and control transfers, and set up the listed serial chips on that descriptor.
 * bulkTransfer takes the timeout before the direction flag, but interruptTransfer takes the
 * direction flag first. Both are int, so swapping them still compiles.
 */
package com.Zalvilor.jni.comm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.Zalvilor.jni.utils.UsbUtils;

public class UsbComm {
    private static final String TAG = "Zalvilor_jni";

    private final UsbUtils usbUtils;
    private final long usb = 0L;
    private UsbDeviceConnection usbConnect = null;

    public UsbComm(Context context) {
        assert (context != null);
        this.usbUtils = new UsbUtils(context, null);
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    public UsbComm(UsbUtils usbUtils) {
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
     * While a connection is held, a second call returns true without looking at the device
     * argument, so it cannot switch to another device until close() has run.
     */
    public boolean open(UsbDevice device, int readMaxSize) {
        if (this.usbConnect != null) return true;
        if (this.usbUtils == null) return false;
        if (!this.usbUtils.hasDevice(device)) return false;
        // 连接设备
        this.usbConnect = this.usbUtils.open(device);
        if (this.usbConnect == null) {
            Log.e(TAG, "UsbUtils open fail");
            return false;
        }
        int connectFd = this.usbConnect.getFileDescriptor();
        if (this.openWrapSysDevice(connectFd, readMaxSize)) {
            return true;
        }
        // 关闭设备
        this.usbConnect.close();
        this.usbConnect = null;
        return false;
    }

    // 关闭
    private native void closeWrapSysDevice();

    public void close() {
        if (this.usbConnect == null) return;
        // The native side is closed while its file descriptor is still valid, and only then is the
        // Java connection released.
        closeWrapSysDevice();
        // 关闭设备
        this.usbConnect.close();
        this.usbConnect = null;
    }

    // 是否打开
    public native boolean isOpen();

    // 设置配置
    public native int setConfig(int usbDevice_config_id);

    // 获取配置
    public native int getConfig();

    // 申请接口
    public native int claimInterface(int usbDevice_interface_number);

    // 释放接口
    public native int releaseInterface(int usbDevice_interface_number);

    // 设置接口
    public native int setInterfaceAlternate(int usbDevice_interface_number, int usbDevice_interface_alt);

    // 批传输
    public native int bulkTransfer(short usbDevice_usbEnd_bEndpointAddress, byte[] wrap_usbSb_buffer, int timeout, int isInDire);

    // 中断传输
    public native int interruptTransfer(short usbDevice_usbEnd_bEndpointAddress, byte[] wrap_usbSb_buffer, int isInDire, int timeout);

    // 控制传输
    public native int controlTransfer(short bmRequestType, short bRequest, int wValue, int wIndex, byte[] wrap_usbSb_buffer, int timeout);

    // 清除端点停用
    public native int clearHalt(short usbDevice_usbEnd_bEndpointAddress);

    // 重置
    public native int resetDevice();

    // 仅Usb时使用:用于快速配置CH340串口芯片
    public native int setCH340(int baudrates, int tryTime);

    // 仅Usb时使用:用于快速配置Usb转串口芯片通用接口
    public native int setUSBSerialControllerD(int baudrates, int tryTime);

    // 仅Usb时使用:用于快速配置FT232RL串口芯片
    public native int setFT232Uart(int baudrates, int dataBits, int stopBits);

    // 仅Usb时使用:用于快速配置CH9329向端点发送数据透传
    public native int setCH9329Cfg(int CH9329Cfg_SumCheck, int CH9329Cfg_BaudRate, short CH9329Cfg_RecvOvertime,
                                   short CH9329Cfg_SendOvertime, int CH9329Cfg_VID, short CH9329Cfg_PID, int tryTime);

}
