/*
 * Runs a local VPN whose tunnel carries only traffic to a fake DNS address and to listed public
 * resolvers, and answers each query that arrives there. onStartCommand builds the tunnel once,
 * then a worker thread loads Blocklist if it is empty and reads packets. handle either writes an
 * NXDOMAIN straight back for a blocked name or hands the query to a pool that forwards it upstream
 * and writes the reply. The running flag, tun descriptor and output stream are shared by that
 * thread, the pool and shutdown, which closes the tunnel to end the read loop.
 */
package com.cyroza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * VPN local que captura as consultas DNS do aparelho e decide se cada
 * dominio pode ou nao.
 */
class BlockVpnService : VpnService() {

    companion object {
        const val ACTION_STOP = "com.cyroza.app.STOP"
        private const val FAKE_DNS = "10.111.222.1"
        /**
         * Process-wide mirror of running, readable without a service instance; volatile because it
         * is set and cleared on different threads.
         */
        @Volatile var isRunning = false
        /**
         * Resolvers that allowed queries go to; the system properties ancora.dns (host list,
         * comma-separated) and ancora.dns.port point them elsewhere, such as a resolver on this
         * machine.
         */
        private val UPSTREAMS = System.getProperty("ancora.dns")?.split(",") ?: listOf("94.140.14.15", "94.140.15.16")
        private val UPSTREAM_PORT = Integer.getInteger("ancora.dns.port", 53)
        // Servidores DNS publicos conhecidos: as rotas para eles caem no
        // tunel, onde o filtro pega as consultas.
        private val HIDDEN_DNS_V4 = listOf(
            "8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "1.1.1.2", "1.0.0.2",
            "9.9.9.9", "149.112.112.112", "208.67.222.222", "208.67.220.220",
            "94.140.14.14", "94.140.15.15", "45.90.28.0", "45.90.30.0",
            "76.76.2.0", "76.76.10.0",
        )
        private val HIDDEN_DNS_V6 = listOf(
            "2001:4860:4860::8888", "2001:4860:4860::8844",
            "2606:4700:4700::1111", "2606:4700:4700::1001",
            "2620:fe::fe", "2620:fe::9",
        )
    }

    private var tun: ParcelFileDescriptor? = null
    @Volatile private var running = false
    /**
     * Forwarding runs here so a slow upstream, up to 4 s per server, does not stall tunnel reads;
     * at most 8 forwards run at once and the rest queue.
     */
    private val pool = Executors.newFixedThreadPool(8)
    /**
     * Time in ms of the last block alert, used to limit alerts to one per minute.
     */
    @Volatile private var lastAlert = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown(); stopSelf(); return START_NOT_STICKY
        }
        // Skipping start on a repeat command keeps a single tunnel and only reasserts the sticky
        // restart mode.
        if (running) return START_STICKY
        start()
        return START_STICKY
    }

    private fun start() {
        // Captura so o DNS: apenas o servidor falso e roteado para o tunel.
        val b = Builder()
            .setSession("Âncora")
            .addAddress("10.111.222.2", 32)
            .addAddress("fdaa:1:2:3::2", 128)
            .addDnsServer(FAKE_DNS)
            .addRoute(FAKE_DNS, 32)
            .setBlocking(true)
        // Roteia pro tunel os DNS publicos conhecidos, para que o filtro
        // tambem enxergue as consultas feitas direto a eles.
        HIDDEN_DNS_V4.forEach { try { b.addRoute(it, 32) } catch (e: Exception) {} }
        HIDDEN_DNS_V6.forEach { try { b.addRoute(it, 128) } catch (e: Exception) {} }
        // establish returns null when VPN permission is not granted; the service then stays idle
        // with running false.
        tun = b.establish() ?: return
        goForeground()
        running = true
        isRunning = true
        // Carrega a lista se ainda estiver vazia, depois atende as consultas.
        thread(name = "escudo-dns") {
            if (Blocklist.size() == 0) Blocklist.load(this)
            loop()
        }
    }

    private fun loop() {
        val fd = tun?.fileDescriptor ?: return
        val input = FileInputStream(fd)
        val out = FileOutputStream(fd)
        val buf = ByteArray(32767)
        while (running) {
            // The read blocks because of setBlocking(true); closing tun in shutdown makes it
            // throw, which ends the loop.
            val n = try { input.read(buf) } catch (e: Exception) { break }
            // 28 bytes is a minimal IPv4 header (20) plus a UDP header (8), so anything not longer
            // carries no DNS payload.
            if (n <= 28) continue
            try {
                // Copy needed because buf is refilled by the next read while a pool thread may
                // still use the query.
                handle(buf.copyOf(n), out)
            } catch (e: Exception) {
            }
        }
    }

    private fun handle(p: ByteArray, out: FileOutputStream) {
        val version = (p[0].toInt() and 0xF0) shr 4
        if (version != 4) return
        // Header length is counted in 32-bit words: a first byte of 0x45 gives 5 * 4 = 20, so UDP
        // starts at offset 20.
        val ihl = (p[0].toInt() and 0x0F) * 4
        // Protocol 17 is UDP; TCP and IPv6 packets get no answer here.
        if ((p[9].toInt() and 0xFF) != 17) return
        val srcPort = Packets.u16(p, ihl)
        if (Packets.u16(p, ihl + 2) != 53) return
        val src = p.copyOfRange(12, 16)
        val dst = p.copyOfRange(16, 20)
        // The DNS message starts after the 8-byte UDP header.
        val query = p.copyOfRange(ihl + 8, p.size)
        val qname = Dns.qname(query) ?: return
        if (Blocklist.isBlocked(qname)) {
            Blocklist.blockedCount.incrementAndGet()
            val now = System.currentTimeMillis()
            // Blocks at 0 s and 30 s give one alert; another at 61 s gives a second.
            if (now - lastAlert > 60_000) {
                lastAlert = now
                Reminders.notify(
                    this, 99, "⚓ Essa onda vai passar.",
                    "Conteúdo bloqueado. Toque para respirar e orar.", 2, "sos",
                )
            }
            // Addresses and ports are passed swapped, so the answer is addressed from the server
            // the app asked back to the app's source port.
            write(out, Packets.udp(dst, src, 53, srcPort, Dns.nxdomain(query)))
            return
        }
        // Libera: repassa ao resolvedor publico e devolve a resposta ao app.
        pool.execute {
            for (up in UPSTREAMS) {
                try {
                    DatagramSocket().use { s ->
                        protect(s)
                        // With two upstreams a query waits at most about 8 s before it is dropped
                        // unanswered.
                        s.soTimeout = 4000
                        s.send(DatagramPacket(query, query.size, InetAddress.getByName(up), UPSTREAM_PORT))
                        val rb = ByteArray(4096)
                        val rp = DatagramPacket(rb, rb.size)
                        s.receive(rp)
                        write(out, Packets.udp(dst, src, 53, srcPort, rb.copyOf(rp.length)))
                    }
                    // Stops at the first upstream that answers; an exception moves on to the next
                    // one.
                    return@execute
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun goForeground() {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel("ativo", "Proteção ativa", NotificationManager.IMPORTANCE_LOW)
            )
            val open = PendingIntent.getActivity(
                this, 7, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            val n = Notification.Builder(this, "ativo")
                .setSmallIcon(R.drawable.ic_anchor)
                .setContentTitle("⚓ Âncora protegendo")
                .setContentText("Filtro ligado. Fique firme.")
                .setContentIntent(open)
                .setOngoing(true)
                .build()
            // From API 34 startForeground takes a service type; this call passes special use.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(1, n)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Called when the VPN permission is withdrawn or another VPN takes over; a notification then
     * offers to turn the filter back on.
     */
    override fun onRevoke() {
        shutdown()
        Reminders.notify(
            this, 98, "⚓ Proteção desligada",
            "Toque para religar o filtro.", 0, "sos",
        )
        super.onRevoke()
    }

    /**
     * The reading thread and pool threads share out, and locking on it keeps each packet written
     * whole; write errors, such as after shutdown, are dropped.
     */
    private fun write(out: FileOutputStream, data: ByteArray) {
        synchronized(out) { try { out.write(data) } catch (e: Exception) {} }
    }

    /**
     * Clearing running stops loop after the current packet, and closing tun unblocks the pending
     * read.
     */
    private fun shutdown() {
        running = false
        isRunning = false
        try { tun?.close() } catch (e: Exception) {}
        tun = null
    }

    override fun onDestroy() {
        shutdown()
        pool.shutdown()
        super.onDestroy()
    }
}
