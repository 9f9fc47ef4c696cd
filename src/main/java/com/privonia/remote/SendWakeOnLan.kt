/*
 * Wakes a PC by MAC, broadcasting to bc and the local subnet.
 */
package com.privonia.remote

import android.content.Context

suspend fun sendWakeOnLan(targetMac: String, bc: String, context: Context): Result<Unit> =
    WakeOnLan.send(targetMac, bc, Discovery.subnetBroadcast(context) ?: "")
