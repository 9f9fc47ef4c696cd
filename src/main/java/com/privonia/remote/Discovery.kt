package com.privonia.remote

import android.content.Context
import android.net.wifi.WifiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/** Acha os PCs da rede: um pedido UDP por broadcast, respondido por cada PC com os seus dados em JSON. */
object Discovery {
    private const val PORT = 8765
    private const val WINDOW_MS = 1500L

    /** Sends the known ids to the broadcasts and gathers the replies; no network gives an empty list. */
    suspend fun scan(ctx: Context, ids: List<String>): List<RemotePc> = withContext(Dispatchers.IO) {
        val found = mutableListOf<RemotePc>()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                val request = JSONObject().put("type", "discover").put("ids", JSONArray(ids)).toString().toByteArray()
                val targets = listOf(subnetBroadcast(ctx) ?: "", "255.255.255.255").filter { it.isNotBlank() }.distinct()
                for (t in targets) {
                    try {
                        socket.send(DatagramPacket(request, request.size, InetAddress.getByName(t), PORT))
                    } catch (_: Exception) {
                    }
                }
                val end = System.currentTimeMillis() + WINDOW_MS
                val buf = ByteArray(4096)
                while (true) {
                    val left = end - System.currentTimeMillis()
                    if (left <= 0) break
                    socket.soTimeout = left.toInt()
                    val reply = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(reply)
                    } catch (_: SocketTimeoutException) {
                        break
                    }
                    // A reply that is not a PC's JSON is skipped; the IP is the one it came from.
                    try {
                        val pc = RemotePc.fromJson(JSONObject(String(reply.data, 0, reply.length)))
                        found += pc.copy(ip = reply.address.hostAddress, online = true)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }
        // A PC reached through two broadcasts answers twice.
        found.distinctBy { it.key }
    }

    /** This device's subnet broadcast from the Wi-Fi DHCP info, or null without an address. */
    fun subnetBroadcast(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val dhcp = wifi.dhcpInfo ?: return null
        if (dhcp.ipAddress == 0) return null
        // DhcpInfo holds addresses in little-endian byte order.
        val bc = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        return (0 until 4).joinToString(".") { ((bc shr (8 * it)) and 0xFF).toString() }
    }
}
