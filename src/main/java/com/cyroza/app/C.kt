/*
 * App colours as ARGB ints; opaque values are Long literals narrowed with toInt.
 */
package com.cyroza.app

/** Cores do app. */
object C {
    val BG = 0xFFDCDAD5.toInt()
    val INK = 0xFF0A0A0A.toInt()
    val GREY = 0xFF5E5C58.toInt()
    /** Preto com 0x18 de opacidade. */
    const val FAINT = 0x18000000
    /** Preto com 0x22 de opacidade. */
    const val LINE = 0x22000000
    val OR = 0xFFF28C00.toInt()
}
