/*
 * Covers M1Card reads and writes, both inside a LoopReqCard callback and directly on an opened
 * reader, plus the text form of access bits. The loop test collects results in a thread-safe list
 * and counts calls with a semaphore, since the callback runs apart from the test thread.
 */
package com.Zalvilor.jni.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Zalvilor.jni.ReaderStandin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class M1CardTest {
    @Rule
    public ReaderStandin standin = new ReaderStandin();

    @Test
    public void loopHandsTheCardToItsCallbackOnce() throws InterruptedException {
        RfReader reader = new RfReader(RfReader.DevType_CU_SERIAL, RfReader.RfType_ISO14443A);
        assertTrue(reader.serialCfg((short) 1152, standin.path));
        LoopReqCard loop = new LoopReqCard(10);
        List<Object> seen = new CopyOnWriteArrayList<>();
        Semaphore calls = new Semaphore(0);
        assertTrue(loop.start(false, Collections.singletonList(reader), (uid, atqa, sak) -> {
            M1Card m1 = loop.getM1Card();
            byte[] key = M1Card.M1_KEY_DEFAULT, data = "block 5 written.".getBytes(), buf = new byte[16];
            seen.add(Arrays.equals(ReaderStandin.UID, uid));
            seen.add(m1.read(false, (short) 4, key, buf, (byte) 0, (byte) 1, false, false));
            seen.add(m1.write(false, (short) 5, key, data, (byte) 0, (byte) 1, false));
            m1.read(false, (short) 5, key, buf, (byte) 0, (byte) 1, false, false);
            seen.add(Arrays.equals(data, buf));
            seen.add(m1.read(false, (short) 4, new byte[6], buf, (byte) 0, (byte) 1, false, false));
            seen.add(m1.read(false, (short) 4, key, buf, (byte) 0, (byte) 2, false, false));
            seen.add(m1.write(false, (short) 7, key, new byte[16], (byte) 0, (byte) 1, false));
            seen.add(m1.cardNo());
            calls.release();
            return true;
        }));
        assertTrue(calls.tryAcquire(5, TimeUnit.SECONDS));
        // The pause gives the loop time for another call; no permit left afterwards shows the same
        // card was handed over only once.
        Thread.sleep(300);
        loop.stop();
        assertFalse(loop.hasStart());
        assertEquals(0, calls.availablePermits());
        // In order: the UID matches; block 4 reads and block 5 writes 16 bytes each; block 5 reads
        // back as written; a zero key gives -5; a two-block read from block 4 gives -2; writing
        // block 7 gives -6; then the card number.
        assertEquals(Arrays.asList(true, 16, 16, true, -5, -2, -6, 305419896L), seen);
        // The test never opened the reader itself, and it expects reqCard to fail once the loop
        // has stopped.
        assertFalse(reader.reqCard(false, new byte[4], new byte[2]));
    }

    @Test
    public void readsAcrossSectorsAndKeepsTheGuards() {
        RfReader reader = new RfReader(RfReader.DevType_CU_SERIAL, RfReader.RfType_ISO14443A);
        assertTrue(reader.serialCfg((short) 1152, standin.path));
        assertTrue(reader.open());
        M1Card m1 = new M1Card(reader);
        byte[] key = M1Card.M1_KEY_DEFAULT, buf = new byte[64];
        assertEquals(-3, m1.read(true, (short) 4, key, buf, (byte) 0, (byte) 1, false, false));
        // Three blocks from 62 would reach block 64, beyond blocks 0–63, so the test expects -1.
        assertEquals(-1, m1.read(false, (short) 62, key, buf, (byte) 0, (byte) 3, false, false));
        // Four blocks from 6 run into the next sector, giving 64 bytes. buf[16..31] is block 7,
        // the sector trailer, whose bytes 6–9 hold the access bits.
        assertEquals(64, m1.read(false, (short) 6, key, buf, (byte) 0, (byte) 4, false, false));
        assertArrayEquals(M1Card.M1_POWER_DEFAULT, Arrays.copyOfRange(buf, 16 + 6, 16 + 10));
        // Writing block 0 gives 0, not the 16 that other blocks give.
        assertEquals(0, m1.write(false, (short) 0, key, new byte[16], (byte) 0, (byte) 1, false));
        m1.protect(true, false);
        byte[] trailer = M1Card.makeCtl(key, key, new byte[]{0, 0, 0, 0});
        // With protect(true, false) set, a trailer built by makeCtl from the two keys and four
        // zero access bytes is refused with -7.
        assertEquals(-7, m1.write(false, (short) 7, key, trailer, (byte) 0, (byte) 1, false));
        assertTrue(m1.halt());
        // After halt cardNo reads 0.
        assertEquals(0, m1.cardNo());
        assertTrue(m1.free());
        assertTrue(reader.free());
    }

    @Test
    public void powerStringsRoundTrip() {
        // Each group of three digits is one block's access bits. The default gives 000 to the data
        // blocks and 001 to the trailer.
        assertEquals("000 000 000 001", M1Card.parsePowerStr(M1Card.M1_POWER_DEFAULT));
        assertEquals("010 010 010 011", M1Card.parsePowerStr(M1Card.M1_POWER_WLOCK_PRO));
        byte[] power = new byte[4];
        assertTrue(M1Card.dumpPowerStr("010 010 010 011", power));
        // Only the first three bytes are compared, so the fourth byte of power is left unchecked.
        assertArrayEquals(Arrays.copyOf(M1Card.M1_POWER_WLOCK_PRO, 3), Arrays.copyOf(power, 3));
        // The test expects false for a string with only three groups and a digit 2.
        assertFalse(M1Card.dumpPowerStr("010 010 012", power));
        // Four zero bytes give null rather than a string.
        assertNull(M1Card.parsePowerStr(new byte[]{0, 0, 0, 0}));
    }
}
