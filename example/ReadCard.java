/*
 * Configures one serial reader, hands it to a polling loop and then blocks on a latch that the
 * loop's callback releases after printing the card. The callback runs apart from main, so the
 * latch is how its result gets back. The loop is stopped before the reader is freed, whether or
 * not a card came.
 */
import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni.rf.LoopReqCard;
import com.Zalvilor.jni.rf.M1Card;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni.utils.Convert;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits for a card on the serial reader at args[0] and prints its number, its type and block 1.
 */
public class ReadCard {
    public static void main(String[] args) throws InterruptedException {
        // Without the native library nothing below can work, so the program exits quietly.
        if (!Zalvilor.init()) return;
        RfReader reader = new RfReader(RfReader.DevType_CU_SERIAL, RfReader.RfType_ISO14443A);
        reader.serialCfg((short) 1152, args[0]);
        LoopReqCard loop = new LoopReqCard(100);
        CountDownLatch done = new CountDownLatch(1);
        // start returns false when the loop cannot run on the given reader, and main then skips
        // the wait.
        boolean started = loop.start(false, Collections.singletonList(reader), (uid, atqa, sak) -> {
            System.out.println("card number: " + Convert.getCardNoStr(uid));
            System.out.println("type: " + RfReader.typeStr(atqa));
            byte[] block = new byte[16];
            int n = loop.getM1Card().read(false, (short) 1, M1Card.M1_KEY_DEFAULT, block, (byte) 0, (byte) 1,
                    false, false);
            // read returns the number of bytes read on success, else a negative code that errStr
            // turns into text, so n both picks the branch and bounds the hex dump.
            System.out.println("block 1: " + (n > 0 ? Convert.bytesToHexStr(block, n, " ") : M1Card.errStr(n)));
            done.countDown();
            return true;
        });
        if (!started) System.out.println("no reader at " + args[0]);
        else if (!done.await(5, TimeUnit.SECONDS)) System.out.println("no card");
        // The loop is stopped first so that no poll is left using the reader that free then
        // releases.
        loop.stop();
        reader.free();
    }
}
