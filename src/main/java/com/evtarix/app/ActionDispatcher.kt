package com.evtarix.app

import kotlin.jvm.internal.z_2

/* kind 0 ve 1 hedef MainActivity üzerinde bir eylem çağırır;
   diğer değerlerde hedef dizi z_2.c'ye verilir. */
class ActionDispatcher(val kind: Int, val target: Any?) : () -> Any? {
    /**
     * A target of the wrong type for its kind throws ClassCastException when invoked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> MainActivity.oyunDilAl(target as MainActivity)
        1 -> MainActivity.acilisBitirDon(target as MainActivity)
        else -> z_2.c(target as Array<Any?>)
    }
}
