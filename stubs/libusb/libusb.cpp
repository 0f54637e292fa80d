// Stand-in for libusb-1.0 (see README and libusb.h): every wrapped descriptor is a new reader
// stand-in. A frame written OUT is answered into a queue that IN reads; other OUT data is echoed.
#include <libusb.h>
#include <algorithm>
#include <map>
#include "reader_standin.h"

struct libusb_context {};

struct libusb_device_handle {
    ReaderDevice reader;
    Bytes queue;
    std::map<int, Bytes> reports;  // SET_REPORT, by report id
    int config = 1;
};

// Moves up to len queued bytes into data; their count
static int dequeue(libusb_device_handle* h, unsigned char* data, int len) {
    int n = std::min<int>(len, h->queue.size());
    std::copy(h->queue.begin(), h->queue.begin() + n, data);
    h->queue.erase(h->queue.begin(), h->queue.begin() + n);
    return n;
}

static int transfer(libusb_device_handle* h, unsigned char ep, unsigned char* data, int len, int* done, bool pad) {
    if (ep & LIBUSB_ENDPOINT_IN) {
        if (h->queue.empty()) return LIBUSB_ERROR_TIMEOUT;
        *done = dequeue(h, data, len);
        if (pad) std::fill(data + *done, data + len, 0), *done = len;
        return 0;
    }
    Bytes answer = len && data[0] == 0x02 ? h->reader.feed(data, len) : Bytes(data, data + len);
    h->queue.insert(h->queue.end(), answer.begin(), answer.end());
    *done = len;
    return 0;
}

int libusb_set_option(libusb_context*, enum libusb_option, ...) { return 0; }

int libusb_init(libusb_context** ctx) {
    static libusb_context context;
    *ctx = &context;
    return 0;
}

int libusb_wrap_sys_device(libusb_context*, intptr_t, libusb_device_handle** dev_handle) {
    *dev_handle = new libusb_device_handle;
    return 0;
}

void libusb_close(libusb_device_handle* dev_handle) { delete dev_handle; }

int libusb_set_configuration(libusb_device_handle* h, int configuration) {
    h->config = configuration;
    return 0;
}

int libusb_get_configuration(libusb_device_handle* h, int* config) {
    *config = h->config;
    return 0;
}

int libusb_claim_interface(libusb_device_handle*, int) { return 0; }

int libusb_release_interface(libusb_device_handle*, int) { return 0; }

int libusb_set_interface_alt_setting(libusb_device_handle*, int, int) { return 0; }

int libusb_clear_halt(libusb_device_handle*, unsigned char) { return 0; }

int libusb_reset_device(libusb_device_handle*) { return 0; }

int libusb_control_transfer(libusb_device_handle* h, uint8_t request_type, uint8_t bRequest, uint16_t wValue,
                            uint16_t, unsigned char* data, uint16_t wLength, unsigned int) {
    if (request_type == 0x21 && bRequest == 0x09) {  // SET_REPORT
        h->reports[wValue & 0xFF].assign(data, data + wLength);
        return wLength;
    }
    if (request_type == 0xA1 && bRequest == 0x01 && wValue >> 8 == 1) return dequeue(h, data, wLength);
    if (request_type == 0xA1 && bRequest == 0x01) {  // GET_REPORT feature
        Bytes& r = h->reports[wValue & 0xFF];
        int n = std::min<int>(wLength, r.size());
        std::copy(r.begin(), r.begin() + n, data);
        return n;
    }
    if (request_type & LIBUSB_ENDPOINT_IN) std::fill(data, data + wLength, 0);
    return wLength;
}

int libusb_bulk_transfer(libusb_device_handle* h, unsigned char endpoint, unsigned char* data, int length,
                         int* actual_length, unsigned int) {
    return transfer(h, endpoint, data, length, actual_length, false);
}

int libusb_interrupt_transfer(libusb_device_handle* h, unsigned char endpoint, unsigned char* data, int length,
                              int* actual_length, unsigned int) {
    return transfer(h, endpoint, data, length, actual_length, true);
}
