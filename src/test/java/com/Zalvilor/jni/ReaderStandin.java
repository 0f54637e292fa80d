/*
 * JUnit rule that checks the native library loads and starts the reader-standin program around
 * each test, then kills it afterwards. The device path that the program prints becomes the address
 * tests give to the serial API. Tests compare answers against the PING, UID, SELECT_MF and VERSION
 * constants. The static helpers decode answer frames and register USB devices with Robolectric.
 */
package com.Zalvilor.jni;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the library and runs target/reader-standin for a test; adds USB readers to Robolectric's
 * UsbManager, behind which the libusb stand-in answers.
 */
public class ReaderStandin extends ExternalResource {
    public static final byte[] PING = {0x02, 0x01, 0x01, 0x00};
    public static final byte[] UID = {0x78, 0x56, 0x34, 0x12};
    public static final byte[] SELECT_MF = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00};
    public static final String VERSION = "Reader stand-in 1.0";

    /**
     * Set in before(); it is null if the program exits without printing a line.
     */
    public String path;
    private Process process;

    @Override
    protected void before() throws IOException {
        assertTrue(Zalvilor.init());
        process = new ProcessBuilder("target/reader-standin").start();
        // readLine blocks until the program prints its first line, so before() returns only once
        // the path is known.
        path = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    @Override
    protected void after() {
        // Each test starts its own process in before(), so no state carries over from one test to
        // the next.
        process.destroy();
    }

    /** The text that an answer frame (02 LEN STATUS DATA BCC) with status 00 carries, else null. */
    public static String textOf(byte[] frame) {
        if (frame[0] != 0x02 || frame[2] != 0x00) return null;
        // LEN counts the status byte as well, hence the minus one. Example: the answer to PING
        // carries VERSION, 19 characters, so LEN is 20 and 19 bytes are read from offset 3.
        return new String(frame, 3, frame[1] - 1, StandardCharsets.US_ASCII);
    }

    public static UsbDevice addUsbReader(int vendorId, int productId, boolean permission) {
        assertTrue(Zalvilor.init());
        // The device name is built from the two ids, so different vendor/product pairs get
        // different names.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId, 0, 0, 0, null, null,
                "1.0", new UsbConfiguration[0], "SN", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        // permission decides whether the app is treated as allowed to use the device; UsbTest
        // passes false to see opening refused.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }
}
