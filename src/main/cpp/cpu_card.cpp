// rf.CpuCard through any ICpuCardReader, and the COS commands of rf.IsoCos over it (FmCos and
// PbocCos hold the card only)
#include "zalvilor.h"

class CpuCard {
public:
    JReader* reader;
    bool on = false;  // a card is kept
    Bytes uid, ats;

    explicit CpuCard(JReader* reader) : reader(reader) {}
    void forget() {
        on = false;
        uid.clear();
        ats.clear();
    }
    // The response APDU, empty when there is none
    Bytes send(JNIEnv* env, const Bytes& apdu) {
        jbyteArray a = arrayOf(env, apdu);
        Bytes r = on ? bytesOf(env, reader->send(env, a)) : Bytes();
        env->DeleteLocalRef(a);
        return r;
    }
    // The history bytes h[i], h[i + 1] (after TL T0 TA TB TC) as one number, 0 when the ATS is shorter
    jshort historical(size_t i) { return ats.size() < 7 + i ? 0 : ats[5 + i] << 8 | ats[6 + i]; }
};

#define CPU(fail) SELF(CpuCard, "cpuCardJni", fail)

CARD_OBJ(CpuCard, "cpuCardJni", "cpuCardReaderJni", true)

JNI(rf_CpuCard, jboolean, reset, jboolean isPasv, jbyteArray atr) {
    CPU(false);
    JReader* r = self->reader;
    jbyteArray uid = env->NewByteArray(4), ats = env->NewByteArray(64);
    self->forget();
    if (!isPasv && !r->z(env, r->reqCard, JNI_FALSE, uid, env->NewByteArray(2))) return false;
    int n = r->i(env, r->cpuReset, uid, ats);
    if (n < 0) return false;
    self->uid = bytesOf(env, uid);
    self->ats = bytesOf(env, ats);
    self->ats.resize(std::min(n, 64));
    copyTo(env, atr, self->ats);
    return self->on = true;
}

JNI(rf_CpuCard, jbyteArray, send, jbyteArray data) {
    CPU(nullptr);
    return self->on ? self->reader->send(env, data) : nullptr;
}

JNI(rf_CpuCard, jboolean, halt) {
    CPU(false);
    self->forget();
    return self->reader->z(env, self->reader->cpuHalt);
}

JNI(rf_CpuCard, jlong, cardNo) {
    CPU(0);
    return cardNo(self->uid);
}

JNI(rf_CpuCard, jshort, cosCode) {
    CPU(0);
    return self->historical(0);
}

JNI(rf_CpuCard, jshort, cosVer) {
    CPU(0);
    return self->historical(2);
}

JNI(rf_CpuCard, jbyteArray, atsBuf) {
    CPU(nullptr);
    return self->on ? arrayOf(env, self->ats) : nullptr;
}

JNI(rf_CpuCard, jstring, atsStr) {
    CPU(nullptr);
    return self->on ? env->NewStringUTF(hexStr(self->ats.data(), self->ats.size()).c_str()) : nullptr;
}

class IsoCos {
public:
    CpuCard* card;
    explicit IsoCos(CpuCard* card) : card(card) {}
    // SW1 in the low byte, as CosErr; SW_FFFF without an answer
    static int sw(const Bytes& r) { return r.size() < 2 ? 0xFFFF : r[r.size() - 2] | r[r.size() - 1] << 8; }
    // SELECT by FID (2 bytes) or by name, with Le 00 when the FCI is asked for
    Bytes select(JNIEnv* env, const Bytes& fid, bool fci) {
        Bytes apdu{0x00, 0xA4, uint8_t(fid.size() == 2 ? 0x00 : 0x04), 0x00, uint8_t(fid.size())};
        apdu.insert(apdu.end(), fid.begin(), fid.end());
        if (fci) apdu.push_back(0x00);
        return card->send(env, apdu);
    }
};
struct FmCos {
    CpuCard* card;
};
struct PbocCos {
    CpuCard* card;
};

#define COS_OBJ(cls, T, field)                                                             \
    JNI(rf_##cls, jboolean, initObj, jobject cpuCard) {                                    \
        CpuCard* card = cpuCard ? getObj<CpuCard>(env, cpuCard, "cpuCardJni") : nullptr;   \
        return card && setObj(env, thiz, field, new T{card});                              \
    }                                                                                      \
    FREE_OBJ(rf_##cls, T, field)

COS_OBJ(IsoCos, IsoCos, "isoCosJni")
COS_OBJ(FmCos, FmCos, "fmCosJni")
COS_OBJ(PbocCos, PbocCos, "pbocCosJni")

#define COS(fail) SELF(IsoCos, "isoCosJni", fail)

static Bytes fidOf(int fid) { return {uint8_t(fid >> 8), uint8_t(fid)}; }

static jstring selectFCI(JNIEnv* env, jobject thiz, const Bytes& fid) {
    COS(nullptr);
    Bytes r = self->select(env, fid, true);
    if (r.size() < 2) return nullptr;
    bool ok = IsoCos::sw(r) == 0x0090;
    return env->NewStringUTF(hexStr(&r[ok ? 0 : r.size() - 2], ok ? r.size() - 2 : 2).c_str());
}

JNI(rf_IsoCos, jint, select___3B, jbyteArray fid) {
    COS(0xFFFF);
    return IsoCos::sw(self->select(env, bytesOf(env, fid), false));
}

JNI(rf_IsoCos, jint, select__I, jint fid) {
    COS(0xFFFF);
    return IsoCos::sw(self->select(env, fidOf(fid), false));
}

JNI(rf_IsoCos, jstring, selectFCI___3B, jbyteArray fid) { return selectFCI(env, thiz, bytesOf(env, fid)); }

JNI(rf_IsoCos, jstring, selectFCI__I, jint fid) { return selectFCI(env, thiz, fidOf(fid)); }

// EXTERNAL AUTHENTICATE with the card's challenge encrypted by key
JNI(rf_IsoCos, jint, auth, jint fid, jbyte keyIndex, jbyteArray key) {
    COS(0xFFFF);
    Bytes k = bytesOf(env, key);
    if (k.size() != 8 && k.size() != 16) return 0xFFFF;
    int sw = IsoCos::sw(self->select(env, fidOf(fid), false));
    if (sw != 0x0090) return sw;
    Bytes c = self->card->send(env, {0x00, 0x84, 0x00, 0x00, 0x08});
    if ((sw = IsoCos::sw(c)) != 0x0090) return sw;
    if (c.size() < 10) return 0xFFFF;
    desEcb(k.data(), k.size(), c.data(), 8, true);
    Bytes apdu{0x00, 0x82, 0x00, uint8_t(keyIndex), 0x08};
    apdu.insert(apdu.end(), c.begin(), c.begin() + 8);
    return IsoCos::sw(self->card->send(env, apdu));
}

JNI(rf_IsoCos, jint, verify, jint fid, jstring password) {
    COS(0xFFFF);
    std::string pw = strOf(env, password);
    if (pw.empty() || pw.size() % 2 || pw.find_first_not_of("0123456789abcdefABCDEF") != std::string::npos) return 0xFFFF;
    int sw = IsoCos::sw(self->select(env, fidOf(fid), false));
    if (sw != 0x0090) return sw;
    Bytes apdu{0x00, 0x20, 0x00, 0x00, uint8_t(pw.size() / 2)};
    for (size_t i = 0; i < pw.size(); i += 2) apdu.push_back(std::stoi(pw.substr(i, 2), nullptr, 16));
    return IsoCos::sw(self->card->send(env, apdu));
}

JNI(rf_IsoCos, jint, calc, jint keyIndex, jbyte mode, jbyteArray data) {
    COS(0xFFFF);
    Bytes d = bytesOf(env, data);
    Bytes apdu{0x00, 0x88, uint8_t(mode), uint8_t(keyIndex), uint8_t(d.size())};
    apdu.insert(apdu.end(), d.begin(), d.end());
    apdu.push_back(0x00);
    Bytes r = self->card->send(env, apdu);
    int sw = IsoCos::sw(r);
    if (sw == 0x0090) copyTo(env, data, Bytes(r.begin(), r.end() - 2));
    return sw;
}
