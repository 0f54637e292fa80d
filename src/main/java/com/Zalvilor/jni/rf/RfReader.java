/*
 * Implements IRfReader by handing card commands to a native reader driver, with the device type
 * and RF protocol chosen at construction. Most card operations are native methods; open and
 * led(boolean) wrap other native calls, and active and cancel do nothing. When built with a
 * Context or UsbUtils, the private USB helpers keep one UsbDeviceConnection open, reuse it and
 * return its file descriptor. The native object is released through free.
 */
package com.Zalvilor.jni.rf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni.utils.UsbUtils;

import java.nio.ByteOrder;

public class RfReader implements IRfReader{
    private static final String TAG = "Zalvilor_jni";

    public static final short DevType_AUTO = 0x0000;// 全部搜索
    public static final short DevType_HC_HID = 0x0001;// hc hid
    public static final short DevType_CU_SERIAL = 0x0002;// cu serial
    public static final short DevType_YZ_CH9326 = 0x0003;// yz ch9326
    public static final short DevType_MU_HID = 0x0004;// mu hid
    public static final short DevType_YZ_SERIAL = 0x0005;// YZ Serial
    public static final short DevType_CU_CH340 = 0x0006;// CH340

    public static final short RfType_ISO14443A=0;// iso14443 type a
    public static final short RfType_ISO14443B=1;// iso14443 type b
    public static final short RfType_ISO15693=2;// iso15693

    private long rfReaderJni;
    private native boolean initObj(short devType,short rfType);
    private native boolean freeObj();

    private UsbUtils usbUtils;
    private UsbDeviceConnection usbReaderConnect;
    /**
     * Reuses an existing connection's descriptor. Returns -1 when there is no UsbUtils (the
     * two-argument constructor), when the device from findReader is not present, or when opening
     * fails.
     */
    private int usbReaderOpen(short devType) {
        if (usbReaderConnect != null) {
            return usbReaderConnect.getFileDescriptor();
        }
        if (usbUtils==null) {
            return -1;
        }
        UsbDevice dev = usbUtils.findReader(devType);
        if (!usbUtils.hasDevice(dev)) {
            return -1;
        }

        usbReaderConnect = usbUtils.open(dev);
        if (usbReaderConnect == null) {
            Log.e(TAG,"UsbUtils open fail");
            return -1;
        }
        return usbReaderConnect.getFileDescriptor();
    }
    /**
     * Does nothing when nothing is open; clearing the field lets the next usbReaderOpen open a new
     * connection.
     */
    private void usbReaderClose() {
        if (usbReaderConnect == null) {
            return ;
        }
        usbReaderConnect.close();
        usbReaderConnect = null;
    }

    public native short getDevType();
    public native boolean setDevType(short type);
    public native boolean serialCfg(short baud,String param);
    public native void serialOnly(boolean b);
    public native boolean ping(boolean start);
    public native boolean led(byte channel,byte flag);

    public native short getRfType();
    public native boolean setRfType(short type);
    public native String getVer();
    public native boolean rfReset();

    /**
     * Maps a card type code to a name; any code not listed gives "Unknown".
     */
    static public String typeStr(int typ) {
        String s = "Unknown";
        switch(typ) {
            case 0x0002:
                s="Mifare std. 4k(S70)";
                break;
            case 0x0004:
                s="Mifare std. 1k(S50)";
                break;
            case 0x0005:
                s="FM005";
                break;
            case 0x3300:
                s="SHC1102";
                break;
            case 0x0008:
                s="MIFARE PRO";
                break;
            case 0x0010:
                s="MIFARE LIGHT";
                break;
            case 0x0044:
                s="UltraLight";
                break;
            case 0x00b4:
                s="MIFARE PLUS";
                break;
            case 0x0344:
                s="DESFIRE";
                break;
            default:
                break;
        }

        return s;
    }

    /**
     * Combines the bytes as a little-endian unsigned 16-bit value, so {0x04, 0x00} becomes 0x0004,
     * "Mifare std. 1k(S50)", and {0x44, 0x03} becomes 0x0344, "DESFIRE".
     */
    static public String typeStr(byte[] typ) {
        return typeStr(Convert.bytesToUint16(typ, ByteOrder.LITTLE_ENDIAN));
    }

    public boolean free() {
        return freeObj();
    }

    /**
     * Without a UsbUtils, usbReaderOpen always returns -1. Every constructor throws AssertionError
     * when native setup fails.
     */
    public RfReader(short devType,short rfType) {
        usbUtils = null;
        usbReaderConnect = null;
        if (!initObj(devType,rfType)) {
            throw new AssertionError();
        }
    }

    /**
     * Builds its own UsbUtils from the context.
     */
    public RfReader(Context ctx,short devType,short rfType) {
        usbReaderConnect = null;
        assert ctx != null;
        usbUtils = new UsbUtils(ctx,null);
        if (!initObj(devType,rfType)) {
            throw new AssertionError();
        }
    }

    public RfReader(UsbUtils usbUtils,short devType,short rfType) {
        usbReaderConnect = null;
        assert usbUtils != null;
        this.usbUtils = usbUtils;
        if (!initObj(devType,rfType)) {
            throw new AssertionError();
        }
    }

    @Override
    public boolean hasPasvMode() {
        return false;
    }

    @Override
    public boolean open() {
        return ping(true);
    }

    @Override
    public native void close();

    @Override
    public void active() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public native boolean beep(short t100ms);

    @Override
    public boolean led(boolean on) {
        return led((byte)-1,(byte)(on?1:0));
    }

    @Override
    public native boolean reqCard(boolean redoRf,byte[] uid,byte[] atqa);

    @Override
    public native boolean rfSelect(byte[] uid,byte[] sak);

    @Override
    public native boolean rfHalt();

    /**
     * These natives share their signatures with the Java versions in NfcReader, so callers holding
     * an IRfReader can use either reader.
     */
    @Override
    public native int cpuReset(byte[] uid,byte[] ats);

    @Override
    public native byte[] cpuSend(byte[] apdu);

    @Override
    public native boolean cpuHalt();

    @Override
    public native boolean m1Auth(short block,byte[] pwd,boolean isKeyB);

    @Override
    public native boolean m1Read(short block,byte[] buf);

    @Override
    public native boolean m1Write(short block, byte[] data);
}
