/*
 * Completes a native future by its handle, filling the given call status and returning the result
 * buffer.
 */
package uniffi.livekit_net

/**
 * @suppress
 */
public object FutureCompleteRustBufferFunction : (Long,   UniffiRustCallStatus) -> RustBuffer.ByValue {
    override fun invoke(future: Long,callStatus: UniffiRustCallStatus,): RustBuffer.ByValue = UniffiLib.INSTANCE.ffi_livekit_net_rust_future_complete_rust_buffer(future, callStatus)
}
