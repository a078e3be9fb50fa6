package com.cyroza.app

import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FilterTest.Tunnel::class, FilterTest.Vpn::class])
class FilterTest {
    /**
     * O Android é o anfitrião: a configuração da VPN fica com ele (aqui, sem efeito), o túnel vira
     * um arquivo e protect não tem socket do sistema.
     */
    @Implements(VpnService.Builder::class)
    class Tunnel {
        /**
         * Returned from the stubbed calls so the builder chain keeps going.
         */
        @RealObject lateinit var real: VpnService.Builder
        @Implementation fun addAddress(a: String, prefix: Int) = real
        @Implementation fun addRoute(a: String, prefix: Int) = real
        @Implementation fun addDnsServer(a: String) = real
        /**
         * Opens the test's file read-write as the tunnel descriptor, so Tunnel.file must be set
         * before the service starts.
         */
        @Implementation
        fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        companion object { lateinit var file: File }
    }

    @Implements(VpnService::class)
    class Vpn : ShadowVpnService() {
        /**
         * Reports every socket as protected, so the service can open its upstream socket inside
         * the test.
         */
        @Implementation
        fun protect(s: DatagramSocket) = true
    }

    /**
     * The app side's address and the tunnel-side DNS address; a reply must carry them swapped.
     */
    private val app = byteArrayOf(10, 111, 222.toByte(), 2)
    private val fake = byteArrayOf(10, 111, 222.toByte(), 1)

    /**
     * Builds a DNS query message. The header has id 0x1234, flags 0x0100 (recursion desired) and
     * one question. The name follows as length-prefixed labels, then the zero terminator, type A
     * (1) and class IN (1). The message is wrapped in UDP from port 40000 to port 53.
     */
    private fun query(name: String): ByteArray {
        val q = ByteArrayOutputStream()
        q.write(byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label length is written as a single byte, which is enough for the short names used
        // here.
        name.split('.').forEach { q.write(it.length); q.write(it.toByteArray()) }
        q.write(byteArrayOf(0, 0, 1, 0, 1))
        return Packets.udp(app, fake, 40000, 53, q.toByteArray())
    }

    /** Liga o serviço sobre um túnel que traz o pacote e devolve o que ele escreveu de volta. */
    private fun tunnel(packet: ByteArray, wait: Long = 5000, whileRunning: () -> Unit = {}): ByteArray {
        Tunnel.file = File.createTempFile("tun", null).apply { writeBytes(packet) }
        val svc = Robolectric.buildService(BlockVpnService::class.java, Intent()).create().startCommand(0, 1)
        whileRunning()
        val end = System.currentTimeMillis() + wait
        // Polls until the file grows past the query or the wait runs out; the no-reply cases pass
        // a short wait.
        while (Tunnel.file.length() == packet.size.toLong() && System.currentTimeMillis() < end) Thread.sleep(20)
        // Gives a write that is still under way time to finish before the file is read.
        Thread.sleep(100)
        // Stops through the same ACTION_STOP path that the UI uses, then checks that the running
        // flag dropped.
        svc.get().onStartCommand(Intent(BlockVpnService.ACTION_STOP), 0, 2)
        assertFalse(BlockVpnService.isRunning)
        return Tunnel.file.readBytes().copyOfRange(packet.size, Tunnel.file.length().toInt())
    }

    @Test
    fun blockedNameGetsNxdomainAndAllowedNameIsForwarded() {
        val before = Blocklist.blockedCount.get()
        val q = query("www.pornhub.com")
        val r = tunnel(q)
        // A blocked query raises the shared counter by exactly one.
        assertEquals(before + 1, Blocklist.blockedCount.get())
        assertArrayEquals(fake, r.copyOfRange(12, 16))
        assertArrayEquals(app, r.copyOfRange(16, 20))
        assertEquals(53, Packets.u16(r, 20))
        assertEquals(40000, Packets.u16(r, 22))
        // Byte 31 is the second flags byte of the DNS message (28 + 3), and its low 4 bits are the
        // rcode: 3 is NXDOMAIN.
        assertEquals(3, r[31].toInt() and 0x0F)
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Blocking also posts notification 99 with this title.
        assertEquals("⚓ Essa onda vai passar.", shadowOf(nm).getNotification(99).extras.getString("android.title"))

        // A local resolver socket; the service forwards the allowed name here, and the test
        // answers it by hand.
        DatagramSocket(35353, InetAddress.getByName("127.0.0.1")).use { resolver ->
            resolver.soTimeout = 5000
            val reply = tunnel(query("example.org")) {
                val got = DatagramPacket(ByteArray(512), 512)
                resolver.receive(got)
                // Echoes the query back with the first flags byte set to 0x81, which is the
                // response bit plus recursion desired, as a minimal answer.
                val answer = got.data.copyOf(got.length).also { it[2] = 0x81.toByte() }
                resolver.send(DatagramPacket(answer, answer.size, got.socketAddress))
            }
            // The forwarded answer comes back to the app with the original name and port 40000.
            assertEquals("example.org", Dns.qname(reply.copyOfRange(28, reply.size)))
            assertEquals(0x81, reply[30].toInt() and 0xFF)
            assertEquals(40000, Packets.u16(reply, 22))
        }
    }

    @Test
    fun revokeEndsTunnelAndOffersToTurnBackOn() {
        // An empty tunnel file, so the service only has to start.
        Tunnel.file = File.createTempFile("tun", null)
        val svc = Robolectric.buildService(BlockVpnService::class.java, Intent()).create().startCommand(0, 1).get()
        assertTrue(BlockVpnService.isRunning)
        svc.onRevoke()
        assertFalse(BlockVpnService.isRunning)
        val nm = svc.getSystemService(NotificationManager::class.java)
        // Notification 98, posted on revoke, opens MainActivity on tab 0, where the filter row can
        // switch it back on.
        assertEquals(0, shadowOf(shadowOf(nm).getNotification(98).contentIntent).savedIntent.getIntExtra("tab", -1))
    }

    @Test
    fun parentDomainsAreBlockedButNotLookalikes() {
        // Loads the real asset, so these cases depend on its entries.
        Blocklist.load(RuntimeEnvironment.getApplication())
        assertTrue(Blocklist.isBlocked("pornhub.com"))
        assertTrue(Blocklist.isBlocked("a.b.doubleclick.net"))
        // Matching strips whole labels only, so "notpornhub.com" never reduces to "pornhub.com".
        assertFalse(Blocklist.isBlocked("notpornhub.com"))
        assertFalse(Blocklist.isBlocked("google.com"))
    }

    @Test
    fun packetLengthsAndChecksumsAddUp() {
        val p = Packets.udp(app, fake, 40000, 53, byteArrayOf(1, 2, 3))
        // 20 bytes of IPv4 header, 8 of UDP and 3 of payload make 31; the UDP length is 8 + 3 =
        // 11.
        assertEquals(31, p.size)
        assertEquals(31, Packets.u16(p, 2))
        assertEquals(11, Packets.u16(p, 24))
        // Somar o cabeçalho com a própria soma dá 0xFFFF; o mesmo vale para o UDP com o pseudo-cabeçalho.
        fun fold(s: Long): Long { var x = s; while (x shr 16 != 0L) x = (x and 0xFFFF) + (x shr 16); return x }
        // Pads an odd last byte as the high half of a word, the same way Packets.checksum does.
        fun words(from: Int, to: Int) = (from until to step 2).sumOf { if (it + 1 < to) Packets.u16(p, it).toLong() else (p[it].toLong() and 0xFF) shl 8 }
        assertEquals(0xFFFF, fold(words(0, 20)))
        // The pseudo-header is made of the address words, protocol 17 and the UDP length 11, added
        // to the UDP header and payload words.
        assertEquals(0xFFFF, fold(words(12, 20) + 17 + 11 + words(20, 31)))
    }

    @Test
    fun malformedOrNonDnsPacketsGetNoAnswer() {
        // Protocol 6 is TCP, so the packet is not UDP.
        val tcp = query("pornhub.com").also { it[9] = 6 }
        // Offset 23 is the low byte of the destination port, so 53 becomes 54.
        val otherPort = query("pornhub.com").also { it[23] = 54 }
        // Offset 40 is the first label length (28 + 12); 99 points past the end of the packet.
        val badName = query("pornhub.com").also { it[40] = 99 }
        for (p in listOf(tcp, otherPort, badName)) assertEquals(0, tunnel(p, 300).size)
        // A bare 12-byte header with no question has no name.
        assertNull(Dns.qname(ByteArray(12)))
        // For "a.b" the slice covers the header plus the 5 name bytes (1 a 1 b 0) and stops before
        // type and class, so a name ending exactly at the end of the buffer still parses.
        assertNotNull(Dns.qname(query("a.b").copyOfRange(28, 45)))
    }
}
