/*
 * Tests RfReader on three kinds of device: the serial reader behind the ReaderStandin process, USB
 * readers registered with Robolectric, and DevType_AUTO finding one of them. The serial test runs
 * the whole card sequence: request, select, authenticate, write and read, then CPU reset and APDU.
 * The others check that bad settings are refused and that each USB type reaches the card.
 */
package com.Zalvilor.jni.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.Zalvilor.jni.ReaderStandin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RfReaderTest {
    @Rule
    public ReaderStandin standin = new ReaderStandin();

    /**
     * Shared buffers filled by reqCard and rfSelect: 4 bytes for the UID, 2 for the ATQA and 1 for
     * the SAK.
     */
    private final byte[] uid = new byte[4], atqa = new byte[2], sak = new byte[1];

    @Test
    public void serialReaderWorksTheCard() {
        RfReader reader = new RfReader(RfReader.DevType_CU_SERIAL, RfReader.RfType_ISO14443A);
        assertTrue(reader.serialCfg((short) 1152, standin.path));
        assertTrue(reader.open());
        assertEquals(ReaderStandin.VERSION, reader.getVer());
        assertTrue(reader.beep((short) 1));
        assertTrue(reader.led(true));
        assertTrue(reader.reqCard(false, uid, atqa));
        assertArrayEquals(ReaderStandin.UID, uid);
        assertEquals("Mifare std. 1k(S50)", RfReader.typeStr(atqa));
        // Selecting with the requested UID gives SAK 0x28, the same value the NFC tag reports.
        assertTrue(reader.rfSelect(uid, sak));
        assertEquals(0x28, sak[0]);

        byte[] data = "block 4 written.".getBytes(), buf = new byte[16];
        // Authentication of block 4 comes before the write and the read; a zero key afterwards is
        // refused.
        assertTrue(reader.m1Auth((short) 4, M1Card.M1_KEY_DEFAULT, false));
        assertTrue(reader.m1Write((short) 4, data));
        assertTrue(reader.m1Read((short) 4, buf));
        assertArrayEquals(data, buf);
        assertFalse(reader.m1Auth((short) 4, new byte[6], false));

        // cpuReset returns the ATS length, 12, in a 32-byte buffer.
        assertEquals(12, reader.cpuReset(uid, new byte[32]));
        assertEquals(CosErr.SW_9000, CosErr.cosDataSW(reader.cpuSend(ReaderStandin.SELECT_MF)));
        // After close, reqCard fails, and free still succeeds.
        reader.close();
        assertFalse(reader.reqCard(false, uid, atqa));
        assertTrue(reader.free());
    }

    @Test
    public void badSettingsAreRefused() {
        // The constructor throws AssertionError for device type 7.
        assertThrows(AssertionError.class, () -> new RfReader((short) 7, RfReader.RfType_ISO14443A));
        RfReader reader = new RfReader(RfReader.DevType_CU_SERIAL, RfReader.RfType_ISO14443A);
        // Zero as the first argument and an empty path are both refused; with no valid
        // configuration, open fails.
        assertFalse(reader.serialCfg((short) 0, standin.path));
        assertFalse(reader.serialCfg((short) 1152, ""));
        assertFalse(reader.open());
        assertFalse(reader.setDevType((short) 7));
        assertFalse(reader.setRfType((short) 3));
        assertTrue(reader.free());
    }

    @Test
    public void hidAndCh340ReadersAnswer() {
        ReaderStandin.addUsbReader(4292, 528, true);
        ReaderStandin.addUsbReader(6790, 29987, true);
        // Built from a context, both the HID and the setCH340 device types find their registered
        // device on open without being given it.
        for (short type : new short[]{RfReader.DevType_HC_HID, RfReader.DevType_CU_CH340}) {
            RfReader reader = new RfReader(RuntimeEnvironment.getApplication(), type, RfReader.RfType_ISO14443A);
            assertTrue(reader.open());
            assertTrue(reader.reqCard(false, uid, atqa));
            assertArrayEquals(ReaderStandin.UID, uid);
            reader.close();
            assertTrue(reader.free());
        }
    }

    @Test
    public void autoFindsTheUsbReader() {
        ReaderStandin.addUsbReader(1155, 22353, true);
        RfReader reader = new RfReader(RuntimeEnvironment.getApplication(), RfReader.DevType_AUTO,
                RfReader.RfType_ISO14443A);
        assertTrue(reader.open());
        // With DevType_AUTO the reader takes the type of the device it found, DevType_MU_HID for
        // ids 1155/22353, and getDevType reports it after open.
        assertEquals(RfReader.DevType_MU_HID, reader.getDevType());
        assertTrue(reader.rfReset());
        assertTrue(reader.free());
    }
}
