/* Stand-in for libusb-1.0's header (see README): only the members that the native library
 * calls, with libusb's names, signatures and values. libusb.cpp behind it puts the reader
 * stand-in behind every wrapped device. */
#pragma once
#include <stdint.h>

#ifdef __cplusplus
extern "C" {
#endif

typedef struct libusb_context libusb_context;
typedef struct libusb_device_handle libusb_device_handle;

enum libusb_error {
    LIBUSB_SUCCESS = 0,
    LIBUSB_ERROR_IO = -1,
    LIBUSB_ERROR_INVALID_PARAM = -2,
    LIBUSB_ERROR_NO_DEVICE = -4,
    LIBUSB_ERROR_TIMEOUT = -7,
    LIBUSB_ERROR_PIPE = -9,
    LIBUSB_ERROR_OTHER = -99
};
enum libusb_option { LIBUSB_OPTION_NO_DEVICE_DISCOVERY = 2 };
enum libusb_endpoint_direction { LIBUSB_ENDPOINT_OUT = 0x00, LIBUSB_ENDPOINT_IN = 0x80 };

int libusb_set_option(libusb_context* ctx, enum libusb_option option, ...);
int libusb_init(libusb_context** ctx);
int libusb_wrap_sys_device(libusb_context* ctx, intptr_t sys_dev, libusb_device_handle** dev_handle);
void libusb_close(libusb_device_handle* dev_handle);
int libusb_set_configuration(libusb_device_handle* dev_handle, int configuration);
int libusb_get_configuration(libusb_device_handle* dev_handle, int* config);
int libusb_claim_interface(libusb_device_handle* dev_handle, int interface_number);
int libusb_release_interface(libusb_device_handle* dev_handle, int interface_number);
int libusb_set_interface_alt_setting(libusb_device_handle* dev_handle, int interface_number, int alternate_setting);
int libusb_clear_halt(libusb_device_handle* dev_handle, unsigned char endpoint);
int libusb_reset_device(libusb_device_handle* dev_handle);
int libusb_control_transfer(libusb_device_handle* dev_handle, uint8_t request_type, uint8_t bRequest, uint16_t wValue,
                            uint16_t wIndex, unsigned char* data, uint16_t wLength, unsigned int timeout);
int libusb_bulk_transfer(libusb_device_handle* dev_handle, unsigned char endpoint, unsigned char* data, int length,
                         int* actual_length, unsigned int timeout);
int libusb_interrupt_transfer(libusb_device_handle* dev_handle, unsigned char endpoint, unsigned char* data, int length,
                              int* actual_length, unsigned int timeout);

#ifdef __cplusplus
}
#endif
