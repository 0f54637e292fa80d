// comm.SerialPort over termios
#include "zalvilor.h"
#include <fcntl.h>
#include <glob.h>
#include <poll.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

static speed_t speedOf(int baud) {
    static const struct { int baud; speed_t speed; } speeds[] = {
        {300, B300}, {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400}, {4800, B4800},
        {9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200},
        {230400, B230400}, {460800, B460800}, {500000, B500000}, {576000, B576000},
        {921600, B921600}, {1000000, B1000000}, {1500000, B1500000}, {2000000, B2000000}};
    for (auto& s : speeds)
        if (s.baud == baud) return s.speed;
    return B0;
}

static std::vector<std::string> ports() {
    std::vector<std::string> names;
    for (const char* pattern : {"/dev/ttyS*", "/dev/ttyUSB*", "/dev/ttyACM*", "/dev/ttymxc*", "/dev/ttyAMA*"}) {
        glob_t g;
        if (glob(pattern, 0, nullptr, &g) == 0) names.insert(names.end(), g.gl_pathv, g.gl_pathv + g.gl_pathc);
        globfree(&g);
    }
    std::sort(names.begin(), names.end());
    return names;
}

bool SerialPort::open() {
    if (fd >= 0) return true;
    if (addr.empty() || (fd = ::open(addr.c_str(), O_RDWR | O_NOCTTY)) < 0) return false;
    if (apply()) return true;
    close();
    return false;
}

void SerialPort::close() {
    if (fd >= 0) ::close(fd);
    fd = -1;
}

// The settings onto the open port
bool SerialPort::apply() {
    termios t;
    speed_t speed = speedOf(baud);
    if (bits < 5 || speed == B0 || tcgetattr(fd, &t) != 0) return false;
    cfmakeraw(&t);
    cfsetispeed(&t, speed);
    cfsetospeed(&t, speed);
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    static const tcflag_t parities[] = {0, PARENB | PARODD, PARENB, PARENB | CMSPAR | PARODD, PARENB | CMSPAR};
    t.c_cflag &= ~(CSIZE | PARENB | PARODD | CMSPAR | CSTOPB | CRTSCTS);
    t.c_cflag |= CLOCAL | CREAD | sizes[bits - 5] | parities[parity] | (stop > 1 ? CSTOPB : 0) | (flow == 2 ? CRTSCTS : 0);
    t.c_iflag &= ~(IXON | IXOFF | IXANY);
    t.c_iflag |= flow == 1 ? IXON | IXOFF : 0;
    t.c_cc[VMIN] = 0;
    t.c_cc[VTIME] = 0;
    return tcsetattr(fd, TCSANOW, &t) == 0;
}

int SerialPort::read(uint8_t* buf, int len) {
    if (fd < 0) return -1;
    pollfd p{fd, POLLIN, 0};
    int r = poll(&p, 1, blocking ? timeout : 0);
    return r <= 0 ? r : ::read(fd, buf, len);
}

int SerialPort::write(const uint8_t* buf, int len, int ms) {
    if (fd < 0) return -1;
    int done = 0;
    while (done < len) {
        pollfd p{fd, POLLOUT, 0};
        int r = poll(&p, 1, ms);
        if (r < 0) return -1;
        if (r == 0) break;
        ssize_t n = ::write(fd, buf + done, len - done);
        if (n < 0) return -1;
        done += n;
    }
    return done;
}

#define PORT SELF(SerialPort, "serialPort", false)

JNI(comm_SerialPort, jboolean, initObj, jint addrIndex, jint baud, jint timeout, jbyte parity, jbyte bits, jbyte stop,
    jbyte flow) {
    if (baud <= 0 || parity < 0 || parity > 4 || bits < 4 || bits > 8 || stop < 1 || stop > 3 || flow < 0 || flow > 2)
        return false;
    SerialPort* p = new SerialPort{"", baud, timeout, parity, bits, stop, flow};
    std::vector<std::string> names = ports();
    if (addrIndex >= 0 && addrIndex < int(names.size())) p->addr = names[addrIndex];
    return setObj(env, thiz, "serialPort", p);
}

FREE_OBJ(comm_SerialPort, SerialPort, "serialPort")

JNI(comm_SerialPort, jstring, enumPorts) {
    std::string s;
    for (auto& name : ports()) s += (s.empty() ? "" : ";") + name;
    return env->NewStringUTF(s.c_str());
}

JNI(comm_SerialPort, jboolean, open) {
    PORT;
    return self->open();
}

JNI(comm_SerialPort, void, close) {
    SELF(SerialPort, "serialPort", );
    self->close();
}

JNI(comm_SerialPort, jboolean, isOpen) {
    PORT;
    return self->fd >= 0;
}

JNI(comm_SerialPort, jint, read, jbyteArray data) {
    SELF(SerialPort, "serialPort", -1);
    Bytes b(data ? env->GetArrayLength(data) : 0);
    int n = self->read(b.data(), b.size());
    if (n > 0) env->SetByteArrayRegion(data, 0, n, (jbyte*)b.data());
    return n;
}

JNI(comm_SerialPort, jint, write, jbyteArray data, jint timeout) {
    SELF(SerialPort, "serialPort", -1);
    Bytes b = bytesOf(env, data);
    return self->write(b.data(), b.size(), timeout);
}

static jboolean purge(JNIEnv* env, jobject thiz, int queue) {
    PORT;
    return self->fd >= 0 && tcflush(self->fd, queue) == 0;
}

JNI(comm_SerialPort, jboolean, purgeRead) { return purge(env, thiz, TCIFLUSH); }

JNI(comm_SerialPort, jboolean, purgeWrite) { return purge(env, thiz, TCOFLUSH); }

JNI(comm_SerialPort, jboolean, purge) { return purge(env, thiz, TCIOFLUSH); }

JNI(comm_SerialPort, jint, available) {
    SELF(SerialPort, "serialPort", -1);
    int n = -1;
    return self->fd >= 0 && ioctl(self->fd, FIONREAD, &n) == 0 ? n : -1;
}

JNI(comm_SerialPort, jboolean, setAddr, jstring address) {
    PORT;
    std::string a = strOf(env, address);
    if (a.empty()) return false;
    self->addr = a;
    return true;
}

JNI(comm_SerialPort, jstring, getAddr) {
    SELF(SerialPort, "serialPort", nullptr);
    return env->NewStringUTF(self->addr.c_str());
}

JNI(comm_SerialPort, jboolean, setBaudrate, jint baud) {
    PORT;
    int old = self->baud;
    self->baud = baud;
    if (baud > 0 && speedOf(baud) != B0 && (self->fd < 0 || self->apply())) return true;
    self->baud = old;
    return false;
}

JNI(comm_SerialPort, jint, getBaudrate) {
    SELF(SerialPort, "serialPort", -1);
    return self->baud;
}

JNI(comm_SerialPort, jboolean, setTimeout, jint isBlocked, jint ms) {
    PORT;
    if (ms < 0) return false;
    self->blocking = isBlocked != 0;
    self->timeout = ms;
    return true;
}
