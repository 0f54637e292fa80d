package com.Zalvilor.jni.rf;

// 读头接口
public interface IRfReader extends ICpuCardReader, IM1CardReader {
    // ¤--读头方法

    // 是否被动模式
    boolean hasPasvMode();

    // 读头打开
    boolean open();

    // 读头关闭
    void close();

    // 读头激活
    void active();

    // 读头取消
    void cancel();


    // ¤--读头功能

    // 蜂鸣器 - t100毫秒,返回true：成功;false：失败
    boolean beep(short t100ms);

    // 指示灯
    boolean led(boolean isOpen);
}
