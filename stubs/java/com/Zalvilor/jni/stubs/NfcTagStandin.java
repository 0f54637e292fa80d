/*
 * Supplies a Tag whose service answers every call in-process, from its own 64-block memory and
 * fixed APDU replies, so NfcReader can be tested without NFC hardware.
 */
package com.Zalvilor.jni.stubs;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Stand-in for the phone's NFC tag, for Robolectric: a Tag whose INfcTag service is this proxy,
 * holding a MIFARE Classic 1K card (UID 78 56 34 12, ATQA 04 00, SAK 28) with an ISO-DEP side
 * (historical bytes 46 4D 01 02). MIFARE commands 60/61, 30 and A0 work on its memory; of the
 * APDUs, SELECT 3F00 answers 90 00, other files 6A 82, other instructions 6D 00.
 */
public class NfcTagStandin implements InvocationHandler {
    public static final byte[] UID = {0x78, 0x56, 0x34, 0x12};
    private final byte[][] mem = new byte[64][16];
    private int authSector = -1;

    private NfcTagStandin() {
        System.arraycopy(UID, 0, mem[0], 0, 4);
        mem[0][4] = (byte) (UID[0] ^ UID[1] ^ UID[2] ^ UID[3]);
        for (int b = 3; b < 64; b += 4) {
            Arrays.fill(mem[b], (byte) 0xFF);
            mem[b][7] = 0x07;
            mem[b][8] = (byte) 0x80;
            mem[b][9] = 0x69;
        }
    }

    public static Tag create() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x28);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[]{0x46, 0x4D, 0x01, 0x02});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, new NfcTagStandin());
        return new Tag(UID, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA, new Bundle(), isoDep}, 0, 0L, service);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "isTagUpToDate":
            case "isPresent":
                return true;
            case "transceive":
                byte[] answer = (Boolean) args[2] ? apdu((byte[]) args[1]) : mifare((byte[]) args[1]);
                return new TransceiveResult(answer == null ? TransceiveResult.RESULT_FAILURE
                        : TransceiveResult.RESULT_SUCCESS, answer);
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "NfcTagStandin";
        }
        // connect, reconnect, setTimeout and the rest succeed
        Class<?> type = method.getReturnType();
        return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
    }

    private byte[] mifare(byte[] cmd) {
        int block = cmd[1] & 0xFF;
        switch (cmd[0]) {
            case 0x60:
            case 0x61:
                int key = cmd[0] == 0x60 ? 0 : 10;
                boolean match = Arrays.equals(Arrays.copyOfRange(cmd, 6, 12),
                        Arrays.copyOfRange(mem[block | 3], key, key + 6));
                authSector = match ? block / 4 : -1;
                return match ? new byte[0] : null;
            case 0x30:
                // A trailer block is returned whole here, keys included, whereas a real card reads
                // key A back as zeros.
                return block / 4 == authSector ? mem[block].clone() : null;
            case (byte) 0xA0:
                if (block / 4 != authSector || block == 0) return null;
                System.arraycopy(cmd, 2, mem[block], 0, 16);
                return new byte[0];
        }
        return null;
    }

    private static byte[] apdu(byte[] a) {
        if (a[1] != (byte) 0xA4) return new byte[]{0x6D, 0x00};
        boolean mf = a.length >= 7 && a[5] == 0x3F && a[6] == 0x00;
        return mf ? new byte[]{(byte) 0x90, 0x00} : new byte[]{0x6A, (byte) 0x82};
    }

    /** Empty shadows in place of Robolectric's, so that the framework's tag code runs against the proxy. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class BasicTagTechnologyShadow {
    }

    @Implements(IsoDep.class)
    public static class IsoDepShadow {
    }
}
