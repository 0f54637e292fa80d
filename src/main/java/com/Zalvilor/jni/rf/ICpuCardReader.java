package com.Zalvilor.jni.rf;

// 读头接口
public interface ICpuCardReader {
    // 寻卡 - int(byte * uidBuf, -SAK值,错误码), isIdle: 天线常开时true所有非忙碌状态卡片写入,false只写入未休眠卡片
    //   如天线常开则上层需要有静默状态,异步调用写入该状态标志:ACTIVE->传true,SILENCE->传false

    boolean reqCard(boolean isIdle, byte[] uid, byte[] atqa);


    // ¤--CPU

    // 复位 - cosCode,COS识别代码,load_err
    int cpuReset(byte[] uid, byte[] ats);

    // 发送APDU并获取 - null:失败,非null:缓冲字节数组
    byte[] cpuSend(byte[] send);

    // 结束
    boolean cpuHalt();


    // ¤--RF

    // 器件结束
    boolean rfHalt();
}
