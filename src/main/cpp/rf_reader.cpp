// rf.RfReader: the reader driver, over a serial port, HID or a CH340, by the reader protocol
#include "zalvilor.h"
#include <chrono>
#include <termios.h>

enum : short { AUTO, HC_HID, CU_SERIAL, YZ_CH9326, MU_HID, YZ_SERIAL, CU_CH340 };

class RfReader {
public:
    short devType, rfType, openType = -1;  // the type whose transport is open, -1 none
    int baud = 1152;  // hundreds of bit/s
    bool serialOnly = false, hasVer = false;
    std::string addr, ver;
    Bytes uid;  // of the last REQUEST
    SerialPort serial;
    HidComm hid;
    UsbComm usb;

    RfReader(short devType, short rfType) : devType(devType), rfType(rfType) {}
    static bool isSerial(short t) { return t == CU_SERIAL || t == YZ_SERIAL; }
    bool openTransport(JNIEnv* env, jobject thiz, short t);
    void close(JNIEnv* env, jobject thiz);
    int command(uint8_t cmd, const Bytes& data, Bytes* answer = nullptr);
    bool ping(JNIEnv* env, jobject thiz, bool start);
    bool tryType(JNIEnv* env, jobject thiz, short t);
};

bool RfReader::openTransport(JNIEnv* env, jobject thiz, short t) {
    if (isSerial(t)) {
        serial.addr = addr;
        serial.baud = baud * 100;
        if (!serial.open()) return false;
    } else {
        int fd = env->CallIntMethod(thiz, env->GetMethodID(env->GetObjectClass(thiz), "usbReaderOpen", "(S)I"), t);
        if (JReader::clear(env) || fd < 0) return false;
        openType = t;
        if (!(t == CU_CH340 ? usb.open(fd, 64) && usb.setCH340(baud * 100, 3) == 0
                            : hid.open(fd, 64) && (t != YZ_CH9326 || hid.setCH9326(baud * 100)))) {
            close(env, thiz);
            return false;
        }
    }
    openType = t;
    return true;
}

void RfReader::close(JNIEnv* env, jobject thiz) {
    if (openType < 0) return;
    if (isSerial(openType)) {
        serial.close();
    } else {
        hid.close();
        usb.close();
        env->CallVoidMethod(thiz, env->GetMethodID(env->GetObjectClass(thiz), "usbReaderClose", "()V"));
        JReader::clear(env);
    }
    openType = -1;
}

// Sends one frame and waits up to 500 ms for the whole answer: its STATUS, the DATA in answer;
// -1 without an answer
int RfReader::command(uint8_t cmd, const Bytes& data, Bytes* answer) {
    if (openType < 0) return -1;
    Bytes out = makeFrame(cmd, data), in, frame;
    int sent, len = out.size();
    if (isSerial(openType)) {
        tcflush(serial.fd, TCIFLUSH);
        sent = serial.write(out.data(), len, 500);
    } else if (openType == CU_CH340) {
        sent = usb.transfer(false, 0x02, out.data(), len, 500);
    } else {
        out.resize(len = std::max(len, 64));
        sent = hid.write(out.data(), len, 500);
    }
    if (sent != len) return -1;
    auto end = std::chrono::steady_clock::now() + std::chrono::milliseconds(500);
    while (!takeFrame(in, frame)) {
        int ms = std::chrono::duration_cast<std::chrono::milliseconds>(end - std::chrono::steady_clock::now()).count();
        uint8_t buf[64];
        int n = ms <= 0                ? -1
                : isSerial(openType)   ? (serial.timeout = ms, serial.read(buf, sizeof buf))
                : openType == CU_CH340 ? usb.transfer(false, 0x82, buf, sizeof buf, ms)
                                       : hid.read(buf, sizeof buf, ms);
        if (n < 0) return -1;
        in.insert(in.end(), buf, buf + n);
    }
    if (answer) answer->assign(frame.begin() + 1, frame.end());
    return frame[0];
}

// Opens type t and PINGs it; closes it again when there is no answer
bool RfReader::tryType(JNIEnv* env, jobject thiz, short t) {
    if (!openTransport(env, thiz, t)) return false;
    if (ping(env, thiz, false)) return true;
    close(env, thiz);
    return false;
}

bool RfReader::ping(JNIEnv* env, jobject thiz, bool start) {
    if (openType < 0) {
        if (!start) return false;
        if (devType != AUTO) return tryType(env, thiz, devType);
        for (short t : {HC_HID, YZ_CH9326, MU_HID, CU_CH340})
            if (!serialOnly && tryType(env, thiz, t)) return devType = t, true;
        return !addr.empty() && tryType(env, thiz, CU_SERIAL) && (devType = CU_SERIAL, true);
    }
    Bytes v;
    if (command(CMD_PING, {}, &v) != ST_OK) return false;
    ver.assign(v.begin(), v.end());
    return hasVer = true;
}

#define READER(fail) SELF(RfReader, "rfReaderJni", fail)

// One command whose answer carries nothing: true when the reader takes it
static jboolean simple(JNIEnv* env, jobject thiz, uint8_t cmd, const Bytes& data = {}) {
    READER(false);
    return self->command(cmd, data) == ST_OK;
}

JNI(rf_RfReader, jboolean, initObj, jshort devType, jshort rfType) {
    if (devType < AUTO || devType > CU_CH340 || rfType < 0 || rfType > 2) return false;
    return setObj(env, thiz, "rfReaderJni", new RfReader(devType, rfType));
}

JNI(rf_RfReader, jboolean, freeObj) {
    READER(false);
    self->close(env, thiz);
    delete self;
    return setObj(env, thiz, "rfReaderJni", nullptr);
}

JNI(rf_RfReader, jshort, getDevType) {
    READER(-1);
    return self->devType;
}

JNI(rf_RfReader, jboolean, setDevType, jshort t) {
    READER(false);
    if (t < AUTO || t > CU_CH340) return false;
    self->devType = t;
    return true;
}

JNI(rf_RfReader, jboolean, serialCfg, jshort baud, jstring param) {
    READER(false);
    std::string addr = strOf(env, param);
    if (baud <= 0 || addr.empty()) return false;
    self->baud = baud;
    self->addr = addr;
    return true;
}

JNI(rf_RfReader, void, serialOnly, jboolean b) {
    READER();
    self->serialOnly = b;
}

JNI(rf_RfReader, jboolean, ping, jboolean start) {
    READER(false);
    return self->ping(env, thiz, start);
}

JNI(rf_RfReader, jboolean, led, jbyte channel, jbyte flag) { return simple(env, thiz, CMD_LED, {uint8_t(channel), uint8_t(flag)}); }

JNI(rf_RfReader, jshort, getRfType) {
    READER(-1);
    return self->rfType;
}

JNI(rf_RfReader, jboolean, setRfType, jshort t) {
    READER(false);
    if (t < 0 || t > 2 || (self->openType >= 0 && self->command(CMD_RF_TYPE, {uint8_t(t)}) != ST_OK)) return false;
    self->rfType = t;
    return true;
}

JNI(rf_RfReader, jstring, getVer) {
    READER(nullptr);
    return self->hasVer ? env->NewStringUTF(self->ver.c_str()) : nullptr;
}

JNI(rf_RfReader, jboolean, rfReset) { return simple(env, thiz, CMD_RF_RESET); }

JNI(rf_RfReader, void, close) {
    READER();
    self->close(env, thiz);
}

JNI(rf_RfReader, jboolean, beep, jshort t) { return simple(env, thiz, CMD_BEEP, {uint8_t(t)}); }

JNI(rf_RfReader, jboolean, reqCard, jboolean redoRf, jbyteArray uid, jbyteArray atqa) {
    READER(false);
    Bytes a;
    if (self->command(CMD_REQUEST, {redoRf}, &a) != ST_OK || a.size() < 6) return false;
    self->uid.assign(a.begin() + 2, a.end());
    copyTo(env, uid, self->uid);
    copyTo(env, atqa, Bytes(a.begin(), a.begin() + 2));
    return true;
}

JNI(rf_RfReader, jboolean, rfSelect, jbyteArray uid, jbyteArray sak) {
    READER(false);
    Bytes u = bytesOf(env, uid), a;
    if (u.size() < 4 || self->command(CMD_SELECT, Bytes(u.begin(), u.begin() + 4), &a) != ST_OK || a.empty()) return false;
    copyTo(env, sak, a);
    return true;
}

JNI(rf_RfReader, jboolean, rfHalt) { return simple(env, thiz, CMD_HALT); }

JNI(rf_RfReader, jint, cpuReset, jbyteArray uid, jbyteArray ats) {
    READER(-1);
    Bytes a;
    if (self->command(CMD_CPU_RESET, {}, &a) != ST_OK) return -1;
    copyTo(env, uid, self->uid);
    if (ats) copyTo(env, ats, Bytes(env->GetArrayLength(ats)));
    copyTo(env, ats, a);
    return a.size();
}

JNI(rf_RfReader, jbyteArray, cpuSend, jbyteArray apdu) {
    READER(nullptr);
    Bytes a;
    return self->command(CMD_CPU_APDU, bytesOf(env, apdu), &a) == ST_OK ? arrayOf(env, a) : nullptr;
}

JNI(rf_RfReader, jboolean, cpuHalt) { return simple(env, thiz, CMD_CPU_HALT); }

JNI(rf_RfReader, jboolean, m1Auth, jshort block, jbyteArray key, jboolean keyB) {
    Bytes k = bytesOf(env, key);
    if (k.size() < 6) return false;
    return simple(env, thiz, CMD_M1_AUTH, {keyB, uint8_t(block), k[0], k[1], k[2], k[3], k[4], k[5]});
}

JNI(rf_RfReader, jboolean, m1Read, jshort block, jbyteArray buf) {
    READER(false);
    Bytes a;
    if (!buf || env->GetArrayLength(buf) < 16 || self->command(CMD_M1_READ, {uint8_t(block)}, &a) != ST_OK || a.size() != 16)
        return false;
    copyTo(env, buf, a);
    return true;
}

JNI(rf_RfReader, jboolean, m1Write, jshort block, jbyteArray data) {
    Bytes d = bytesOf(env, data);
    if (d.size() < 16) return false;
    d.resize(16);
    d.insert(d.begin(), uint8_t(block));
    return simple(env, thiz, CMD_M1_WRITE, d);
}
