/*
 * Moves values and calls between Kotlin and the native livekit_net library over JNA. Native memory
 * is held in RustBuffers; the converter objects write Kotlin values into them (lower) and read
 * them back while freeing them (lift). Kotlin objects the native side uses are kept in
 * UniffiHandleMaps and cross as i64 handles. The callback interfaces give the shapes the native
 * side calls with a handle, lowered arguments and a completion callback. uniffiInvokeAsync turns a
 * call's outcome into the status that completion carries, and the dropped-callback struct lets the
 * native side cancel the running job.
 */
package uniffi.livekit_net

import bridge.BridgeException
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import net.WsConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

// The native library's side of the bindings, over JNA. Values cross in RustBuffers: big-endian,
// strings and byte arrays as an i32 length and their bytes, a lone string as its bare UTF-8.

@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
  /**
   * Bytes allocated at data, of which len counts only those in use; the field order fixed above
   * must match the native struct.
   */
  @JvmField var capacity: Long = 0
  @JvmField var len: Long = 0
  @JvmField var data: Pointer? = null

  /**
   * Passes the struct itself in JNA calls instead of a pointer to it.
   */
  class ByValue : RustBuffer(), Structure.ByValue

  /**
   * Views the first len bytes of native memory in place, so the view is only good until the buffer
   * is freed; it is null when data is null.
   */
  fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.order(ByteOrder.BIG_ENDIAN)

  companion object {
    // Both calls go through uniffiRustCall, so a nonzero status becomes an exception.
    fun alloc(size: Long): ByValue = uniffiRustCall { UniffiLib.INSTANCE.ffi_livekit_net_rustbuffer_alloc(size, it) }
    fun free(buf: ByValue) = uniffiRustCall { UniffiLib.INSTANCE.ffi_livekit_net_rustbuffer_free(buf, it) }
  }
}

/** code: 0 success, 1 an error lifted by the call's handler (error_buf), 2 unexpected (message in error_buf). */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
  @JvmField var code: Byte = 0
  @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

  class ByValue : UniffiRustCallStatus(), Structure.ByValue
}

interface CallStatusErrorHandler<E> {
  fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * Gives the native call a fresh status to fill; the call's return value is handed back only for
 * code 0 and dropped otherwise.
 */
internal fun <T> uniffiRustCall(call: (UniffiRustCallStatus) -> T): T {
  val status = UniffiRustCallStatus()
  val r = call(status)
  when (status.code.toInt()) {
    0 -> return r
    1 -> throw CallErrorHandler.lift(status.error_buf)
    else -> throw IllegalStateException("livekit_net: " + FfiConverterString.lift(status.error_buf))
  }
}

interface UniffiLib : Library {
  companion object {
    /**
     * Loaded once, on first use, from the JNA library path.
     */
    val INSTANCE: UniffiLib by lazy { Native.load("livekit_net", UniffiLib::class.java) }
  }

  fun ffi_livekit_net_rustbuffer_alloc(size: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
  fun ffi_livekit_net_rustbuffer_free(buf: RustBuffer.ByValue, status: UniffiRustCallStatus)
  fun ffi_livekit_net_rust_future_complete_rust_buffer(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue
}

interface FfiConverterRustBuffer<T> {
  fun read(buf: ByteBuffer): T
  fun allocationSize(value: T): Long
  fun write(value: T, buf: ByteBuffer)

  /**
   * The buffer is freed even when read throws, so the caller must not touch it after lifting.
   */
  fun lift(rbuf: RustBuffer.ByValue): T = try { read(rbuf.asByteBuffer()!!) } finally { RustBuffer.free(rbuf) }

  /**
   * Allocates exactly allocationSize bytes and sets len to what write put; a size smaller than
   * write's output makes the ByteBuffer throw BufferOverflowException.
   */
  fun lower(value: T): RustBuffer.ByValue = RustBuffer.alloc(allocationSize(value)).also { rbuf ->
    val buf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN)
    write(value, buf)
    rbuf.len = buf.position().toLong()
  }
}

fun <T> lift(converter: FfiConverterRustBuffer<T>, buf: RustBuffer.ByValue): T = converter.lift(buf)

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
  // An i32 length, then that many bytes: "abc" is 00 00 00 03 followed by its three bytes.
  override fun read(buf: ByteBuffer) = ByteArray(buf.getInt()).also { buf.get(it) }
  override fun allocationSize(value: ByteArray) = 4L + value.size
  override fun write(value: ByteArray, buf: ByteBuffer) { buf.putInt(value.size); buf.put(value) }
}

object FfiConverterString : FfiConverterRustBuffer<String> {
  override fun read(buf: ByteBuffer) = String(FfiConverterByteArray.read(buf), Charsets.UTF_8)
  override fun allocationSize(value: String) = FfiConverterByteArray.allocationSize(value.toByteArray())
  override fun write(value: String, buf: ByteBuffer) = FfiConverterByteArray.write(value.toByteArray(), buf)

  /**
   * A lone string carries no length prefix, so all len bytes are the text: "GET" is three bytes
   * with len 3. A null data pointer lifts as the empty string.
   */
  override fun lift(rbuf: RustBuffer.ByValue): String =
    try { rbuf.data?.getByteArray(0, rbuf.len.toInt())?.toString(Charsets.UTF_8) ?: "" } finally { RustBuffer.free(rbuf) }

  override fun lower(value: String): RustBuffer.ByValue = value.toByteArray().let { b ->
    RustBuffer.alloc(b.size.toLong()).also { it.data!!.write(0, b, 0, b.size); it.len = b.size.toLong() }
  }
}

object FfiConverterSequenceTypeHttpHeader : FfiConverterRustBuffer<List<HttpHeader>> {
  /**
   * Kotlin evaluates arguments left to right, so each header's name is read before its value.
   */
  override fun read(buf: ByteBuffer) = List(buf.getInt()) { HttpHeader(FfiConverterString.read(buf), FfiConverterString.read(buf)) }
  override fun allocationSize(value: List<HttpHeader>) =
    4L + value.sumOf { FfiConverterString.allocationSize(it.name) + FfiConverterString.allocationSize(it.value) }
  override fun write(value: List<HttpHeader>, buf: ByteBuffer) {
    buf.putInt(value.size)
    for (h in value) { FfiConverterString.write(h.name, buf); FfiConverterString.write(h.value, buf) }
  }
}

object FfiConverterTypeHttpResponse : FfiConverterRustBuffer<HttpResponse> {
  override fun read(buf: ByteBuffer) =
    HttpResponse(buf.getInt(), FfiConverterSequenceTypeHttpHeader.read(buf), FfiConverterByteArray.read(buf))
  override fun allocationSize(value: HttpResponse) =
    4L + FfiConverterSequenceTypeHttpHeader.allocationSize(value.headers) + FfiConverterByteArray.allocationSize(value.body)
  override fun write(value: HttpResponse, buf: ByteBuffer) {
    buf.putInt(value.status)
    FfiConverterSequenceTypeHttpHeader.write(value.headers, buf)
    FfiConverterByteArray.write(value.body, buf)
  }
}

object FfiConverterTypeWsFrame : FfiConverterRustBuffer<WsFrame> {
  override fun read(buf: ByteBuffer) = WsFrame(buf.get() != 0.toByte(), FfiConverterByteArray.read(buf))
  /**
   * A text frame "merhaba" takes 1 + 4 + 7 = 12 bytes.
   */
  override fun allocationSize(value: WsFrame) = 1L + FfiConverterByteArray.allocationSize(value.data)
  override fun write(value: WsFrame, buf: ByteBuffer) {
    buf.put(if (value.binary) 1 else 0)
    FfiConverterByteArray.write(value.data, buf)
  }
}

object FfiConverterOptionalTypeWsFrame : FfiConverterRustBuffer<WsFrame?> {
  /**
   * A 0 flag byte means null with nothing after it, so null takes 1 byte.
   */
  override fun read(buf: ByteBuffer) = if (buf.get() == 0.toByte()) null else FfiConverterTypeWsFrame.read(buf)
  override fun allocationSize(value: WsFrame?) = 1L + (value?.let { FfiConverterTypeWsFrame.allocationSize(it) } ?: 0L)
  override fun write(value: WsFrame?, buf: ByteBuffer) {
    buf.put(if (value == null) 0 else 1)
    if (value != null) FfiConverterTypeWsFrame.write(value, buf)
  }
}

/** A connection crosses as the i64 handle under which FfiConverterTypeWsConnection keeps it. */
object WsConnectionConverter : FfiConverterRustBuffer<WsConnection> {
  override fun read(buf: ByteBuffer) = FfiConverterTypeWsConnection.handleMap.get(buf.getLong())
  override fun allocationSize(value: WsConnection) = 8L
  /**
   * Every write inserts again, so lowering the same connection twice yields two handles, each to
   * be freed on its own.
   */
  override fun write(value: WsConnection, buf: ByteBuffer) { buf.putLong(FfiConverterTypeWsConnection.handleMap.insert(value)) }
}

/** Objects handed to the native side, each under its own handle; a clone is a new handle to the same object. */
class UniffiHandleMap<T : Any> {
  /**
   * The counter starts at 1, so 0 is never a handle.
   */
  private val map = ConcurrentHashMap<Long, T>()
  private val counter = AtomicLong(1)

  fun insert(obj: T): Long = counter.getAndIncrement().also { map[it] = obj }
  fun get(handle: Long): T = map[handle] ?: throw IllegalStateException("invalid handle $handle")
  /**
   * The clone shares the object but is a separate entry; removing one handle leaves the other
   * valid.
   */
  fun clone(handle: Long): Long = insert(get(handle))
  /**
   * An unknown handle gives null here, while get throws IllegalStateException.
   */
  fun remove(handle: Long): T? = map.remove(handle)
}

/**
 * Each type has its own map and counter, so the same number can name different objects in
 * different maps.
 */
object FfiConverterTypeHttpClient { val handleMap = UniffiHandleMap<HttpClient>() }
object FfiConverterTypeWsClient { val handleMap = UniffiHandleMap<WsClient>() }
object FfiConverterTypeWsConnection { val handleMap = UniffiHandleMap<WsConnection>() }

/** The jobs of the callbacks still running, so that the native side can drop (cancel) them. */
val FutureHandleMap = UniffiHandleMap<Job>()

object BridgeExceptionErrorHandler : CallStatusErrorHandler<BridgeException> {
  override fun lift(error_buf: RustBuffer.ByValue) = BridgeException(FfiConverterString.lift(error_buf))
  // The message crosses bare, matching the FfiConverterString.lift used in lift above; a null
  // message becomes the empty string.
  fun lower(e: BridgeException) = FfiConverterString.lower(e.message ?: "")
}

/** Runs a callback's call; a BridgeException reaches the status as code 1, any other exception as 2. */
suspend fun <T> uniffiInvokeAsync(
  errorHandler: BridgeExceptionErrorHandler,
  makeCall: suspend () -> T,
  handleSuccess: (T) -> Unit,
  handleError: (UniffiRustCallStatus.ByValue) -> Unit,
) {
  // Cancellation is rethrown, so neither handler runs. Only Exception is caught, and handleSuccess
  // runs outside the try, so a failure inside it propagates instead of becoming a status.
  val r = try { makeCall() } catch (e: CancellationException) { throw e } catch (e: Exception) {
    handleError(UniffiRustCallStatus.ByValue().apply {
      // Example: BridgeException("x") gives code 1 with error_buf "x"; an IOException gives code 2
      // with its toString, class name included.
      if (e is BridgeException) { code = 1; error_buf = errorHandler.lower(e) }
      else { code = 2; error_buf = FfiConverterString.lower(e.toString()) }
    })
    return
  }
  handleSuccess(r)
}

interface UniffiForeignFutureDroppedCallback : Callback {
  fun callback(handle: Long)
}

object uniffiForeignFutureDroppedCallbackImpl : UniffiForeignFutureDroppedCallback {
  /**
   * Removes the job before cancelling it; an unknown or already dropped handle does nothing.
   */
  override fun callback(handle: Long) { FutureHandleMap.remove(handle)?.cancel() }
}

@Structure.FieldOrder("handle", "free")
class UniffiForeignFutureDroppedCallbackStruct(
  @JvmField var handle: Long = 0,
  @JvmField var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
  /**
   * write() copies the fields into the struct's native memory, which is what the native side reads
   * when this struct is an out-parameter.
   */
  fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
    handle = other.handle
    free = other.free
    write()
  }
}

interface UniffiForeignFutureCompleteRustBuffer : Callback {
  fun callback(callbackData: Long, result: RustBuffer.ByValue, callStatus: UniffiRustCallStatus.ByValue)
}

interface UniffiForeignFutureCompleteVoid : Callback {
  fun callback(callbackData: Long, callStatus: UniffiRustCallStatus.ByValue)
}

interface UniffiCallbackInterfaceClone : Callback {
  fun callback(handle: Long): Long
}

interface UniffiCallbackInterfaceFree : Callback {
  fun callback(handle: Long)
}

/**
 * Takes the arguments of HttpClient.request, then the completion callback, its data and the
 * out-struct for dropping.
 */
interface UniffiCallbackInterfaceHttpClientMethod0 : Callback {
  fun callback(uniffiHandle: Long, method: RustBuffer.ByValue, url: RustBuffer.ByValue, headers: RustBuffer.ByValue,
               body: RustBuffer.ByValue, uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
               uniffiCallbackData: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct)
}

interface UniffiCallbackInterfaceWsClientMethod0 : Callback {
  fun callback(uniffiHandle: Long, url: RustBuffer.ByValue, headers: RustBuffer.ByValue, value: Long,
               uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer, uniffiCallbackData: Long,
               uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct)
}

/**
 * Has the shape of WsConnection.send: a lowered frame and a void completion. Method1 matches recv
 * with a RustBuffer completion, and Method2 matches closeConnection.
 */
interface UniffiCallbackInterfaceWsConnectionMethod0 : Callback {
  fun callback(uniffiHandle: Long, frame: RustBuffer.ByValue, uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
               uniffiCallbackData: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct)
}

interface UniffiCallbackInterfaceWsConnectionMethod1 : Callback {
  fun callback(uniffiHandle: Long, uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
               uniffiCallbackData: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct)
}

interface UniffiCallbackInterfaceWsConnectionMethod2 : Callback {
  fun callback(uniffiHandle: Long, uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
               uniffiCallbackData: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct)
}
