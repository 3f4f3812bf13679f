/*
 * Native clone hook for WsClient handles, answered by FfiConverterTypeWsClient.handleMap.clone.
 */
package uniffi.livekit_net

object `uniffiCallbackInterfaceWsClient$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long =
            FfiConverterTypeWsClient.handleMap.clone(handle)
}
