// comm.UsbComm and comm.HidComm over libusb, on the descriptor that Android's UsbManager opened
#include "zalvilor.h"

static libusb_context* usbContext() {
    static libusb_context* ctx = [] {
        libusb_context* c = nullptr;
        libusb_set_option(nullptr, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
        return libusb_init(&c) == 0 ? c : nullptr;
    }();
    return ctx;
}

bool UsbComm::open(int fd, int readMaxSize) {
    if (!handle && (!usbContext() || libusb_wrap_sys_device(usbContext(), fd, &handle) != 0)) return false;
    readMax = readMaxSize;
    return true;
}

void UsbComm::close() {
    if (handle) libusb_close(handle);
    handle = nullptr;
}

// The byte count or the negative libusb error
int UsbComm::transfer(bool interrupt, uint8_t ep, uint8_t* buf, int len, int ms) {
    int done = 0;
    if (!handle) return LIBUSB_ERROR_NO_DEVICE;
    int r = (interrupt ? libusb_interrupt_transfer : libusb_bulk_transfer)(handle, ep, buf, len, &done, ms);
    return r < 0 ? r : done;
}

int UsbComm::control(uint8_t type, uint8_t req, uint16_t value, uint16_t index, uint8_t* buf, int len, int ms) {
    return handle ? libusb_control_transfer(handle, type, req, value, index, buf, len, ms) : LIBUSB_ERROR_NO_DEVICE;
}

// The CH34x baud rate as its chips take it: 6 MHz / 8^(3 - ps) / (256 - div), ps and div
// in the low and high byte
static uint16_t ch34xBaud(int baud) {
    int ps = 3, q = 0;
    for (; ps >= 0; ps--)
        if ((q = (6000000 >> (3 * (3 - ps))) / std::max(baud, 1)) <= 256) break;
    return std::max(ps, 0) | (256 - std::clamp(q, 1, 256)) << 8;
}

// Tries the set-up steps tries times; 0 or the last negative error
template <class F> static int retry(int tries, F steps) {
    int r = LIBUSB_ERROR_OTHER;
    for (int i = 0; i < std::max(tries, 1) && r < 0; i++) r = steps();
    return r < 0 ? r : 0;
}

// CH340/CH341: serial init, baud divisor and prescaler, 8N1 line with RX and TX on, DTR and RTS
int UsbComm::setCH340(int baud, int tries) {
    return retry(tries, [&] {
        int r = control(0x40, 0xA1, 0, 0, nullptr, 0);
        if (r >= 0) r = control(0x40, 0x9A, 0x1312, ch34xBaud(baud) | 0x80, nullptr, 0);
        if (r >= 0) r = control(0x40, 0x9A, 0x2518, 0xC3, nullptr, 0);
        return r >= 0 ? control(0x40, 0xA4, uint16_t(~0x60), 0, nullptr, 0) : r;
    });
}

bool HidComm::open(int fd, int readMaxSize) {
    if (handle) return true;
    if (!UsbComm::open(fd, readMaxSize)) return false;
    if (libusb_claim_interface(handle, 0) == 0) return true;
    UsbComm::close();
    return false;
}

void HidComm::close() {
    if (handle) libusb_release_interface(handle, 0);
    UsbComm::close();
}

// CH9326: one report with its UART configuration FF cfg baud_hi baud_lo interval (8N1, 3 ms
// packing), sent as the chip takes it: SET_REPORT of an output report
bool HidComm::setCH9326(int baud) {
    uint16_t b = ch34xBaud(baud);
    uint8_t report[32] = {0xFF, 0xC7, uint8_t(0x80 | (b & 3)), uint8_t(b >> 8), 0x10};
    return control(0x21, 0x09, 0x0200, 0, report, sizeof report) == sizeof report;
}

// Runs f over a copy of the Java array, then copies the bytes back to it
template <class F> static int withArray(JNIEnv* env, jbyteArray a, F f) {
    Bytes b = bytesOf(env, a);
    int r = f(b.data(), int(b.size()));
    if (a && r > 0) env->SetByteArrayRegion(a, 0, b.size(), (jbyte*)b.data());
    return r;
}

#define HID(fail) SELF(HidComm, "hid", fail)
#define USB(fail) SELF(UsbComm, "usb", fail)

// The natives that HidComm and UsbComm share: their object and the wrapped device
#define USB_OBJ(T, field)                                                              \
    JNI(comm_##T, jboolean, initObj) { return setObj(env, thiz, field, new T); }        \
    FREE_OBJ(comm_##T, T, field)                                                        \
    JNI(comm_##T, jboolean, openWrapSysDevice, jint fd, jint readMaxSize) {             \
        SELF(T, field, false);                                                          \
        return self->open(fd, readMaxSize);                                             \
    }                                                                                   \
    JNI(comm_##T, void, closeWrapSysDevice) {                                           \
        SELF(T, field, );                                                               \
        self->close();                                                                  \
    }                                                                                   \
    JNI(comm_##T, jboolean, isOpen) {                                                   \
        SELF(T, field, false);                                                          \
        return self->handle != nullptr;                                                 \
    }

USB_OBJ(HidComm, "hid")
USB_OBJ(UsbComm, "usb")

JNI(comm_HidComm, jint, read, jbyteArray data, jint timeout) {
    HID(-1);
    return withArray(env, data, [&](uint8_t* p, int n) { return self->read(p, n, timeout); });
}

JNI(comm_HidComm, jint, write, jbyteArray data, jint timeout) {
    HID(-1);
    return withArray(env, data, [&](uint8_t* p, int n) { return self->write(p, n, timeout); });
}

static jint report(JNIEnv* env, jobject thiz, jbyteArray data, int timeout, uint8_t type, uint8_t req, int kind) {
    HID(-1);
    return withArray(env, data, [&](uint8_t* p, int n) {
        return n ? self->control(type, req, kind << 8 | p[0], 0, p, n, timeout) : LIBUSB_ERROR_INVALID_PARAM;
    });
}

JNI(comm_HidComm, jint, sendFeatureReport, jbyteArray data, jint timeout) {
    return report(env, thiz, data, timeout, 0x21, 0x09, 3);
}

JNI(comm_HidComm, jint, getFeatureReport, jbyteArray data, jint timeout) {
    return report(env, thiz, data, timeout, 0xA1, 0x01, 3);
}

JNI(comm_HidComm, jint, getInputReport, jbyteArray data, jint timeout) {
    return report(env, thiz, data, timeout, 0xA1, 0x01, 1);
}

JNI(comm_HidComm, jboolean, setCH9326, jint baud) {
    HID(false);
    return self->setCH9326(baud);
}


// The libusb call f on the open handle: its result, or the error when there is no device
#define ON_HANDLE(f)                                   \
    {                                                  \
        USB(LIBUSB_ERROR_NO_DEVICE);                   \
        auto h = self->handle;                         \
        return h ? (f) : LIBUSB_ERROR_NO_DEVICE;       \
    }

JNI(comm_UsbComm, jint, setConfig, jint config) ON_HANDLE(libusb_set_configuration(h, config))

JNI(comm_UsbComm, jint, getConfig) {
    int config = 0;
    USB(LIBUSB_ERROR_NO_DEVICE);
    int r = self->handle ? libusb_get_configuration(self->handle, &config) : LIBUSB_ERROR_NO_DEVICE;
    return r < 0 ? r : config;
}

JNI(comm_UsbComm, jint, claimInterface, jint n) ON_HANDLE(libusb_claim_interface(h, n))

JNI(comm_UsbComm, jint, releaseInterface, jint n) ON_HANDLE(libusb_release_interface(h, n))

JNI(comm_UsbComm, jint, setInterfaceAlternate, jint n, jint alt) ON_HANDLE(libusb_set_interface_alt_setting(h, n, alt))

JNI(comm_UsbComm, jint, clearHalt, jshort ep) ON_HANDLE(libusb_clear_halt(h, ep))

JNI(comm_UsbComm, jint, resetDevice) ON_HANDLE(libusb_reset_device(h))

static jint transfer(JNIEnv* env, jobject thiz, bool interrupt, jshort ep, jbyteArray buf, jint timeout, jint isIn) {
    USB(LIBUSB_ERROR_NO_DEVICE);
    uint8_t endpoint = isIn ? ep | 0x80 : ep & 0x7F;
    return withArray(env, buf, [&](uint8_t* p, int n) { return self->transfer(interrupt, endpoint, p, n, timeout); });
}

JNI(comm_UsbComm, jint, bulkTransfer, jshort ep, jbyteArray buf, jint timeout, jint isInDire) {
    return transfer(env, thiz, false, ep, buf, timeout, isInDire);
}

JNI(comm_UsbComm, jint, interruptTransfer, jshort ep, jbyteArray buf, jint isInDire, jint timeout) {
    return transfer(env, thiz, true, ep, buf, timeout, isInDire);
}

JNI(comm_UsbComm, jint, controlTransfer, jshort type, jshort req, jint value, jint index, jbyteArray buf, jint timeout) {
    USB(LIBUSB_ERROR_NO_DEVICE);
    return withArray(env, buf, [&](uint8_t* p, int n) { return self->control(type, req, value, index, p, n, timeout); });
}

JNI(comm_UsbComm, jint, setCH340, jint baud, jint tryTime) {
    USB(LIBUSB_ERROR_NO_DEVICE);
    return self->setCH340(baud, tryTime);
}

// CDC-ACM: SET_LINE_CODING (baud, 1 stop bit, no parity, 8 bits), then DTR and RTS on
JNI(comm_UsbComm, jint, setUSBSerialControllerD, jint baud, jint tryTime) {
    USB(LIBUSB_ERROR_NO_DEVICE);
    return retry(tryTime, [&] {
        uint8_t coding[7] = {uint8_t(baud), uint8_t(baud >> 8), uint8_t(baud >> 16), uint8_t(baud >> 24), 0, 0, 8};
        int r = self->control(0x21, 0x20, 0, 0, coding, sizeof coding);
        return r >= 0 ? self->control(0x21, 0x22, 0x03, 0, nullptr, 0) : r;
    });
}

// FTDI: reset, baud divisor of the 3 MHz clock (eighths coded as the chip takes them), data bits,
// no parity and the stop bits (SerialPort's codes: 1, 2, 3 = one and a half)
JNI(comm_UsbComm, jint, setFT232Uart, jint baud, jint dataBits, jint stopBits) {
    USB(LIBUSB_ERROR_NO_DEVICE);
    static const uint8_t eighths[8] = {0, 3, 2, 4, 1, 5, 6, 7};
    int d8 = (24000000 + std::max(baud, 1) / 2) / std::max(baud, 1);
    uint32_t div = baud >= 3000000 ? 0 : baud >= 2000000 ? 1 : (d8 >> 3) | eighths[d8 & 7] << 14;
    int stop = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
    int r = self->control(0x40, 0, 0, 0, nullptr, 0);
    if (r >= 0) r = self->control(0x40, 3, div & 0xFFFF, div >> 16, nullptr, 0);
    if (r >= 0) r = self->control(0x40, 4, dataBits | stop << 11, 0, nullptr, 0);
    return r < 0 ? r : 0;
}

// CH9329: the "set parameter configuration" frame 57 AB 00 09 32 with its 50-byte block
// (pass-through serial mode, baud, packet interval = receive timeout, VID, PID, upload interval =
// send timeout) and, when asked, its sum; the chip answers 57 AB ...
JNI(comm_UsbComm, jint, setCH9329Cfg, jint sumCheck, jint baud, jshort recvOvertime, jshort sendOvertime, jint vid,
    jshort pid, jint tryTime) {
    USB(LIBUSB_ERROR_NO_DEVICE);
    Bytes f{0x57, 0xAB, 0x00, 0x09, 50};
    f.resize(5 + 50);
    uint8_t* p = &f[5];
    p[1] = 0x02;
    p[3] = baud >> 24, p[4] = baud >> 16, p[5] = baud >> 8, p[6] = baud;
    p[9] = recvOvertime >> 8, p[10] = recvOvertime;
    p[11] = vid, p[12] = vid >> 8, p[13] = pid, p[14] = pid >> 8;
    p[15] = sendOvertime >> 8, p[16] = sendOvertime;
    uint8_t sum = 0;
    for (uint8_t b : f) sum += b;
    if (sumCheck) f.push_back(sum);
    return retry(tryTime, [&] {
        uint8_t in[64];
        int r = self->transfer(false, 0x02, f.data(), f.size(), 1000);
        if (r >= 0) r = self->transfer(false, 0x82, in, sizeof in, 1000);
        return r < 0 ? r : r >= 2 && in[0] == 0x57 && in[1] == 0xAB ? 0 : LIBUSB_ERROR_IO;
    });
}
