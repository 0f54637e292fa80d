/*
 * Drives SerialPort against the program started by the ReaderStandin rule. One test exchanges a
 * PING frame, purges the pending bytes and checks that reads fail once the port is closed. The
 * other checks that empty or absent addresses are refused and that free succeeds only once.
 */
package com.Zalvilor.jni.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Zalvilor.jni.ReaderStandin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public ReaderStandin standin = new ReaderStandin();

    @Test
    public void pingIsAnsweredWithTheVersion() throws InterruptedException {
        SerialPort port = new SerialPort(0, 115200);
        assertTrue(port.setAddr(standin.path));
        assertTrue(port.open());
        assertTrue(port.setTimeout(1, 500));
        assertEquals(4, port.write(ReaderStandin.PING, 500));
        byte[] answer = new byte[64];
        int n = 0;
        // Reads may return the answer in pieces, so bytes are gathered until the whole frame is
        // in. That is 3 header bytes (02, length, status), the 19 version bytes and one check
        // byte, 23 in all.
        while (n < 3 + ReaderStandin.VERSION.length() + 1) {
            byte[] part = new byte[64];
            int got = port.read(part);
            assertTrue(got > 0);
            System.arraycopy(part, 0, answer, n, got);
            n += got;
        }
        assertEquals(ReaderStandin.VERSION, ReaderStandin.textOf(answer));

        port.write(ReaderStandin.PING, 500);
        // The pause lets the second answer arrive, so available sees pending bytes for purge to
        // discard.
        Thread.sleep(200);
        assertTrue(port.available() > 0);
        assertTrue(port.purge());
        assertEquals(0, port.available());
        port.close();
        assertEquals(-1, port.read(answer));
        assertTrue(port.free());
    }

    @Test
    public void badAddressesAreRefused() {
        SerialPort port = new SerialPort(-1, 9600);
        assertFalse(port.setAddr(""));
        assertFalse(port.open());
        assertTrue(port.setAddr("/dev/no-such-port"));
        assertFalse(port.open());
        assertFalse(port.isOpen());
        assertTrue(port.free());
        assertFalse(port.free());
    }
}
