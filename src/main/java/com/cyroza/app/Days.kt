/*
 * Adds the default zone's current offset before dividing, so the count rolls over at local
 * midnight.
 */
package com.cyroza.app

import java.util.TimeZone

/** Dia local atual, contado em dias desde a epoca. */
object Days {
    const val MS = 86_400_000L
    fun today(): Long {
        val now = System.currentTimeMillis()
        val off = TimeZone.getDefault().getOffset(now)
        return (now + off) / MS
    }
}
