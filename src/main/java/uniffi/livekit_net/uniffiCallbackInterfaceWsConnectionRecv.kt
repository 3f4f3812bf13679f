/*
 * Serves a native receive call on the WsConnection registered under the given handle. recv runs in
 * a GlobalScope coroutine and may yield a frame or null. Success lowers that nullable WsFrame with
 * FfiConverterOptionalTypeWsFrame, so null still takes the success path with a default status.
 * Errors send an empty buffer plus the failing status. The Job's FutureHandleMap handle is written
 * into the out-struct.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object `uniffiCallbackInterfaceWsConnection$recv` : UniffiCallbackInterfaceWsConnectionMethod1 {
    override fun callback(uniffiHandle: Long,uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,uniffiCallbackData: Long,uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,) {
            val uniffiObj = FfiConverterTypeWsConnection.handleMap.get(uniffiHandle)
        val makeCall = suspend { ->
            uniffiObj.`recv`()
        }
        // A null frame is lowered like any other value, not sent as an error.
        val uniffiHandleSuccess = { returnValue: WsFrame? ->
            uniffiFutureCallback.callback(
                uniffiCallbackData,
                FfiConverterOptionalTypeWsFrame.lower(returnValue),
                UniffiRustCallStatus.ByValue(),
            )
        }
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

        // The stored handle is how the Job is kept in FutureHandleMap after this callback returns.
        val handle = uniffi.livekit_net.FutureHandleMap.insert(asyncCall)
        val dropped = UniffiForeignFutureDroppedCallbackStruct(
            handle,
            uniffiForeignFutureDroppedCallbackImpl
        )
        uniffiOutDroppedCallback.uniffiSetValue(dropped)
    }
}
