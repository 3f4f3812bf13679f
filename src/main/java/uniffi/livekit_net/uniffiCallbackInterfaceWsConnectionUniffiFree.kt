/*
 * Native free hook that removes a WsConnection handle from FfiConverterTypeWsConnection.handleMap.
 */
package uniffi.livekit_net

object `uniffiCallbackInterfaceWsConnection$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        FfiConverterTypeWsConnection.handleMap.remove(handle)
    }
}
