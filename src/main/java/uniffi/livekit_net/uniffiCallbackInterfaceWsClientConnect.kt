/*
 * Serves a native WebSocket connect call with the WsClient registered under the given handle. The
 * call runs in a GlobalScope coroutine, so this callback returns before the connection exists.
 * Through uniffiInvokeAsync, the outcome reaches uniffiFutureCallback either as a connection
 * lowered by WsConnectionConverter or as an empty buffer with the failing status. The Job's
 * FutureHandleMap handle is written into the out-struct with
 * uniffiForeignFutureDroppedCallbackImpl.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.WsConnection

object `uniffiCallbackInterfaceWsClient$connect` : UniffiCallbackInterfaceWsClientMethod0 {
    override fun callback(uniffiHandle: Long,`url`: RustBuffer.ByValue,`headers`: RustBuffer.ByValue,`value`: Long,uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,uniffiCallbackData: Long,uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,) {
            val uniffiObj = FfiConverterTypeWsClient.handleMap.get(uniffiHandle)
        // URL and headers are lifted inside the coroutine, while value goes to connect unchanged
        // as a Long.
        val makeCall = suspend { ->
            uniffiObj.`connect`(FfiConverterString.lift(`url`),FfiConverterSequenceTypeHttpHeader.lift(`headers`),`value`,)
        }
        val uniffiHandleSuccess = { returnValue: WsConnection ->
            uniffiFutureCallback.callback(
                uniffiCallbackData,
                WsConnectionConverter.lower(returnValue),
                UniffiRustCallStatus.ByValue(),
            )
        }
        // Failures send an empty buffer, so the caller must read callStatus before the buffer.
        val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
            uniffiFutureCallback.callback(
                uniffiCallbackData,
                RustBuffer.ByValue(),
                callStatus,
            )
        }
        val asyncCall = GlobalScope.launch {
            uniffiInvokeAsync(BridgeExceptionErrorHandler, makeCall, uniffiHandleSuccess, uniffiHandleError)
        }

        val handle = uniffi.livekit_net.FutureHandleMap.insert(asyncCall)
        val dropped = UniffiForeignFutureDroppedCallbackStruct(
            handle,
            uniffiForeignFutureDroppedCallbackImpl
        )
        uniffiOutDroppedCallback.uniffiSetValue(dropped)
    }
}
