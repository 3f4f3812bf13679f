/*
 * Serves a native HTTP request call with the Kotlin HttpClient registered under the given handle.
 * The call itself runs in a GlobalScope coroutine, so this callback returns at once.
 * uniffiInvokeAsync then reports back through uniffiFutureCallback with uniffiCallbackData, either
 * as a lowered HttpResponse or as an empty buffer plus the failing status. The launched Job is
 * stored in FutureHandleMap, and its handle goes back through the out-struct.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object `uniffiCallbackInterfaceHttpClient$request` : UniffiCallbackInterfaceHttpClientMethod0 {
    override fun callback(uniffiHandle: Long,`method`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,`headers`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,uniffiCallbackData: Long,uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,) {
            val uniffiObj = FfiConverterTypeHttpClient.handleMap.get(uniffiHandle)
        // Method, URL, headers and body are lifted only when the coroutine runs this block, not on
        // the calling thread.
        val makeCall = suspend { ->
            uniffiObj.`request`(FfiConverterString.lift(`method`),FfiConverterString.lift(`url`),FfiConverterSequenceTypeHttpHeader.lift(`headers`),FfiConverterByteArray.lift(`body`),)
        }
        val uniffiHandleSuccess = { returnValue: HttpResponse ->
            uniffiFutureCallback.callback(
                uniffiCallbackData,
                FfiConverterTypeHttpResponse.lower(returnValue),
                UniffiRustCallStatus.ByValue(),
            )
        }
        // The empty buffer only fills the result slot; the failure travels in callStatus.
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

        // The Job is stored before the out-struct is set, so the handle written there always names
        // a stored Job.
        val handle = uniffi.livekit_net.FutureHandleMap.insert(asyncCall)
        val dropped = UniffiForeignFutureDroppedCallbackStruct(
            handle,
            uniffiForeignFutureDroppedCallbackImpl
        )
        uniffiOutDroppedCallback.uniffiSetValue(dropped)
    }
}
