/*
 * Runs a diagnostic of the filter and returns a pass flag with lines to show the user. The VPN
 * state, an overriding private DNS and real DNS probes decide the flag. The connectivity check and
 * the guard and lock checks only add messages. run does blocking name lookups, which Android
 * rejects on the main thread.
 */
package com.cyroza.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import java.net.InetAddress

/**
 * Autoteste do filtro: confere a VPN, o DNS privado, o bloqueio de domínios
 * e os avisos de proteção.
 */
object SelfTest {

    /** Host do DNS privado ativo, se houver (ele sobrepõe o filtro local). */
    fun privateDnsHost(ctx: Context): String? {
        // Only "hostname" mode with a non-blank specifier counts, so other modes or a missing
        // setting return null.
        val mode = Settings.Global.getString(ctx.contentResolver, "private_dns_mode")
        val host = Settings.Global.getString(ctx.contentResolver, "private_dns_specifier")
        return if (mode == "hostname" && !host.isNullOrBlank()) host else null
    }

    private fun vpnUp(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Any network with VPN transport passes, not just this app's tunnel, which is why the
        // service's own running state is checked as well.
        return cm.allNetworks.any {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    /** Resolve o domínio de verdade (passa pela cadeia de DNS do sistema). */
    private fun resolves(host: String): Boolean = try {
        // A lookup that fails, or that yields only wildcard or loopback addresses, counts as
        // blocked.
        InetAddress.getAllByName(host).any { !it.isAnyLocalAddress && !it.isLoopbackAddress }
    } catch (_: Exception) { false }

    data class Result(val ok: Boolean, val lines: List<String>)

    fun run(ctx: Context): Result {
        val lines = mutableListOf<String>()
        var ok = true

        // 1) O serviço está com a conexão aberta?
        if (BlockVpnService.isRunning && vpnUp(ctx)) {
            lines.add("✓ Filtro ligado (ícone de chave na barra do celular).")
        } else {
            ok = false
            lines.add("✕ O filtro (VPN) não está ligado. Toque em ON e aceite o pedido de conexão VPN.")
        }

        // 2) DNS privado por cima — resolve tudo e anula o bloqueio.
        privateDnsHost(ctx)?.let {
            ok = false
            lines.add("✕ O DNS privado \"$it\" está passando por cima do filtro. " +
                "Vá em Configurações › Rede › DNS privado e escolha \"Desativado\" ou \"Automático\".")
        }

        // 3) SONDA de verdade: resolvendo domínios adultos e de anúncio, o sistema
        //    passa pelo filtro — se não resolverem, o filtro está barrando.
        val test = listOf("pornhub.com", "xvideos.com", "doubleclick.net")
        val leaked = test.filter { resolves(it) }
        /**
         * With no connectivity every probe fails and reads as blocked, so the check below adds a
         * warning without touching ok.
         */
        if (leaked.isEmpty()) {
            lines.add("✓ Sites adultos e anúncios bloqueados.")
        } else {
            ok = false
            lines.add("✕ Ainda abrem: ${leaked.joinToString(", ")}.")
        }

        // 4) Conectividade — se a internet normal caiu, o teste acima não vale.
        if (!resolves("google.com")) lines.add("⚠ Sem internet agora. Conecte e teste de novo.")

        // Avisos (não mudam o veredito)
        lines.add(if (GuardService.isEnabled(ctx)) "✓ Guardião ativo."
                  else "⚠ Guardião desligado: o app ainda pode ser desinstalado.")
        /**
         * These protection checks only add lines, and ok keeps the value set by the three checks
         * above.
         */
        lines.add(if (Locks.isOwner(ctx)) "✓ Trava total (computador) ativa."
                  else "⚠ Trava total (computador) não feita.")

        return Result(ok, lines)
    }
}
