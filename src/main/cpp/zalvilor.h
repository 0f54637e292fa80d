// The native library zalvilor_jni: JNI helpers and the classes that more than one file uses.
#pragma once
#include <jni.h>
#include <libusb.h>
#include <algorithm>
#include <string>
#include "protocol.h"

#define JNI(cls, ret, name, ...) \
    extern "C" JNIEXPORT ret JNICALL Java_com_Zalvilor_jni_##cls##_##name(JNIEnv* env, jobject thiz, ##__VA_ARGS__)
// The native object behind thiz, or fail from the calling function when it is freed
#define SELF(T, field, fail) \
    T* self = getObj<T>(env, thiz, field); \
    if (!self) return fail
#define FREE_OBJ(cls, T, field) \
    JNI(cls, jboolean, freeObj) { \
        SELF(T, field, false); \
        delete self; \
        setObj(env, thiz, field, nullptr); \
        return true; \
    }

template <class T> T* getObj(JNIEnv* env, jobject o, const char* field) {
    return (T*)(intptr_t)env->GetLongField(o, env->GetFieldID(env->GetObjectClass(o), field, "J"));
}
inline jboolean setObj(JNIEnv* env, jobject o, const char* field, void* p) {
    env->SetLongField(o, env->GetFieldID(env->GetObjectClass(o), field, "J"), (jlong)(intptr_t)p);
    return true;
}
inline Bytes bytesOf(JNIEnv* env, jbyteArray a) {
    Bytes b(a ? env->GetArrayLength(a) : 0);
    if (!b.empty()) env->GetByteArrayRegion(a, 0, b.size(), (jbyte*)b.data());
    return b;
}
inline jbyteArray arrayOf(JNIEnv* env, const Bytes& b) {
    jbyteArray a = env->NewByteArray(b.size());
    env->SetByteArrayRegion(a, 0, b.size(), (const jbyte*)b.data());
    return a;
}
// Copies b into a as far as a reaches
inline void copyTo(JNIEnv* env, jbyteArray a, const Bytes& b) {
    if (a) env->SetByteArrayRegion(a, 0, std::min<size_t>(b.size(), env->GetArrayLength(a)), (const jbyte*)b.data());
}
inline std::string strOf(JNIEnv* env, jstring s) {
    const char* c = s ? env->GetStringUTFChars(s, nullptr) : nullptr;
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}
inline std::string hexStr(const uint8_t* p, size_t n) {
    std::string s;
    for (size_t i = 0; i < n; i++) s += "0123456789ABCDEF"[p[i] >> 4], s += "0123456789ABCDEF"[p[i] & 15];
    return s;
}

class SerialPort {
public:
    std::string addr;
    int baud = 115200, timeout = 1, parity = 0, bits = 8, stop = 1, flow = 0, fd = -1;
    bool blocking = true;
    ~SerialPort() { close(); }
    bool open();
    void close();
    bool apply();
    int read(uint8_t* buf, int len);
    int write(const uint8_t* buf, int len, int ms);
};

class UsbComm {
public:
    libusb_device_handle* handle = nullptr;
    int readMax = 0;
    virtual ~UsbComm() { UsbComm::close(); }
    virtual bool open(int fd, int readMaxSize);
    virtual void close();
    int transfer(bool interrupt, uint8_t ep, uint8_t* buf, int len, int ms);
    int control(uint8_t type, uint8_t req, uint16_t value, uint16_t index, uint8_t* buf, int len, int ms = 1000);
    int setCH340(int baud, int tries);
};

class HidComm : public UsbComm {
public:
    ~HidComm() { close(); }
    bool open(int fd, int readMaxSize) override;
    void close() override;
    int read(uint8_t* buf, int len, int ms) { return transfer(true, 0x81, buf, std::min(len, readMax), ms); }
    int write(uint8_t* buf, int len, int ms) { return transfer(true, 0x01, buf, len, ms); }
    bool setCH9326(int baud);
};

// The Java reader (IM1CardReader or ICpuCardReader) that M1Card and CpuCard work through
class JReader {
public:
    jobject obj;
    jmethodID reqCard, rfSelect, rfHalt, m1Auth, m1Read, m1Write, cpuReset, cpuSend, cpuHalt;
    JReader(JNIEnv* env, jobject reader, bool cpu) : obj(env->NewGlobalRef(reader)) {
        jclass c = env->FindClass(cpu ? "com/Zalvilor/jni/rf/ICpuCardReader" : "com/Zalvilor/jni/rf/IM1CardReader");
        reqCard = env->GetMethodID(c, "reqCard", "(Z[B[B)Z");
        rfHalt = env->GetMethodID(c, "rfHalt", "()Z");
        rfSelect = cpu ? nullptr : env->GetMethodID(c, "rfSelect", "([B[B)Z");
        m1Auth = cpu ? nullptr : env->GetMethodID(c, "m1Auth", "(S[BZ)Z");
        m1Read = cpu ? nullptr : env->GetMethodID(c, "m1Read", "(S[B)Z");
        m1Write = cpu ? nullptr : env->GetMethodID(c, "m1Write", "(S[B)Z");
        cpuReset = cpu ? env->GetMethodID(c, "cpuReset", "([B[B)I") : nullptr;
        cpuSend = cpu ? env->GetMethodID(c, "cpuSend", "([B)[B") : nullptr;
        cpuHalt = cpu ? env->GetMethodID(c, "cpuHalt", "()Z") : nullptr;
    }
    // A Java exception counts as a failure and is cleared, so none reaches the caller
    static bool clear(JNIEnv* env) {
        if (!env->ExceptionCheck()) return false;
        env->ExceptionDescribe();
        return true;
    }
    template <class... A> bool z(JNIEnv* env, jmethodID m, A... a) {
        jboolean r = env->CallBooleanMethod(obj, m, a...);
        return !clear(env) && r;
    }
    template <class... A> int i(JNIEnv* env, jmethodID m, A... a) {
        jint r = env->CallIntMethod(obj, m, a...);
        return clear(env) ? -1 : r;
    }
    jbyteArray send(JNIEnv* env, jbyteArray apdu) {
        jobject r = env->CallObjectMethod(obj, cpuSend, apdu);
        return clear(env) ? nullptr : (jbyteArray)r;
    }
};

// initObj and freeObj of a card class T over a Java reader, kept in readerField
#define CARD_OBJ(T, field, readerField, cpu)                                     \
    JNI(rf_##T, jboolean, initObj, jobject reader) {                            \
        if (!reader) return false;                                              \
        JReader* r = new JReader(env, reader, cpu);                             \
        setObj(env, thiz, readerField, r);                                      \
        return setObj(env, thiz, field, new T(r));                              \
    }                                                                           \
    JNI(rf_##T, jboolean, freeObj) {                                            \
        SELF(T, field, false);                                                  \
        env->DeleteGlobalRef(self->reader->obj);                                \
        delete self->reader;                                                    \
        delete self;                                                            \
        setObj(env, thiz, readerField, nullptr);                                \
        return setObj(env, thiz, field, nullptr);                               \
    }

inline uint32_t cardNo(const Bytes& uid) {
    return uid.size() < 4 ? 0 : uid[0] | uid[1] << 8 | uid[2] << 16 | uint32_t(uid[3]) << 24;
}
