/*
 * Native clone hook for WsConnection handles, answered by
 * FfiConverterTypeWsConnection.handleMap.clone.
 */
package uniffi.livekit_net

object `uniffiCallbackInterfaceWsConnection$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long =
            FfiConverterTypeWsConnection.handleMap.clone(handle)
}
