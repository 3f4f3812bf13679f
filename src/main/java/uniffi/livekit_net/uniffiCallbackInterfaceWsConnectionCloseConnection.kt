/*
 * Serves a native close call on the WsConnection registered under the given handle. The close runs
 * in a GlobalScope coroutine, and its result comes back through a void completion callback. Both
 * paths therefore pass only uniffiCallbackData and a call status: a default status on success, or
 * the failing one from uniffiInvokeAsync. The Job's FutureHandleMap handle goes back through the
 * out-struct.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object `uniffiCallbackInterfaceWsConnection$closeConnection` : UniffiCallbackInterfaceWsConnectionMethod2 {
    override fun callback(uniffiHandle: Long,uniffiFutureCallback: UniffiForeignFutureCompleteVoid,uniffiCallbackData: Long,uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,) {
            // The object is looked up now, before the coroutine is launched.
            val uniffiObj = FfiConverterTypeWsConnection.handleMap.get(uniffiHandle)
        val makeCall = suspend { ->
            uniffiObj.`closeConnection`()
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
        // launch does not wait, so the close may still be running when the callback returns.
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
