package uniffi.livekit_net

/**
 * Rust calls this when it releases an HttpClient handle.
 */
object `uniffiCallbackInterfaceHttpClient$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        // Only this handle's entry is removed from the map.
        FfiConverterTypeHttpClient.handleMap.remove(handle)
    }
}
