/*
 * Converts between byte arrays and uppercase hex text, reads and writes unsigned 16- and 32-bit
 * values in a chosen byte order, and formats card numbers as ten digits. All methods are static
 * and share no state. The no-separator hex overloads delegate downward, and the byte-array
 * card-number formatter builds on the little-endian 32-bit reader. Bad input mostly yields null or
 * -1 rather than an exception.
 */
package com.Zalvilor.jni.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class Convert {


    public static String bytesToHexStr(byte[] bytes, int use_len, String link) {
        if(bytes != null) {

            // use_len must lie in 1..bytes.length, so an empty array always gives null.
            if (use_len < 1 || use_len > bytes.length) return null;

            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < use_len; ++i) {

                String hex;
                // Masking with 255 maps a negative byte into 0..255, so (byte)-1 becomes "ff";
                // one-digit results such as "a" get a leading 0.
                if((hex = Integer.toHexString(bytes[i] & 255)).length() < 2) {
                    sb.append(0);
                }

                // The separator follows every byte, the last one included, so {1,2} with ":" gives
                // "01:02:"; the final uppercasing also applies to the separator.
                sb.append(hex).append(link);
            }

            return sb.toString().toUpperCase();
        } else {
            return null;
        }
    }

    public static String bytesToHexStr(byte[] bytes, int use_len ) {
        if(bytes != null) {

            if (use_len < 1 || use_len > bytes.length) return null;

            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < use_len; ++i) {

                String hex;
                if((hex = Integer.toHexString(bytes[i] & 255)).length() < 2) {
                    sb.append(0);
                }

                sb.append(hex);
            }

            return sb.toString().toUpperCase();
        } else {
            return null;
        }
    }

    public static String bytesToHexStr(byte[] bytes ) {
        if(bytes == null){
            return null;
        }
        return bytesToHexStr(bytes, bytes.length);
    }

    public static byte[] hexStrToBytes(String hexStr) {
        if( hexStr == null || hexStr.trim().isEmpty() ) return null;
        // An odd-length string drops its last character, and a one-character string gives length 0
        // and so null. A pair that is not hex makes parseInt throw NumberFormatException.
        final int length = hexStr.length() / 2;

        if( length < 1 ){
            return null;
        }
        byte[] resultBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The cast keeps the low 8 bits, so "0AFF" gives {10, -1}.
            resultBytes[i] = (byte) Integer.parseInt(hexStr.substring(2*i, 2*(i + 1)), 16);
        }
        return resultBytes;
    }

    /**
     * byte[] 字节数组转为u32 (4位字节) 无符号int
     * @param buffer
     * @param byteOrder
     * @return long
     */
    public static long bytesToUint32(byte[] buffer,ByteOrder byteOrder){
        if(buffer == null || buffer.length < 4){
            // -1 never collides with a real result, because the eight bytes read below always have
            // zero high bytes and so give a nonnegative long.
            return -1;
        }
        // 高位补零, 以便读出无符号值
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(byteOrder);

        // For little-endian order the data fills positions 0..3 and positions 4..7 stay zero from
        // allocate, which the little-endian read treats as the high bytes. Example:
        // {0x01,0,0,0x80} gives 0x80000001 = 2147483649.
        if( byteOrder == ByteOrder.BIG_ENDIAN ){
            bb.put((byte) 0x00);
            bb.put((byte) 0x00);
            bb.put((byte) 0x00);
            bb.put((byte) 0x00);
        }

        // Only the first four bytes are read; longer arrays are accepted.
        bb.put(buffer,0,4);

        return bb.getLong(0);
    }

    /**
     * byte[] 字节数组转为u16 (2位字节) 无符号int
     * @param buffer
     * @param byteOrder
     * @return int
     */
    public static int bytesToUint16(byte[] buffer,ByteOrder byteOrder){
        if(buffer == null || buffer.length < 2){
            return -1;
        }
        // 高位补零, 以便读出无符号值
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(byteOrder);

        // Same zero-padding scheme as the 32-bit reader: {0xFF,0xFF} gives 65535 instead of -1.
        if( byteOrder == ByteOrder.BIG_ENDIAN ){
            bb.put((byte) 0x00);
            bb.put((byte) 0x00);
        }

        bb.put(buffer,0,2);

        return bb.getInt(0);
    }

    /**
     * 无符号整型转字节
     * @param value long
     * @param byteOrder
     * @return byte[]
     */
    public static byte[] uint32ToBytes( long value, ByteOrder byteOrder) {
        // Only the low 32 bits of value survive the shifts and byte casts.
        byte[] res = new byte[4];

        if(byteOrder == ByteOrder.BIG_ENDIAN) {
            res[0] = (byte) (value >> 24);
            res[1] = (byte) (value >> 16);
            res[2] = (byte) (value >> 8);
            res[3] = (byte) (value );
        } else {
            res[3] = (byte) (value >> 24);
            res[2] = (byte) (value >> 16);
            res[1] = (byte) (value >> 8);
            res[0] = (byte) (value );
        }
        return res;
    }

    /**
     * 无符号短整型 转字节
     * @param value
     * @param byteOrder
     * @return byte[]
     */
    public static byte[] uint16ToBytes(int value, ByteOrder byteOrder) {
        byte[] res = new byte[2];

        if(byteOrder == ByteOrder.BIG_ENDIAN) {
            res[0] = (byte) (value >> 8);
            res[1] = (byte) (value );
        } else {
            res[1] = (byte) (value >> 8);
            res[0] = (byte) (value );
        }
        return res;
    }

    /**
     * @param uid 卡号字节, 按小端读取前4字节
     * @return 0~9999999999
     */
    public static String getCardNoStr(byte[] uid){
        return getCardNoStr(bytesToUint32(uid, ByteOrder.LITTLE_ENDIAN));
    }


    /**
     * @param cardNo {@link #bytesToUint32(byte[], ByteOrder)} 获取到的卡号 0xFFFF_FFFF
     * @return 0~9999999999
     */
    public static String getCardNoStr(long cardNo){
        // Negative values, including the -1 error from bytesToUint32, become null.
        if(cardNo < 0){
            return null;
        }
        // Ten digits fit the largest u32, 4294967295; 305419896 gives "0305419896".
        return String.format(Locale.US, "%010d", cardNo);
    }



    /**
     * 获取对应的String值,并将转大写去除换行与空格
     */
    public static String trimHex(String in){
        if (in == null) {
            return "";
        }
        // Uppercasing first lets the removals also catch lowercase "h" and "0x". Braces are
        // escaped because replaceAll takes a regex.
        return in.trim().toUpperCase()
                .replaceAll("\r", "")
                .replaceAll("\n", "")
                .replaceAll(" ", "")
                .replaceAll("H", "")// 只要有 H 都清除
                .replaceAll("0X", "")
                .replaceAll("\\{", "")
                .replaceAll(",", "")
                .replaceAll("\\}", "");
    }

}
