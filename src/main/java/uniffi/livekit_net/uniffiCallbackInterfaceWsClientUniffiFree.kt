/*
 * Native free hook that removes a WsClient handle from FfiConverterTypeWsClient.handleMap.
 */
package uniffi.livekit_net

object `uniffiCallbackInterfaceWsClient$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        FfiConverterTypeWsClient.handleMap.remove(handle)
    }
}
