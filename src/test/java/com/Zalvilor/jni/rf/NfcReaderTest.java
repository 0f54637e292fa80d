/*
 * Runs NfcReader on Robolectric's NfcAdapter, with NFC reported present and enabled. The reader is
 * bound to a started Activity with setNewTag as the tag callback, and it is fed the tag that
 * NfcTagStandin creates. Tests cover the polling loop, a CPU card over ISO-DEP, the ATS built from
 * the historical bytes, and refusal to open without the NFC permission.
 */
package com.Zalvilor.jni.rf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.Zalvilor.jni.ReaderStandin;
import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni.stubs.NfcTagStandin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NfcReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NfcAdapter adapter;
    private NfcReader nfc;
    private final LoopReqCard loop = new LoopReqCard(10);

    @Before
    public void setUp() {
        assertTrue(Zalvilor.init());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        nfc = new NfcReader(app);
        // Passing nfc::setNewTag makes every tag the adapter dispatches come back to this same
        // reader.
        assertTrue(nfc.bind(Robolectric.buildActivity(Activity.class).setup().get(), nfc::setNewTag));
    }

    @Test
    public void loopReportsTheTagOnceUntilActivated() throws InterruptedException {
        // Only this test grants the permission, so openNeedsThePermission sees it absent.
        shadowOf(app).grantPermissions("android.permission.NFC");
        List<Object> seen = new CopyOnWriteArrayList<>();
        Semaphore calls = new Semaphore(0);
        assertTrue(loop.start(false, Collections.singletonList(nfc), (uid, atqa, sak) -> {
            M1Card m1 = loop.getM1Card();
            // Over NFC the card is reset from the uid and sak that the loop passed in before the
            // block is read.
            seen.add(m1.reset(true, uid, sak));
            seen.add(m1.read(true, (short) 4, M1Card.M1_KEY_DEFAULT, new byte[16], (byte) 0, (byte) 1, false, false));
            calls.release();
            return true;
        }));
        // The pause lets the loop start polling before the tag arrives.
        Thread.sleep(100);
        shadowOf(adapter).dispatchTagDiscovered(NfcTagStandin.create());
        assertTrue(calls.tryAcquire(5, TimeUnit.SECONDS));
        // Within this pause there is no second call: the tag is reported once until activeLoop
        // makes the loop report it again.
        Thread.sleep(200);
        assertEquals(0, calls.availablePermits());
        loop.activeLoop();
        assertTrue(calls.tryAcquire(5, TimeUnit.SECONDS));
        loop.stop();
        assertEquals(Arrays.asList(true, 16, true, 16), seen);
    }

    @Test
    public void cpuCardAnswersOverNfc() {
        nfc.setNewTag(NfcTagStandin.create());
        nfc.active();
        CpuCard cpu = new CpuCard(nfc);
        // reset succeeds even with no ATS buffer, and cosCode comes from the tag's historical
        // bytes 46 4D.
        assertTrue(cpu.reset(true, null));
        assertEquals(0x464D, cpu.cosCode());
        assertEquals(CosErr.SW_9000, CosErr.cosDataSW(cpu.send(ReaderStandin.SELECT_MF)));
        assertTrue(cpu.free());
    }

    @Test
    public void cpuResetCutsTheHistoricalBytesToTheAtsBuffer() {
        nfc.setNewTag(NfcTagStandin.create());
        nfc.active();
        byte[] ats = new byte[8];
        // The buffer holds 8 bytes, so the ATS is cut to a length byte of 8, four zeros and the
        // historical bytes 46 4D 01, with the final 02 dropped.
        assertEquals(8, nfc.cpuReset(null, ats));
        assertArrayEquals(new byte[]{8, 0, 0, 0, 0, 0x46, 0x4D, 0x01}, ats);
    }

    @Test
    public void openNeedsThePermission() {
        // No permission was granted in this test, so open fails.
        assertFalse(nfc.open());
    }
}
