// Zalvilor and CosErr
#include "zalvilor.h"

#if defined(__aarch64__)
#define ARCH "aarch64"
#elif defined(__x86_64__)
#define ARCH "x86_64"
#elif defined(__arm__)
#define ARCH "arm"
#elif defined(__i386__)
#define ARCH "x86"
#else
#define ARCH "unknown"
#endif

JNI(Zalvilor, jstring, version) { return env->NewStringUTF("1.0.0"); }

JNI(Zalvilor, jstring, build) { return env->NewStringUTF("g++ " __VERSION__ ", " __DATE__ " " __TIME__ ", " ARCH); }

JNI(rf_CosErr, jstring, getStr, jint code) {
    static const struct { int code; const char* text; } texts[] = {
        {0x0090, "命令执行成功"}, {0x0000, "卡片无应答"}, {0x0100, "参数错误"}, {0xFFFF, "响应数据错误"},
        {0x886A, "未找到引用数据"}, {0x836A, "未找到记录"}, {0x826A, "未找到文件"}, {0x816A, "不支持此功能"},
        {0x8869, "安全报文数据项不正确"}, {0x8569, "使用条件不满足"}, {0x8369, "认证方法锁定"},
        {0x8269, "安全状态不满足"}};
    for (auto& t : texts)
        if (t.code == code) return env->NewStringUTF(t.text);
    return env->NewStringUTF("未知错误");
}
