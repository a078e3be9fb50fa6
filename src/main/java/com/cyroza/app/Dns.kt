/*
 * Reads and rewrites raw DNS messages, both starting after the fixed 12-byte header at the first
 * question.
 */
package com.cyroza.app

object Dns {
    /** Le o nome da pergunta de uma consulta DNS. */
    fun qname(q: ByteArray): String? {
        if (q.size < 13) return null
        val sb = StringBuilder()
        var i = 12
        while (i < q.size) {
            val len = q[i].toInt() and 0xFF
            if (len == 0) return sb.toString().lowercase()
            // A length over 63 or a label running past the end makes the name unreadable, so null.
            if (len > 63 || i + 1 + len > q.size) return null
            if (sb.isNotEmpty()) sb.append('.')
            sb.append(String(q, i + 1, len, Charsets.US_ASCII))
            i += len + 1
        }
        return null
    }

    /** Resposta negativa (NXDOMAIN) para a consulta. */
    fun nxdomain(q: ByteArray): ByteArray {
        var i = 12
        while (i < q.size && q[i] != 0.toByte()) i += (q[i].toInt() and 0xFF) + 1
        val end = minOf(i + 1 + 4, q.size)
        val r = q.copyOf(end)
        // Marks the copy as a response with rcode 3, NXDOMAIN; zeroing bytes 6 to 11 clears the
        // answer, authority and additional counts.
        r[2] = 0x81.toByte()
        r[3] = 0x83.toByte()
        for (k in 6 until 12) r[k] = 0
        return r
    }
}
