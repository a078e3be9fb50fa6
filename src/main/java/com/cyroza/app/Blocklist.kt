/*
 * The filter's list of blocked domains, loaded from the asset blocklist.txt (one domain per line),
 * and the count of queries blocked since the process started.
 */
package com.cyroza.app

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

object Blocklist {
    /** Trocado inteiro por load, para que a thread do filtro nunca veja um conjunto pela metade. */
    @Volatile private var domains: Set<String> = emptySet()
    val blockedCount = AtomicLong()

    fun size(): Int = domains.size

    fun load(ctx: Context) {
        domains = ctx.assets.open("blocklist.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toHashSet()
        }
    }

    /** Bloqueado quando o nome ou um dominio pai esta na lista: www.pornhub.com cai por pornhub.com. */
    fun isBlocked(name: String): Boolean {
        var d = name
        while (true) {
            if (d in domains) return true
            val dot = d.indexOf('.')
            if (dot < 0) return false
            d = d.substring(dot + 1)
        }
    }
}
