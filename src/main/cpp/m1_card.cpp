// rf.M1Card: MIFARE Classic 1K cards through any IM1CardReader
#include "zalvilor.h"

// Bytes 6..8 of a sector trailer hold C1, C2, C3 and their inverses
static bool validAccess(const uint8_t* p) {
    return ((p[0] ^ p[1] >> 4) & 15) == 15 && ((p[0] >> 4 ^ p[2]) & 15) == 15 && ((p[1] ^ p[2] >> 4) & 15) == 15;
}

class M1Card {
public:
    JReader* reader;
    bool trailerGuard = true, accessGuard = true;
    Bytes uid;  // the card, empty when none

    explicit M1Card(JReader* reader) : reader(reader) {}
    bool reset(JNIEnv* env, bool isPasv, jbyteArray uid, jbyteArray sak);
    int blocks(JNIEnv* env, bool isPasv, int first, jbyteArray key, jbyteArray buf, int count, bool keyB, bool write,
               bool checkAccess);
};

bool M1Card::reset(JNIEnv* env, bool isPasv, jbyteArray juid, jbyteArray sak) {
    uid.clear();
    jbyteArray u = juid ? juid : env->NewByteArray(4);
    if (!isPasv && !reader->z(env, reader->reqCard, JNI_FALSE, u, env->NewByteArray(2))) return false;
    if (!reader->z(env, reader->rfSelect, u, sak)) return false;
    Bytes b = bytesOf(env, u);
    if (b.size() >= 4) uid.assign(b.begin(), b.begin() + 4);
    return !uid.empty();
}

// Reads or writes count blocks from first; the bytes done or an error code of M1Card.errStr
int M1Card::blocks(JNIEnv* env, bool isPasv, int first, jbyteArray key, jbyteArray buf, int count, bool keyB,
                   bool write, bool checkAccess) {
    if (!key || env->GetArrayLength(key) < 6 || !buf || count < 1 || first < 0 || first + count - 1 > 63) return -1;
    Bytes data = bytesOf(env, buf);
    if (data.size() < size_t(count) * 16) return -2;
    for (int b = first; write && b < first + count; b++) {
        if (b % 4 != 3) continue;
        if (trailerGuard) return -6;
        if (accessGuard && !validAccess(&data[(b - first) * 16 + 6])) return -7;
    }
    if (!isPasv && !reset(env, false, nullptr, nullptr)) return -4;
    if (isPasv && uid.empty()) return -3;
    jbyteArray block = env->NewByteArray(16);
    int done = 0, err = 0;
    for (int b = first; b < first + count; b++) {
        if ((b == first || b % 4 == 0) && !reader->z(env, reader->m1Auth, jshort(b & ~3), key, jboolean(keyB))) {
            err = -5;
            break;
        }
        jbyte* p = (jbyte*)&data[done];
        if (write) env->SetByteArrayRegion(block, 0, 16, p);
        if (!reader->z(env, write ? reader->m1Write : reader->m1Read, jshort(b), block)) break;
        if (!write) env->GetByteArrayRegion(block, 0, 16, p);
        if (checkAccess && b % 4 == 3 && !validAccess((uint8_t*)p + 6)) {
            err = -7;
            break;
        }
        done += 16;
    }
    if (!write && done) env->SetByteArrayRegion(buf, 0, done, (jbyte*)data.data());
    return done ? done : err;
}

#define CARD(fail) SELF(M1Card, "m1CardJni", fail)

CARD_OBJ(M1Card, "m1CardJni", "m1CardReaderJni", false)

JNI(rf_M1Card, void, protect, jboolean flag, jboolean isProtect) {
    CARD();
    (flag ? self->trailerGuard : self->accessGuard) = isProtect;
}

JNI(rf_M1Card, jboolean, reset, jboolean isPasv, jbyteArray uid, jbyteArray sak) {
    CARD(false);
    return self->reset(env, isPasv, uid, sak);
}

JNI(rf_M1Card, jboolean, halt) {
    CARD(false);
    self->uid.clear();
    return self->reader->z(env, self->reader->rfHalt);
}

JNI(rf_M1Card, jlong, cardNo) {
    CARD(0);
    return cardNo(self->uid);
}

JNI(rf_M1Card, jint, read, jboolean isPasv, jshort blockNum, jbyteArray key, jbyteArray buf, jbyte keyType, jbyte block,
    jboolean isKeyB, jboolean disProtect) {
    CARD(-1);
    return self->blocks(env, isPasv, blockNum, key, buf, block, isKeyB, false, self->accessGuard && !disProtect);
}

JNI(rf_M1Card, jint, write, jboolean isPasv, jshort blockNum, jbyteArray key, jbyteArray buf, jbyte keyType, jbyte block,
    jboolean isKeyB) {
    CARD(-1);
    return self->blocks(env, isPasv, blockNum, key, buf, block, isKeyB, true, false);
}

// C1C2C3 of blocks 0..3 as "c1c2c3 c1c2c3 c1c2c3 c1c2c3"
JNI(rf_M1Card, jstring, parsePowerStr, jbyteArray power) {
    Bytes p = bytesOf(env, power);
    if (p.size() < 4 || !validAccess(&p[0])) return nullptr;
    std::string s;
    for (int i = 0; i < 4; i++)
        for (int c : {p[1] >> 4, p[2] & 15, p[2] >> 4}) s += char('0' + (c >> i & 1));
    for (int i = 3; i < 15; i += 4) s.insert(i, " ");
    return env->NewStringUTF(s.c_str());
}

JNI(rf_M1Card, jboolean, dumpPowerStr, jstring str, jbyteArray power) {
    std::string s = strOf(env, str);
    s.erase(std::remove(s.begin(), s.end(), ' '), s.end());
    if (!power || env->GetArrayLength(power) < 4 || s.size() != 12 || s.find_first_not_of("01") != std::string::npos)
        return false;
    int c[3] = {0, 0, 0};
    for (int i = 0; i < 12; i++) c[i % 3] |= (s[i] - '0') << i / 3;
    jbyte p[3] = {jbyte((~c[1] & 15) << 4 | (~c[0] & 15)), jbyte(c[0] << 4 | (~c[2] & 15)), jbyte(c[2] << 4 | c[1])};
    env->SetByteArrayRegion(power, 0, 3, p);
    return true;
}
