/*
 * Lifts a native result buffer into a WsConnection through WsConnectionConverter.
 */
package uniffi.livekit_net

import net.WsConnection

public object RustBufferDecoder : Function1<RustBuffer.ByValue, WsConnection> {
    override operator fun invoke(buf: RustBuffer.ByValue): WsConnection = lift(WsConnectionConverter, buf)
}
