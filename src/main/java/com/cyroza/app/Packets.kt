/*
 * Reads fields of the raw IPv4 packets that arrive on the tunnel and builds the IPv4 + UDP packets
 * written back to it, with both checksums filled in.
 */
package com.cyroza.app

object Packets {
    /** Le um inteiro de 16 bits big-endian, sem sinal. */
    fun u16(p: ByteArray, off: Int): Int = ((p[off].toInt() and 0xFF) shl 8) or (p[off + 1].toInt() and 0xFF)

    private fun put16(p: ByteArray, off: Int, v: Int) {
        p[off] = (v shr 8).toByte()
        p[off + 1] = v.toByte()
    }

    /** Soma em complemento de um das palavras de 16 bits de p[from until to], somada a start. */
    private fun checksum(p: ByteArray, from: Int, to: Int, start: Long = 0): Int {
        var sum = start
        var i = from
        // An odd last byte counts as the high half of a word padded with zero.
        while (i < to) {
            sum += if (i + 1 < to) u16(p, i) else (p[i].toInt() and 0xFF) shl 8
            i += 2
        }
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv().toInt() and 0xFFFF
    }

    /** Pacote IPv4 + UDP completo (TTL 64) levando o payload de src:srcPort para dst:dstPort. */
    fun udp(src: ByteArray, dst: ByteArray, srcPort: Int, dstPort: Int, payload: ByteArray): ByteArray {
        val udpLen = 8 + payload.size
        val p = ByteArray(20 + udpLen)
        p[0] = 0x45
        put16(p, 2, p.size)
        p[8] = 64
        p[9] = 17
        src.copyInto(p, 12)
        dst.copyInto(p, 16)
        put16(p, 10, checksum(p, 0, 20))
        put16(p, 20, srcPort)
        put16(p, 22, dstPort)
        put16(p, 24, udpLen)
        payload.copyInto(p, 28)
        // The UDP checksum also covers a pseudo-header of both addresses, the protocol and the UDP
        // length; a computed 0 is sent as 0xFFFF, since 0 means no checksum.
        val pseudo = (12 until 20 step 2).sumOf { u16(p, it).toLong() } + 17 + udpLen
        put16(p, 26, checksum(p, 20, p.size, pseudo).takeIf { it != 0 } ?: 0xFFFF)
        return p
    }
}
