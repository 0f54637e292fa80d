/*
 * Tests USB lookup and the HID and bulk transports against devices registered through
 * ReaderStandin.addUsbReader, with the native side answering behind them. A UsbUtils built on the
 * application context is passed to HidComm or UsbComm, or HidComm builds its own from the context.
 * Each test opens, exchanges a PING frame or reports, then frees.
 */
package com.Zalvilor.jni.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.Zalvilor.jni.ReaderStandin;
import com.Zalvilor.jni.utils.UsbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readersAreFoundByTheirIds() {
        UsbDevice reader = ReaderStandin.addUsbReader(4292, 528, true);
        UsbUtils utils = new UsbUtils(context, null);
        // The same registered device is found both by findReader with 0 and by its vendor and
        // product ids.
        assertEquals(reader, utils.findReader((short) 0));
        assertEquals(reader, utils.find(4292, 528));
        assertNull(utils.findReader((short) 3));
        assertTrue(utils.hasReader((short) 0));
        // The test expects null from a UsbUtils whose callback always answers null.
        assertNull(new UsbUtils(context, (devices, type) -> null).findReader((short) 1));
    }

    @Test
    public void deviceWithoutPermissionDoesNotOpen() {
        UsbDevice reader = ReaderStandin.addUsbReader(6790, 57360, false);
        UsbUtils utils = new UsbUtils(context, null);
        // The device is registered but lacks permission, so hasDevice is false and HidComm will
        // not open it.
        assertFalse(utils.hasDevice(reader));
        assertFalse(new HidComm(utils).open(reader, 64));
    }

    @Test
    public void hidAnswersAFrameAndKeepsFeatureReports() {
        HidComm hid = new HidComm(context);
        assertTrue(hid.open(ReaderStandin.addUsbReader(4292, 528, true), 64));
        // PING fills the first four bytes and zeros the rest of the 64; the same array then
        // receives the answer frame.
        byte[] report = Arrays.copyOf(ReaderStandin.PING, 64);
        assertEquals(64, hid.write(report, 500));
        assertEquals(64, hid.read(report, 500));
        assertEquals(ReaderStandin.VERSION, ReaderStandin.textOf(report));
        // The first byte, 5, is the report number; reading that report back fills the array with
        // the three bytes sent.
        assertEquals(4, hid.sendFeatureReport(new byte[]{5, 1, 2, 3}, 500));
        byte[] feature = {5, 0, 0, 0};
        assertEquals(4, hid.getFeatureReport(feature, 500));
        assertArrayEquals(new byte[]{5, 1, 2, 3}, feature);
        hid.close();
        assertFalse(hid.isOpen());
        assertTrue(hid.free());
    }

    @Test
    public void usbCommTalksThroughACh340() {
        UsbComm usb = new UsbComm(new UsbUtils(context, null));
        assertTrue(usb.open(ReaderStandin.addUsbReader(6790, 29987, true), 64));
        assertEquals(0, usb.setCH340(115200, 3));
        // As used here, a last argument of 0 sends the 4 PING bytes and 1 reads back. The answer
        // is 4 + 19 = 23 bytes: header, version text and check byte.
        assertEquals(4, usb.bulkTransfer((short) 0x02, ReaderStandin.PING, 500, 0));
        byte[] answer = new byte[64];
        assertEquals(4 + ReaderStandin.VERSION.length(), usb.bulkTransfer((short) 0x02, answer, 500, 1));
        assertEquals(ReaderStandin.VERSION, ReaderStandin.textOf(answer));
        // setConfig returns 0 on success, and getConfig then reports the value set.
        assertEquals(0, usb.setConfig(2));
        assertEquals(2, usb.getConfig());
        assertTrue(usb.free());
        assertFalse(usb.isOpen());
    }
}
