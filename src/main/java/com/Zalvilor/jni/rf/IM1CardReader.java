package com.Zalvilor.jni.rf;

// 读头接口
public interface IM1CardReader {
    // 寻卡 - int(byte * uidBuf, -SAK值,错误码), isIdle: 天线常开时true所有非忙碌状态卡片写入,false只写入未休眠卡片
    //   如天线常开则上层需要有静默状态,异步调用写入该状态标志:ACTIVE->传true,SILENCE->传false

    boolean reqCard(boolean isIdle, byte[] uid, byte[] atqa);


    // ¤--M1

    // 选卡 - int(short * IOBK,-错误码)
    boolean rfSelect(byte[] cardno, byte[] ioBK);

    // 仅M1时使用:用于块认证
    boolean m1Auth(short blockNum, byte[] key, boolean isKeyB);

    // 仅M1时使用:用于读某块
    boolean m1Read(short blockNum, byte[] buf);

    // 仅M1时使用:用于写某块
    boolean m1Write(short blockNum, byte[] buf);


    // ¤--RF

    // 器件结束
    boolean rfHalt();

}
