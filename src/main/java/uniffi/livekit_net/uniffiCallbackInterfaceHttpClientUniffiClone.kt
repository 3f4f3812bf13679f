package uniffi.livekit_net

/**
 * Rust calls this to copy its reference; the result is another handle to the same HttpClient.
 */
object `uniffiCallbackInterfaceHttpClient$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long =
            FfiConverterTypeHttpClient.handleMap.clone(handle)
}
