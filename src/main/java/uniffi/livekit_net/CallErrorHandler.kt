/*
 * Turns an unexpected call-error status into a generic BridgeException, ignoring whatever the
 * error buffer held.
 */
package uniffi.livekit_net

import bridge.BridgeException

/**
 * @suppress
 */
public object CallErrorHandler : CallStatusErrorHandler<BridgeException> {
    override fun lift(error_buf: RustBuffer.ByValue): BridgeException {
        // The buffer is freed unread, so nothing from it can reach the exception.
        RustBuffer.free(error_buf)
        return BridgeException("Unexpected CALL_ERROR")
    }
}
