/*
 * Describes one networked PC and converts it to and from JSON; the online flag is not written, so
 * loaded PCs come back offline.
 */
package com.privonia.remote

import org.json.JSONObject

/** Um PC da rede. */
data class RemotePc(
    val id: String = "",
    val name: String,
    val ip: String,
    val port: Int,
    val mac: String,
    val os: String,
    val online: Boolean = true,
) {
    /**
     * Identity used to tell PCs apart: the id, or the ip when the id is blank.
     */
    val key: String get() = id.ifBlank { ip }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("ip", ip).put("port", port)
        .put("mac", mac).put("os", os)

    companion object {
        fun fromJson(j: JSONObject): RemotePc = RemotePc(
            id = j.optString("id"),
            name = j.optString("name", "PC"),
            ip = j.optString("ip"),
            port = j.optInt("port", 8765),
            mac = j.optString("mac"),
            os = j.optString("os"),
            online = false,
        )
    }
}
