/*
 * Adapts Android's NFC reader mode to the IRfReader card interface, so phone NFC can be driven
 * with the same request, select, halt, CPU and Mifare Classic calls used for other readers. bind
 * stores an Activity and ReaderCallback, and open enables NFC-A reader mode with them; discovered
 * tags reach this object only through setNewTag. active then makes the pending tag current and
 * builds its NfcA, MifareClassic and IsoDep views. The card methods work only on those views and
 * return false, -1 or null while they are absent. cancel drops the views; close does the same,
 * clears the open flag and leaves reader mode.
 */
package com.Zalvilor.jni.rf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.ReaderCallback;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;

public class NfcReader implements IRfReader {
    private final static String TAG = "Zalvilor_jni";

    private NfcAdapter nfc;
    private Activity activity;
    private ReaderCallback callback;
    /**
     * Tag handed in by setNewTag and not yet taken up by active; close clears it.
     */
    private Tag newTag;
    /**
     * True only after open has enabled reader mode; hasOpen reports it, and bind refuses while it
     * is set.
     */
    private boolean flagStart;

    private Tag tag;
    private NfcA nfcA;
    private MifareClassic mf;
    private IsoDep cpu;
    /**
     * Copied from reqCard's redoRf. When true, rfHalt and cpuHalt also drop their view, so later
     * calls fail until active sees a different tag; close resets it.
     */
    private boolean idle;

    public NfcReader(Context context) {
        assert context != null;
        init(NfcAdapter.getDefaultAdapter(context));
    }

    public NfcReader(NfcAdapter nfcAdapter) {
        init(nfcAdapter);
    }

    private void init(NfcAdapter nfcAdapter) {
        assert nfcAdapter != null;
        nfc = nfcAdapter;
        activity = null;
        callback = null;
        newTag = null;
        flagStart = false;

        tag = null;
        mf = null;
        cpu = null;
        idle = false;
    }

    // Bind param, must first be bound
    public boolean bind(Activity activity,ReaderCallback callback) {
        if (activity == null || callback == null || hasOpen()) {
            return false;
        }
        this.activity = activity;
        this.callback = callback;
        return true;
    }

    // Switch activity, need to start the bound Activity and ReaderCallback
    public boolean resume(Activity activity) {
        if (activity == null || !hasOpen()) {
            return false;
        }
        if (this.activity.equals(activity)) {
            return true;
        }
        try {
            nfc.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A, null);
            this.activity = activity;
            return true;
        }catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setNewTag(Tag tag) {
        newTag = tag;
    }

    @Override
    synchronized public boolean open() {
        boolean ret = false;

        if (activity == null || callback == null) {
            return false;
        }

        if (hasOpen()) {
            return true;
        }

        if (activity.isDestroyed()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String cardPermission = "android.permission.NFC";
            if (activity.checkSelfPermission(cardPermission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{cardPermission}, 0);
                return false;
            }
        }

        if (nfc == null) {
            return false;
        }

        if (!nfc.isEnabled()) {
            return false;
        }

        try {
            nfc.enableReaderMode(activity,callback,NfcAdapter.FLAG_READER_NFC_A,null);
            ret = true;
        }catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }

        // flagStart follows the enable outcome, so hasOpen stays false when the platform throws
        // UnsupportedOperationException.
        flagStart = ret;
        return ret;
    }

    @Override
    synchronized public void close() {
        setNewTag(null);
        cancel();
        idle = false;
        flagStart = false;

        if (nfc == null || activity == null) {
            return;
        }

        try {
            if (!activity.isDestroyed()) {
                nfc.disableReaderMode(activity);
            }
        }catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    public boolean hasOpen() {
        return flagStart;
    }

    @Override
    public void active() {
        if (newTag == null) {
            return ;
        }
        if (newTag.equals(tag)) {
            return ;
        }
        cancel();
        tag = newTag;
        nfcA = NfcA.get(tag);
        mf = MifareClassic.get(tag);
        cpu = IsoDep.get(tag);
    }

    @Override
    public void cancel() {
        try {
            // Connected technologies are closed first, or the tag refuses the next connect.
            if (mf != null && mf.isConnected()) {
                mf.close();
            }
            if (cpu != null && cpu.isConnected()) {
                cpu.close();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        tag = null;
        nfcA = null;
        mf = null;
        cpu = null;
    }

    @Override
    public boolean hasPasvMode() {
        return true;
    }

    @Override
    public boolean beep(short t100ms) {
        return false;
    }

    @Override
    public boolean led(boolean on) {
        return false;
    }

    @Override
    public boolean reqCard(boolean redoRf, byte[] uid, byte[] atqa) {
        if (tag == null) {
            return false;
        }

        byte[] uidTemp = tag.getId();
        if (uid != null && uidTemp != null) {
            System.arraycopy(uidTemp,0,uid,0,Math.min(uidTemp.length,uid.length));
        }

        if (atqa != null && nfcA != null) {
            byte[] atqaTemp = nfcA.getAtqa();
            if (atqaTemp != null) {
                System.arraycopy(atqaTemp,0,atqa,0,Math.min(atqaTemp.length,atqa.length));
            }
        }
        idle = redoRf;
        return true;
    }

    @Override
    public boolean rfSelect(byte[] uid, byte[] sak) {
        if (nfcA == null) {
            return false;
        }
        if (sak != null) {
            sak[0] = (byte) nfcA.getSak();
        }
        try {
            if (mf != null) {
                mf.setTimeout(200);
                if (!mf.isConnected()) {
                    mf.connect();
                }
            }
            else {
                if (nfcA.isConnected()) {
                    nfcA.close();
                }
                nfcA.connect();
                nfcA.close();
            }
            return true;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean rfHalt() {
        if (mf == null) {
            return false;
        }
        try {
            if (mf.isConnected()) {
                mf.close();
            }
            if (idle) {
                mf = null;
            }
            return true;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int cpuReset(byte[] uid, byte[] ats) {
        int ret=-1;

        if (tag == null) {
            return ret;
        }

        byte[] uidTemp = tag.getId();
        if (uid != null && uidTemp != null) {
            System.arraycopy(uidTemp,0,uid,0,Math.min(uidTemp.length,uid.length));
        }

        if (cpu==null) {
            return ret;
        }
        try {
            // An open Mifare connection is closed first, since Android lets only one technology of
            // a tag be connected at a time.
            if (mf!=null && mf.isConnected()) {
                mf.close();
            }
            cpu.setTimeout(200);
            if (!cpu.isConnected()) {
                cpu.connect();
            }
        }catch (IOException e) {
            e.printStackTrace();
            return ret;
        }

        byte[] hisTemp = cpu.getHistoricalBytes();
        if (ats == null || hisTemp == null) {
            return 0;
        }

        // Zeroing leaves the five-byte header gap at zero, so the check below fills ats[0] with
        // the length.
        Arrays.fill(ats,(byte)0);
        ret = Math.min(hisTemp.length,ats.length);
        // Short historical bytes go after a five-byte header, cut to what fits. Example: 7 bytes
        // with a 32-byte ats land at ats[5..11], ret becomes 12, and ats[0] is set to 12.
        if (hisTemp.length < 0x10) {
            ret = Math.min(ret,ats.length-5);
            System.arraycopy(hisTemp,0,ats,5,ret);
            ret += 5;

        }else {
            // Sixteen or more historical bytes go from ats[0] with no header, cut to ats's length.
            System.arraycopy(hisTemp,0,ats,0,ret);
        }
        // Only a zero first byte is replaced, so in the long branch a nonzero first historical
        // byte stays as it is.
        if (ats[0]==0) {
            ats[0]=(byte)ret;
        }
        return ret;
    }

    @Override
    public byte[] cpuSend(byte[] apdu) {
        if (cpu == null) {
            return null;
        }
        try {
            if (!cpu.isConnected()) {
                return null;
            }
            return cpu.transceive(apdu);
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean cpuHalt() {
        if (cpu == null) {
            return false;
        }
        try {
            if (cpu.isConnected()) {
                cpu.close();
            }
            if (idle) {
                cpu=null;
            }
            return true;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean m1Auth(short block,byte[] pwd,boolean isKeyB) {
        if (mf == null) {
            return false;
        }

        if (!mf.isConnected()) {
            return false;
        }

        try {
            boolean b;
            if (isKeyB) {
                b = mf.authenticateSectorWithKeyB(mf.blockToSector(block),pwd);
            }else {
                b = mf.authenticateSectorWithKeyA(mf.blockToSector(block),pwd);
            }
            if (!b) {
                mf.close();
            }
            return b;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean m1Read(short block,byte[] buf) {
        if (mf == null) {
            return false;
        }

        if (!mf.isConnected()) {
            return false;
        }

        try {
            byte[]data = mf.readBlock(block);
            if (data.length!=M1Card.M1_BLOCK_SIZE) {
                return false;
            }
            System.arraycopy(data,0,buf,0,data.length);
            return true;
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean m1Write(short block, byte[] data) {
        if (mf == null) {
            return false;
        }

        if (!mf.isConnected()) {
            return false;
        }

        try {
            mf.writeBlock(block,data);

            for (int i=0;i<2;i++) {
                data = mf.readBlock(block);
                if (data != null && data.length==M1Card.M1_BLOCK_SIZE) {
                    return true;
                }
                if (i<1) {
                    Thread.sleep(200);
                }
            }
            return false;
        }catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
