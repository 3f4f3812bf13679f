/*
 * Serves a native send call on the registered WsConnection. The frame buffer is lifted with
 * FfiConverterTypeWsFrame inside a GlobalScope coroutine, and the result comes back through a void
 * completion callback. Success and error both pass only uniffiCallbackData and a call status, with
 * uniffiInvokeAsync supplying the failing status. The Job's FutureHandleMap handle goes back
 * through the out-struct.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object `uniffiCallbackInterfaceWsConnection$send` : UniffiCallbackInterfaceWsConnectionMethod0 {
    override fun callback(uniffiHandle: Long,`frame`: RustBuffer.ByValue,uniffiFutureCallback: UniffiForeignFutureCompleteVoid,uniffiCallbackData: Long,uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,) {
            val uniffiObj = FfiConverterTypeWsConnection.handleMap.get(uniffiHandle)
        // The frame is lifted when the coroutine runs, not when the callback is entered.
        val makeCall = suspend { ->
            uniffiObj.`send`(FfiConverterTypeWsFrame.lift(`frame`),)
        }
        val uniffiHandleSuccess = { _: Unit ->
            uniffiFutureCallback.callback(
                uniffiCallbackData,
                UniffiRustCallStatus.ByValue(),
            )
        }
        val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
            uniffiFutureCallback.callback(
                uniffiCallbackData,
                callStatus,
            )
        }
        // The callback returns once the Job is launched, not when the send finishes.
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
