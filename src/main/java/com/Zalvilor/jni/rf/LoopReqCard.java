/*
 * Polls an RF reader for cards on a background thread and gives each discovery to a callback that
 * holds the reader lock. start(...) opens the first reader in the list that succeeds, builds
 * M1Card and CpuCard wrappers over it and launches the loop. Every millis ms the loop skips the
 * round if it is paused or parked in passive mode. Otherwise it takes the ReentrantLock, searches
 * for and selects a card, and calls onDiscovered while still holding the lock. Other threads get
 * the reader by taking the same lock through activeReader, and stop() ends the loop, waits for the
 * thread, frees the wrappers and closes the reader.
 */
package com.Zalvilor.jni.rf;

import com.Zalvilor.jni.utils.Convert;

import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LoopReqCard {
    private static final String TAG = "Zalvilor_jni";

    /**
     * Sleep time between polling rounds; stop() also waits in steps of this length for the thread
     * to end.
     */
    private final long millis;
    private IRfReader reader = null;
    private M1Card mf;
    private CpuCard cpu;
    private volatile boolean flagStopLoop;
    private Thread loopThread;
    private volatile boolean flagPause = false;
    private boolean idle;
    private volatile boolean flagPasv;
    /**
     * UID that the callback last accepted outside passive mode. A card with this UID is not
     * reported again until the field is empty or activeLoop() resets it.
     */
    private long oldUID;
    private ReaderCallback callback = null;
    private final ReentrantLock lock = new ReentrantLock();

    public LoopReqCard(long millis) {
        this.millis = millis;
        this.mf = null;
        this.cpu = null;
        this.flagStopLoop = true;
        this.loopThread = null;
        this.flagPasv = false;
        this.oldUID = 0L;
        this.setIdle(false);
    }

    // 寻卡回调
    public interface ReaderCallback {
        /* 寻卡循环回调:
         * 1.执行回调说明寻到卡,此时可占用读头GetM1Card()/GetCpuCard()对象,进行动作
         * 2.自动模式时,动作结束后需要控制复位读头使能: ActiveLoop() 或 lock.lock() Active() lock.unlock()
         * 3.回调可以根据情况反馈返回值:	true轮询停止/false循环继续(自动模式时)
         * 4.建议:回调内加写锁定,保证回调被回调时候拥有读头使用权; 注意读头读取参数有可能为空则动作不执行或执行异常
         * */
        boolean onDiscovered(byte[] uid, byte[] atqa, byte[] sak);
    }

    // 同步回调
    public interface SyncCallback {
        // 同步动作回调:
        void onReader();
    }

    private boolean startLoopThread() {
        if (this.reader == null) return false;
        this.flagStopLoop = false;
        this.activeLoop();
        this.loopThread = new Thread(() -> {
            //后台寻卡循环操作
            byte[] uid = new byte[4];
            byte[] atqa = new byte[2];
            byte[] sak = new byte[1];
            long nowUID = 0;
            while (!this.flagStopLoop) {

                try {
                    Thread.sleep(this.millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (this.flagPause) continue;// 暂停时无动作
                if (this.flagPasv) continue;// 寻到卡后无动作

                // 寻卡动作
                if (!this.lock.tryLock()) continue;
                // Runs only after tryLock has succeeded, so a round is skipped rather than blocked
                // while stop(), activeReader() or a setter holds the lock.
                try {
                    reader.active();
                    boolean bReq = reader.reqCard(idle, uid, atqa);
                    reader.led(bReq);
                    boolean bSel = false;
                    if (bReq) bSel = reader.rfSelect(uid, sak);
                    // A failed search or a failed select counts as no card. This clears oldUID, so
                    // the next card is reported even if it has the same UID.
                    if (!bSel) {// 未寻到卡
                        nowUID = 0L;
                        this.oldUID = 0L;
                        reader.cancel();
                    } else {// 寻到卡
                        // In passive mode the UID check is skipped, and flagPasv below stops
                        // repeat reports instead.
                        if (!reader.hasPasvMode()) {
                            // The four uid bytes are read as a little-endian 32-bit value, so
                            // {0x01,0x02,0x03,0x04} becomes 0x04030201.
                            nowUID = Convert.bytesToUint32(uid, ByteOrder.LITTLE_ENDIAN);
                            // A continue inside the try still runs the finally block, so the lock
                            // is released, and flagPasv is left unchanged.
                            if (oldUID == nowUID) continue;// UID未发生变化
                        }
                        // 通知上层寻到卡并赋予读头读取权
                        if (!this.callback.onDiscovered(uid, atqa, sak)) continue;// 继续
                        // Reached only when onDiscovered returned true. After a false return
                        // oldUID is not updated, so the same card is reported again in the next
                        // round.
                        oldUID = nowUID;
                    }
                    // Set in passive mode once the callback has kept a card. While it is true the
                    // loop stays idle until activeLoop() clears it.
                    this.flagPasv = bSel && reader.hasPasvMode();
                } finally {
                    this.lock.unlock();
                }
            }
            // Turns the LED off after flagStopLoop has ended the loop.
            reader.led(false);
        });
        // The wrappers are created before the thread starts so that the first callback can use
        // them, and they are kept until stop().
        if (this.mf == null) this.mf = new M1Card(this.reader);
        if (this.cpu == null) this.cpu = new CpuCard(this.reader);
        this.loopThread.start();
        return true;
    }

    // 自动模式时有效 - 设置寻卡状态(是否包括休眠卡):true->所有非忙碌卡,false->未休眠卡(寻卡后无动作)
    public void setIdle(boolean isIdle) {
        this.idle = isIdle;
    }

    // 添加循环 - isPause:true->需要启动loop/false->自动启动loop
    public boolean start(boolean isPause, List<IRfReader> listRfReader, ReaderCallback cb) {
        this.lock.lock();
        try {
            // A loop that is already running keeps its reader and callback, and the new arguments
            // are ignored.
            if (this.hasStart()) return true;
            // 创建读头对
            this.callback = cb;
            this.flagPause = isPause;
            this.reader = null;
            for (IRfReader p : listRfReader) {
                if (p.open()) {
                    this.reader = p;
                    break;
                }
            }
            // If no reader opened, reader is null and startLoopThread returns false without
            // starting a thread.
            return this.startLoopThread();
        } finally {
            this.lock.unlock();
        }
    }

    // 停止循环
    public void stop() {
        this.lock.lock();
        try {
            // Holding the lock here does not stall the loop: its tryLock fails, it skips the round
            // and then sees flagStopLoop.
            while (this.hasStart()) {
                this.flagStopLoop = true;
                try {
                    Thread.sleep(this.millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // 销毁读头对
            if (this.mf != null) this.mf.free();
            this.mf = null;
            if (this.cpu != null) this.cpu.free();
            this.cpu = null;
            if (this.reader != null) this.reader.close();
            this.reader = null;
        } finally {
            this.lock.unlock();
        }

    }

    // 获取读头对
    public IRfReader getRfReader() {
        return this.reader;
    }

    public M1Card getM1Card() {
        if (this.hasCallback() == false) return null;
        return this.mf;
    }

    public CpuCard getCpuCard() {
        if (this.hasCallback() == false) return null;
        return this.cpu;
    }

    // 是否获取回调(此时可执行写操作)
    public boolean hasCallback() {
        // True on the loop thread inside onDiscovered and inside an activeReader callback, where
        // getM1Card and getCpuCard return their objects; elsewhere they return null.
        return this.lock.isHeldByCurrentThread();
    }

    // 是否有效开启循环
    public boolean hasStart() {
        if (this.loopThread == null) return false;
        return this.loopThread.isAlive();
    }

    // 是否有效启动循环
    public boolean hasLoop() {
        if (this.hasStart()) {
            return !this.flagPause;
        }
        return false;
    }

    // 读头激活(非回调时不执行:可使用同步回调)
    public boolean activeReader(SyncCallback cb) {
        assert (cb != null);
        this.lock.lock();
        try {
            // Returns false without running cb when no loop thread is alive.
            if (!this.hasStart()) return false;
            cb.onReader();
            return true;
        } finally {
            this.lock.unlock();
        }
    }

    // 自动模式时有效 - 循环激活(可获取回调)
    public void activeLoop() {
        // Clearing oldUID and flagPasv lets the next round report the current card again, and it
        // resumes polling in passive mode.
        if (this.hasCallback()) {
            this.oldUID = 0L;
            this.flagPasv = false;

        } else {
            this.lock.lock();
            this.oldUID = 0L;
            this.flagPasv = false;
            this.lock.unlock();
        }

    }

    // 自动模式时有效 - 变更回调(可获取回调)
    public boolean setCallback(ReaderCallback cb) {
        if (!this.hasStart()) return false;
        if (this.hasCallback()) {
            this.callback = cb;
        } else {
            this.lock.lock();
            this.callback = cb;
            this.lock.unlock();
        }
        return true;

    }

    // 自动模式时有效 - 执行循环(可启动loop,可回获取回调)
    public boolean start() {
        if (this.hasCallback()) {
            this.flagPause = false;
        } else {
            this.lock.lock();
            this.flagPause = false;
            this.lock.unlock();
        }
        return this.hasStart();
    }

    // 自动模式时有效 - 暂停循环(可获取回调)
    public void pause() {
        if (this.hasCallback()) {
            this.flagPause = true;
        } else {
            this.lock.lock();
            this.flagPause = true;
            this.lock.unlock();
        }

    }
}
