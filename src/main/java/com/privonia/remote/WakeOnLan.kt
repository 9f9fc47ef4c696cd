/*
 * Builds a 102-byte Wake-on-LAN packet from a MAC and sends it by UDP to each broadcast address,
 * returning failure only when no send succeeded.
 */
package com.privonia.remote

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Liga um PC pelo Wake-on-LAN: envia o "magic packet" (FF x6 + MAC x16) por broadcast UDP. */
object WakeOnLan {
    fun send(mac: String, vararg broadcasts: String): Result<Unit> = try {
        val macBytes = parseMac(mac)
        val packet = ByteArray(102).also {
            for (i in 0 until 6) it[i] = 0xFF.toByte()
            // Sixteen MAC copies start at offset 6 + i*6, so the last one, i = 15, starts at 96.
            for (i in 0 until 16) macBytes.copyInto(it, 6 + i * 6)
        }
        // Blank entries are dropped, duplicates removed, and the global broadcast is always
        // included.
        val targets = (broadcasts.toList() + "255.255.255.255").filter { it.isNotBlank() }.distinct()
        var sent = 0
        DatagramSocket().use { socket ->
            socket.broadcast = true
            repeat(3) {
                for (t in targets) for (port in intArrayOf(9, 7)) {
                    try {
                        socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(t), port))
                        sent++
                    } catch (_: Exception) {
                    }
                }
            }
        }
        // Single send errors are swallowed above, so only zero successes becomes a failure.
        if (sent == 0) error("não foi possível enviar pela rede")
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun parseMac(mac: String): ByteArray {
        // Colon or dash separators are accepted, and each of the six parts is parsed as hex.
        val parts = mac.trim().split(":", "-")
        require(parts.size == 6) { "MAC inválido: $mac" }
        return ByteArray(6) { parts[it].toInt(16).toByte() }
    }
}
