/*
 * Stand-in for the native library livekit_net, which can't be had here: only the functions the
 * Kotlin bindings call (RustBuffer allocation and freeing, completing a future). Its futures are
 * already finished: a future's handle is the address of its result RustBuffer.
 * Built by the Maven build (exec-maven-plugin) into target/native/liblivekit_net.so.
 */
#include <stdint.h>
#include <stdlib.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

RustBuffer ffi_livekit_net_rustbuffer_alloc(uint64_t size, RustCallStatus *status) {
    RustBuffer buf = { size, 0, calloc(size ? size : 1, 1) };
    status->code = buf.data ? 0 : 2;
    return buf;
}

void ffi_livekit_net_rustbuffer_free(RustBuffer buf, RustCallStatus *status) {
    free(buf.data);
    status->code = 0;
}

RustBuffer ffi_livekit_net_rust_future_complete_rust_buffer(uint64_t handle, RustCallStatus *status) {
    status->code = 0;
    return *(RustBuffer *)(uintptr_t)handle;
}
