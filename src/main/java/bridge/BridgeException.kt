package bridge

/** The error the bindings' callbacks report to the native side (status code 1). */
class BridgeException(message: String) : Exception(message)
