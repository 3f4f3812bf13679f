package com.evtarix.app

/* kind 0 ve 1 hedef MainActivity üzerinde bir eylem çağırır;
   diğer değerlerde hedef dizi olduğu gibi döner. */
class ActionDispatcher(val kind: Int, val target: Any?) : () -> Any? {
    /**
     * A target of the wrong type for its kind throws ClassCastException when invoked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> MainActivity.oyunDilAl(target as MainActivity)
        1 -> MainActivity.acilisBitirDon(target as MainActivity)
        else -> target as Array<Any?>
    }
}
