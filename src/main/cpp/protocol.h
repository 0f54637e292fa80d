// The reader protocol (frame 02 LEN CMD DATA BCC) and the cards' DES, shared by the reader
// driver and the reader stand-in.
#pragma once
#define OPENSSL_SUPPRESS_DEPRECATED
#include <openssl/des.h>
#include <cstdint>
#include <cstring>
#include <vector>

typedef std::vector<uint8_t> Bytes;

enum : uint8_t {
    CMD_PING = 0x01, CMD_BEEP, CMD_LED, CMD_RF_TYPE, CMD_RF_RESET,
    CMD_REQUEST = 0x10, CMD_SELECT, CMD_HALT,
    CMD_M1_AUTH = 0x20, CMD_M1_READ, CMD_M1_WRITE,
    CMD_CPU_RESET = 0x30, CMD_CPU_APDU, CMD_CPU_HALT
};
enum : uint8_t { ST_OK, ST_NO_CARD, ST_AUTH, ST_REFUSED, ST_BAD };

// 02 LEN CMD DATA BCC: LEN = 1 + DATA length, BCC = XOR of LEN, CMD and DATA
inline Bytes makeFrame(uint8_t cmd, const Bytes& data) {
    Bytes f{0x02, uint8_t(data.size() + 1), cmd};
    f.insert(f.end(), data.begin(), data.end());
    uint8_t bcc = 0;
    for (size_t i = 1; i < f.size(); i++) bcc ^= f[i];
    f.push_back(bcc);
    return f;
}

// Drops from buf what stands before a whole frame; when one is there, moves it out of buf and
// puts its CMD (or STATUS) and DATA in frame. A frame with a wrong BCC is dropped.
inline bool takeFrame(Bytes& buf, Bytes& frame) {
    for (;;) {
        size_t i = 0;
        while (i < buf.size() && buf[i] != 0x02) i++;
        buf.erase(buf.begin(), buf.begin() + i);
        if (buf.size() < 2 || (buf[1] && buf.size() < buf[1] + 3u)) return false;
        size_t n = buf[1] + 3u;
        uint8_t bcc = 0;
        for (size_t k = 1; k < n - 1; k++) bcc ^= buf[k];
        if (buf[1] && bcc == buf[n - 1]) {
            frame.assign(buf.begin() + 2, buf.begin() + n - 1);
            buf.erase(buf.begin(), buf.begin() + n);
            return true;
        }
        buf.erase(buf.begin());
    }
}

// DES-ECB with an 8-byte key, two-key 3DES (EDE) with a 16-byte one, in place, 8 bytes at a time
inline void desEcb(const uint8_t* key, size_t keyLen, uint8_t* data, size_t len, bool encrypt) {
    DES_cblock k1, k2;
    DES_key_schedule s1, s2;
    memcpy(k1, key, 8);
    memcpy(k2, key + (keyLen == 16 ? 8 : 0), 8);
    DES_set_key_unchecked(&k1, &s1);
    DES_set_key_unchecked(&k2, &s2);
    for (size_t i = 0; i + 8 <= len; i += 8)
        DES_ecb3_encrypt((const_DES_cblock*)(data + i), (DES_cblock*)(data + i), &s1, &s2, &s1,
                         encrypt ? DES_ENCRYPT : DES_DECRYPT);
}
