package com.Zalvilor.jni.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.Zalvilor.jni.rf.RfReader;

import java.util.HashMap;

/**
 * Finds card-reader USB devices, checks or requests permission for them, and opens them.
 */
public class UsbUtils {
    private static final String TAG = "Zalvilor_jni";
    private final Context ctx;
    private final UsbManager usbManager;
    private final IUsbFind usbFind;

    public UsbUtils(Context context,IUsbFind usbFind) {
        // The assert only runs with assertions enabled. Without them, a null context fails on the
        // getSystemService call.
        assert context != null;
        this.ctx = context;
        this.usbFind = usbFind;
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }


    /**
     * 默认查找方式
     * 查找相应的设备 Find the corresponding device
     * @param vendorId {@link UsbDevice#getVendorId()}
     * @param productId {@link UsbDevice#getProductId()}
     */
    public UsbDevice find(int vendorId,int productId){
        // Returns the first match in HashMap iteration order, which is not fixed when several
        // identical devices are attached.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if(device.getVendorId() == vendorId && device.getProductId() == productId){

                return device;
            }
        }
        return null;
    }

    /**
     * Find the reader device matching the model type
     * type 3: vendorId = 6790 productId = 57360
     * type 1: vendorId = 4292 productId = 528
     * type 4: vendorId = 1155 productId = 22353
     * type 6: vendorId = 6790 productId = 29987
     * type 0: any of the above, checked in this order
     */
    public static UsbDevice findReader(HashMap<String, UsbDevice> deviceMap,short modelType){
        for (UsbDevice device : deviceMap.values()) {
            // Cases fall through on purpose. With modelType 0 the breaks are skipped, so each
            // device is tested against the IDs for 3, 1, 4 and 6. The first device in map order
            // that matches any of them is returned. Types 3, 1 and 4 stop after their own test.
            // Unknown types never match.
            switch (modelType){
                case RfReader.DevType_AUTO:
                case RfReader.DevType_YZ_CH9326:
                    if(device.getVendorId() == 6790 &&  device.getProductId() == 57360){
                        return device;
                    }if(modelType != RfReader.DevType_AUTO) {
                    break;
                }
                case RfReader.DevType_HC_HID:
                    if(device.getVendorId() == 4292 &&  device.getProductId() == 528){
                        return device;
                    }if(modelType != RfReader.DevType_AUTO) {
                        break;
                    }
                case RfReader.DevType_MU_HID:
                    if(device.getVendorId() == 1155 &&  device.getProductId() == 22353){
                        return device;
                    }if(modelType != RfReader.DevType_AUTO) {
                        break;
                    }
                case RfReader.DevType_CU_CH340:
                    if(device.getVendorId() == 6790 &&  device.getProductId() == 29987){
                        return device;
                    }
            }
        }
        Log.w(TAG,  "deviceList not found Reader device");
        return null;
    }



    /**
     * 设定的查找方式
     * 查找相应的设备 Find the corresponding device
     * If a custom IUsbFind was given to the constructor it is used,
     *      otherwise the default lookup is used
     * @return 调用对应的查找方式
     * @param readerType model type, 0 for all
     */
    public UsbDevice findReader(short readerType){
        // A custom finder replaces the built-in ID table completely.
        if(usbFind != null){
            return usbFind.findReader(usbManager.getDeviceList(), readerType);
        }
        return findReader(usbManager.getDeviceList(),readerType);
    }


    /**
     * 检测设备是否存在 Check whether the device exists
     * Requests the permission if the device is present but not yet permitted
     */
    public boolean hasDevice(UsbDevice usbDevice){
        if(usbDevice == null){
            return false;
        }
        if (usbManager.hasPermission(usbDevice)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "requestPermission " + usbDevice.getProductName());
        }
        // The permission request is asynchronous. false here means "not usable yet", and a later
        // call can return true once the user grants it.
        usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(ctx, 0, new Intent(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        return false;
    }

    /**
     * @param model_type model type, 0 checks every known reader
     * @return 必须是已有权限的设备 Only devices that already have permission count
     */
    public boolean hasReader(short model_type){
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();

        if( model_type != RfReader.DevType_AUTO) {
            return hasDevice(findReader(deviceList, model_type));
        }

        // All four lookups run without short-circuiting, so permission is requested for every
        // attached reader that lacks it.
        boolean isType3 = hasDevice(findReader(deviceList, RfReader.DevType_YZ_CH9326));
        boolean isType1 = hasDevice(findReader(deviceList, RfReader.DevType_HC_HID));
        boolean isType4 = hasDevice(findReader(deviceList, RfReader.DevType_MU_HID));
        boolean isType6 = hasDevice(findReader(deviceList, RfReader.DevType_CU_CH340));

        return isType3 || isType1 || isType4 || isType6;
    }


    /**
     * 自定义找寻设备方式
     * Custom lookup used by {@link #findReader(short)} in place of the default one
     */
    public interface IUsbFind {
        UsbDevice findReader(HashMap<String, UsbDevice> deviceMap, short modelType);
    }


    /**
     * 打开设备 Get USB Device Connection
     */
    public UsbDeviceConnection open(UsbDevice usbDevice){
        // Returns null if the device cannot be opened, for example without permission.
        return usbManager.openDevice(usbDevice);
    }
}
