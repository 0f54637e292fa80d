// Stand-in for the card reader device, with a card in its field: UID 78 56 34 12, a MIFARE
// Classic 1K memory and a CPU (ISO 14443-4) side. It answers the reader protocol of
// src/main/cpp/protocol.h. The libusb stand-in serves it behind every USB device, and
// target/reader-standin (reader_standin.cpp built with -DSTANDIN_MAIN) on a pseudo-terminal.
#pragma once
#include "protocol.h"

class ReaderDevice {
public:
    ReaderDevice();
    // The answers to the frames that data completes
    Bytes feed(const uint8_t* data, size_t len);

private:
    uint8_t mem[64][16];
    int authSector = -1, pinTries = 3;
    bool cpuOn = false;
    Bytes input, challenge;
    Bytes answer(uint8_t cmd, const Bytes& d, uint8_t& status);
    Bytes apdu(const Bytes& a);
};
