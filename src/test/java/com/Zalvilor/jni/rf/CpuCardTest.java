/*
 * Exercises CpuCard and the IsoCos command layer over the serial reader. Before each test a reader
 * is opened, the card reset with its ATS copied into atr, and an IsoCos built on the CpuCard.
 * After each test they are freed in reverse order, IsoCos first and the reader last. Tests cover
 * ATS parsing, file selection, key and PIN checks, and encryption.
 */
package com.Zalvilor.jni.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Zalvilor.jni.ReaderStandin;
import com.Zalvilor.jni.utils.Convert;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CpuCardTest {
    @Rule
    public ReaderStandin standin = new ReaderStandin();

    private RfReader reader;
    private CpuCard cpu;
    private IsoCos cos;
    /**
     * 16 bytes leave room for the 12-byte ATS that reset copies in.
     */
    private final byte[] atr = new byte[16];

    @Before
    public void resetTheCard() {
        reader = new RfReader(RfReader.DevType_CU_SERIAL, RfReader.RfType_ISO14443A);
        assertTrue(reader.serialCfg((short) 1152, standin.path));
        assertTrue(reader.open());
        cpu = new CpuCard(reader);
        assertTrue(cpu.reset(false, atr));
        cos = new IsoCos(cpu);
    }

    @After
    public void free() {
        assertTrue(cos.free());
        assertTrue(cpu.free());
        assertTrue(reader.free());
    }

    @Test
    public void resetKeepsTheAts() {
        // cosCode 0x464D and cosVer 0x0102 are bytes 5–6 and 7–8 of this 12-byte ATS.
        assertEquals("0C78807002464D0102000000", cpu.atsStr());
        assertEquals("0C78807002464D0102000000", Convert.bytesToHexStr(atr, 12));
        assertEquals(0x464D, cpu.cosCode());
        assertEquals(0x0102, cpu.cosVer());
        assertEquals(305419896L, cpu.cardNo());
        // After halt the card no longer answers, so send returns null.
        assertTrue(cpu.halt());
        assertNull(cpu.send(ReaderStandin.SELECT_MF));
    }

    @Test
    public void selectFindsFiles() {
        assertEquals(CosErr.SW_9000, cos.select(0x3F00));
        // A missing file gives status 6A82 rather than an exception; select takes either an int id
        // or its two bytes.
        assertEquals(CosErr.SW_6A82, cos.select(new byte[]{0x2F, 0x01}));
        assertEquals("未找到文件", CosErr.getStr(CosErr.SW_6A82));
        // selectFCI returns the answer data as hex, or only the status word when the file is
        // missing.
        assertEquals("6F0483023F00", cos.selectFCI(0x3F00));
        assertEquals("6A82", cos.selectFCI("NO.APP".getBytes()));
    }

    @Test
    public void authAndVerifyCheckTheKeys() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0xFF);
        assertEquals(CosErr.SW_9000, cos.auth(0x3F00, (byte) 0, key));
        // The tests expect SW_FFFF for malformed input (a 6-byte key, a PIN with a G), but the
        // card's own status for wrong input of the right form, such as an 8-byte key or a wrong
        // PIN.
        assertEquals(0x0063, cos.auth(0x3F00, (byte) 0, new byte[8]));
        assertEquals(CosErr.SW_FFFF, cos.auth(0x3F00, (byte) 0, new byte[6]));
        assertEquals(0xC263, cos.verify(0x3F00, "654321"));
        assertEquals(CosErr.SW_9000, cos.verify(0x3F00, "123456"));
        assertEquals(CosErr.SW_FFFF, cos.verify(0x3F00, "12345G"));
        // The PIN is checked against the file named, so a missing file fails with 6A82 even with
        // the right PIN.
        assertEquals(CosErr.SW_6A82, cos.verify(0x2F01, "123456"));
    }

    @Test
    public void calcEncryptsAndDecrypts() {
        // calc works in place on the 8-byte array. Mode 0 must change it, and mode 1 must then
        // give back the plain text.
        byte[] plain = "8 bytes!".getBytes(), data = plain.clone();
        assertEquals(CosErr.SW_9000, cos.calc(0, (byte) 0, data));
        assertFalse(Arrays.equals(plain, data));
        assertEquals(CosErr.SW_9000, cos.calc(0, (byte) 1, data));
        assertArrayEquals(plain, data);
    }

    @Test
    public void fmAndPbocCosAreMadeOnTheCard() {
        // Only checks that FmCos and PbocCos can be built on the reset card and freed.
        assertTrue(new FmCos(cpu).free());
        assertTrue(new PbocCos(cpu).free());
    }
}
