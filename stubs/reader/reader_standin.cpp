// Stand-in for the card reader device: see reader_standin.h
#include "reader_standin.h"
#include <openssl/rand.h>

static const uint8_t UID[4] = {0x78, 0x56, 0x34, 0x12};
static const uint8_t KEY_00[16] = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                                   0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};

ReaderDevice::ReaderDevice() {
    memset(mem, 0, sizeof mem);
    memcpy(mem[0], UID, 4);
    mem[0][4] = UID[0] ^ UID[1] ^ UID[2] ^ UID[3];
    mem[0][5] = 0x28;  // SAK, ATQA
    mem[0][6] = 0x04;
    for (int b = 3; b < 64; b += 4) {
        memset(mem[b], 0xFF, 16);
        mem[b][7] = 0x07, mem[b][8] = 0x80, mem[b][9] = 0x69;
    }
}

Bytes ReaderDevice::feed(const uint8_t* data, size_t len) {
    input.insert(input.end(), data, data + len);
    Bytes out, frame;
    while (takeFrame(input, frame)) {
        uint8_t status = ST_OK;
        Bytes a = answer(frame[0], Bytes(frame.begin() + 1, frame.end()), status);
        a = makeFrame(status, status == ST_OK ? a : Bytes());
        out.insert(out.end(), a.begin(), a.end());
    }
    return out;
}

Bytes ReaderDevice::answer(uint8_t cmd, const Bytes& d, uint8_t& st) {
    static const uint8_t ATS[] = {0x0C, 0x78, 0x80, 0x70, 0x02, 0x46, 0x4D, 0x01, 0x02, 0x00, 0x00, 0x00};
    static const char VERSION[] = "Reader stand-in 1.0";
    size_t need = cmd == CMD_LED ? 2 : cmd == CMD_SELECT ? 4 : cmd == CMD_M1_AUTH ? 8 : cmd == CMD_M1_WRITE ? 17
                : cmd == CMD_CPU_APDU ? 4 : cmd == CMD_BEEP || cmd == CMD_RF_TYPE || cmd == CMD_REQUEST || cmd == CMD_M1_READ;
    st = d.size() < need ? ST_BAD : ST_OK;
    if (st) return {};
    switch (cmd) {
    case CMD_PING:
        return Bytes(VERSION, VERSION + strlen(VERSION));
    case CMD_BEEP:
    case CMD_LED:
        return {};
    case CMD_RF_TYPE:
        st = d[0] > 2 ? ST_BAD : ST_OK;
        return {};
    case CMD_REQUEST:
    case CMD_RF_RESET:
    case CMD_HALT:
        authSector = -1;
        cpuOn = false;
        return cmd == CMD_REQUEST ? Bytes{0x04, 0x00, UID[0], UID[1], UID[2], UID[3]} : Bytes();
    case CMD_SELECT:
        st = memcmp(d.data(), UID, 4) ? ST_NO_CARD : ST_OK;
        return {0x28};
    case CMD_M1_AUTH:
        if (d[1] >= 64) break;
        authSector = memcmp(mem[d[1] | 3] + (d[0] ? 10 : 0), &d[2], 6) ? -1 : d[1] / 4;
        st = authSector < 0 ? ST_AUTH : ST_OK;
        return {};
    case CMD_M1_READ:
    case CMD_M1_WRITE:
        if (d[0] >= 64) break;
        st = d[0] / 4 != authSector || (cmd == CMD_M1_WRITE && d[0] == 0) ? ST_REFUSED : ST_OK;
        if (st == ST_OK && cmd == CMD_M1_WRITE) memcpy(mem[d[0]], &d[1], 16);
        return Bytes(mem[d[0]], mem[d[0]] + (cmd == CMD_M1_READ ? 16 : 0));
    case CMD_CPU_RESET:
        cpuOn = true;
        challenge.clear();
        return Bytes(ATS, ATS + sizeof ATS);
    case CMD_CPU_APDU:
        st = cpuOn ? ST_OK : ST_NO_CARD;
        return cpuOn ? apdu(d) : Bytes();
    case CMD_CPU_HALT:
        cpuOn = false;
        return {};
    }
    st = ST_BAD;
    return {};
}

// The card's COS: the response APDU (data, SW1, SW2) to the command APDU a
Bytes ReaderDevice::apdu(const Bytes& a) {
    auto sw = [](Bytes r, int sw) {
        r.push_back(sw >> 8);
        r.push_back(sw);
        return r;
    };
    uint8_t ins = a[1], p1 = a[2], p2 = a[3];
    Bytes data;
    if (a.size() > 5) data.assign(a.begin() + 5, a.begin() + std::min<size_t>(a.size(), 5 + a[4]));
    switch (ins) {
    case 0xA4:  // SELECT
        if (p1 == 0 && data.size() == 2 && ((data[0] == 0x3F && data[1] == 0) || (data[0] == 0x10 && data[1] == 0x01)))
            return sw({0x6F, 0x04, 0x83, 0x02, data[0], data[1]}, 0x9000);
        return sw({}, 0x6A82);
    case 0x84:  // GET CHALLENGE
        if (a.size() != 5 || (a[4] != 4 && a[4] != 8)) return sw({}, 0x6700);
        challenge.assign(8, 0);
        RAND_bytes(challenge.data(), a[4]);
        return sw(Bytes(challenge.begin(), challenge.begin() + a[4]), 0x9000);
    case 0x82: {  // EXTERNAL AUTHENTICATE
        if (p2 != 0) return sw({}, 0x6A88);
        if (challenge.empty()) return sw({}, 0x6985);
        Bytes c = challenge;
        challenge.clear();
        desEcb(KEY_00, 16, c.data(), 8, true);
        return sw({}, data == c ? 0x9000 : 0x6300);
    }
    case 0x20:  // VERIFY
        if (!pinTries) return sw({}, 0x6983);
        if (data == Bytes{0x12, 0x34, 0x56}) return pinTries = 3, sw({}, 0x9000);
        return sw({}, 0x63C0 | --pinTries);
    case 0x88:  // INTERNAL AUTHENTICATE: mode 0 encrypts, 1 decrypts
        if (p2 != 0) return sw({}, 0x6A88);
        if (p1 > 1) return sw({}, 0x6A81);
        if (data.empty() || data.size() % 8) return sw({}, 0x6700);
        desEcb(KEY_00, 16, data.data(), data.size(), p1 == 0);
        return sw(data, 0x9000);
    }
    return sw({}, 0x6D00);
}

#ifdef STANDIN_MAIN
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

// Opens a pseudo-terminal, prints the path of its device and serves the reader on it until killed
int main() {
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) || unlockpt(master)) return 1;
    const char* path = ptsname(master);
    int slave = open(path, O_RDWR | O_NOCTTY);  // kept open, so the master stays up between users
    termios t;
    tcgetattr(slave, &t);
    cfmakeraw(&t);
    tcsetattr(slave, TCSANOW, &t);
    printf("%s\n", path);
    fflush(stdout);
    ReaderDevice reader;
    uint8_t buf[512];
    for (ssize_t n; (n = read(master, buf, sizeof buf)) > 0;) {
        Bytes a = reader.feed(buf, n);
        if (write(master, a.data(), a.size()) < 0) return 1;
    }
    return 0;
}
#endif
