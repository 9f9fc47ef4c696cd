/*
 * Builds the Compose home screen, which lists remote PCs, rescans the network every 15 seconds,
 * and lets the user open a remote session or send a Wake-on-LAN packet. All screen state lives in
 * remember-held variables inside HomeScreen. refresh merges the results of Discovery.scan with the
 * remembered PCs, marks missing ones offline, and persists the list through saveKnown. The
 * automatic loop and the manual button share the scanning flag to avoid overlapping refreshes.
 * PcCard and Field hold no state and report user actions through callbacks.
 */
package com.privonia.remote

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Tela principal: lista os PCs encontrados automaticamente na rede (como numa
 * lista de Wi-Fi), permite conectar (pede o PIN no navegador remoto) e ligar o
 * PC via Wake-on-LAN. Há também a conexão manual por IP, como opção avançada.
 */

private const val PREFS = "vini_remote"

/** Intervalo (ms) entre varreduras automáticas para manter o status online/offline. */
private const val AUTO_REFRESH_MS = 15_000L

/**
 * Entry composable: it reads saved values once, starts the periodic scan and wires card and form
 * actions into the connect, wake and save helpers.
 */
@Composable
fun HomeScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // remember keeps these values across recompositions, so preferences are read only when the
    // screen first enters composition; later edits live in state until save writes them back.
    var name by remember { mutableStateOf(prefs.getString("name", "Meu PC") ?: "") }
    var ip by remember { mutableStateOf(prefs.getString("ip", "") ?: "") }
    var port by remember { mutableStateOf(prefs.getString("port", "8765") ?: "8765") }
    var mac by remember { mutableStateOf(prefs.getString("mac", "") ?: "") }
    var broadcast by remember { mutableStateOf(prefs.getString("broadcast", "255.255.255.255") ?: "") }

    // PCs conhecidos (lembrados entre aberturas) e a lista exibida após o último scan.
    var known by remember { mutableStateOf(loadKnown(prefs)) }
    // Starting from the remembered list lets saved PCs appear, with their stored online flag,
    // before the first scan completes.
    var discovered by remember { mutableStateOf(known) }
    var scanning by remember { mutableStateOf(false) }
    var showManual by remember { mutableStateOf(false) }

    /** Varre a rede, atualiza o status online de cada PC conhecido e lembra novos. */
    suspend fun refresh() {
        // Blank ids are dropped, so only PCs with a usable id are passed to the scan.
        val ids = known.mapNotNull { it.id.takeIf { id -> id.isNotBlank() } }
        // Only the ids of remembered PCs are passed in; results and remembered entries are matched
        // by key, not by id.
        val found = Discovery.scan(ctx, ids)
        // A set makes each membership test in the offline filter constant-time.
        val foundKeys = found.map { it.key }.toSet()
        // PCs lembrados que não responderam agora aparecem como offline.
        val offline = known.filter { it.key !in foundKeys }.map { it.copy(online = false) }
        // Fresh results come first, so distinctBy keeps the scanned copy of a PC. Example: found
        // [A online], known [A, B] gives offline [B], so known becomes [A online, B offline].
        known = (found + offline).distinctBy { it.key }
        saveKnown(prefs, known)
        // The displayed list is the same merge without distinctBy; entries are shown in scan
        // order, followed by the offline PCs.
        discovered = found + offline
    }

    /** Dispara uma varredura imediata, se nenhuma estiver em andamento. */
    fun scan() {
        // Both this button and the automatic loop set the flag before refreshing, so a tap during
        // a running scan is ignored.
        if (scanning) return
        // The flag is set before launch rather than inside the coroutine, so a second tap in the
        // same frame already sees it.
        scanning = true
        scope.launch {
            try {
                refresh()
            } finally {
                // finally clears the flag even when refresh throws or the coroutine is cancelled;
                // otherwise scanning would stay stuck and no further scan would start.
                scanning = false
            }
        }
    }

    // Inicia a varredura automática (inclusive logo ao abrir o app).
    LaunchedEffect(Unit) {
        // The Unit key starts the effect once per composition. Leaving the screen cancels it, and
        // the delay then throws CancellationException, which ends the loop.
        while (true) {
            // If a manual scan is running, this tick is skipped and the next attempt waits a full
            // interval.
            if (!scanning) {
                scanning = true
                try {
                    refresh()
                } finally {
                    scanning = false
                }
            }
            // The wait follows every pass, so scans start at least 15 s apart, plus the time each
            // scan takes.
            delay(AUTO_REFRESH_MS)
        }
    }

    /** Abre o navegador remoto apontando para o PC informado. */
    fun connectTo(targetIp: String, targetPort: String) {
        if (targetIp.isBlank()) {
            Toast.makeText(ctx, "Informe o IP do PC.", Toast.LENGTH_SHORT).show(); return
        }
        val url = "http://$targetIp:${targetPort.ifBlank { "8765" }}/"
        // The URL is handed to RemoteActivity as the "url" extra.
        ctx.startActivity(Intent(ctx, RemoteActivity::class.java).putExtra("url", url))
    }

    /** Liga o PC com o MAC informado via Wake-on-LAN (funciona com o PC desligado). */
    fun wake(targetMac: String, bc: String) {
        if (targetMac.isBlank()) {
            Toast.makeText(ctx, "Este PC não informou o MAC.", Toast.LENGTH_SHORT).show(); return
        }
        scope.launch {
            // The network send runs on the IO dispatcher. The coroutine then resumes on the
            // scope's dispatcher, so the Toast is shown from there.
            val res = withContext(Dispatchers.IO) { sendWakeOnLan(targetMac, bc, ctx) }
            // The failure text uses the exception message, which may print as "null" when the
            // exception has none.
            Toast.makeText(
                ctx,
                if (res.isSuccess) "Sinal para ligar enviado." else "Falha ao enviar: ${res.exceptionOrNull()?.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Salva os campos digitados nas preferências. */
    fun save() {
        // apply writes asynchronously. The same keys are read back as initial values the next time
        // the screen opens.
        prefs.edit()
            .putString("name", name).putString("ip", ip).putString("port", port)
            .putString("mac", mac).putString("broadcast", broadcast).apply()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState())
    ) {
        Text(
            "PrivoNia Remote",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Controle o seu PC pelo celular",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(20.dp))

        // ===== PCs encontrados na rede (lista automática) =====
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("PCs na sua rede", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (scanning) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                TextButton(onClick = { scan() }) {
                    Text("↻ Buscar agora")
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // The hint is hidden while scanning, so it does not flash before the first results arrive.
        if (discovered.isEmpty() && !scanning) {
            Text(
                "Nenhum PC encontrado. Abra o programa PrivoNia Remote no computador e toque em Buscar. " +
                    "Se não aparecer, no PC aceite o aviso do Firewall do Windows ou use \"Conectar digitando o IP\" com o endereço mostrado na janela do programa.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // Tapping Connect copies the card's values into the manual fields and saves them, so the
        // form and the next launch show the last PC used. Wake uses the broadcast value from the
        // manual field, not one stored on the card.
        discovered.forEach { pc ->
            PcCard(
                pc = pc,
                onConnect = {
                    name = pc.name; ip = pc.ip; port = pc.port.toString(); mac = pc.mac
                    save(); connectTo(pc.ip, pc.port.toString())
                },
                onWake = { wake(pc.mac, broadcast) },
                onForget = {
                    known = known.filter { it.key != pc.key }
                    saveKnown(prefs, known); discovered = discovered.filter { it.key != pc.key }
                }
            )
        }

        Spacer(Modifier.height(20.dp))
        Divider()
        Spacer(Modifier.height(12.dp))

        // ===== Conexão manual por IP (avançado) =====
        TextButton(onClick = { showManual = !showManual }) {
            Text(if (showManual) "▲ Ocultar conexão manual" else "▼ Conectar digitando o IP")
        }
        if (showManual) {
            Spacer(Modifier.height(8.dp))
            Field("Nome do PC", name) { name = it }
            Field("Endereço IP do PC", ip, KeyboardType.Number) { ip = it }
            Field("Porta", port, KeyboardType.Number) { port = it }
            Field("MAC do PC (para ligar via Wake-on-LAN)", mac) { mac = it }
            Field("Broadcast (opcional)", broadcast) { broadcast = it }
            Spacer(Modifier.height(12.dp))
            Button(onClick = { save(); connectTo(ip, port) }, modifier = Modifier.fillMaxWidth()) {
                Text("Conectar")
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(onClick = { save(); wake(mac, broadcast) }, modifier = Modifier.fillMaxWidth()) {
                Text("⏻  Ligar o PC (Wake-on-LAN)")
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "Dica: com o programa aberto no PC e o celular na mesma rede (Wi-Fi ou cabo), o computador aparece " +
                "sozinho no painel — é só tocar em Conectar e digitar o PIN. Para o \"Ligar\" funcionar, ative " +
                "Wake-on-LAN na BIOS, habilite \"Wake on Magic Packet\" na placa de rede e desligue a Inicialização Rápida do Windows.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

/** Cartão de um PC na lista (online ou lembrado/offline). */
@Composable
private fun PcCard(pc: RemotePc, onConnect: () -> Unit, onWake: () -> Unit, onForget: () -> Unit) {
    // Renders one PC. The online flag chooses the status dot, the status text, whether Forget is
    // offered and which action is the primary button.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (pc.online) "●" else "○",
                    color = if (pc.online) Color(0xFF4CAF50) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
                Spacer(Modifier.size(8.dp))
                Text(pc.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Forget is offered only for offline PCs. An online PC would be added back by the
                // next scan anyway.
                if (!pc.online) {
                    TextButton(onClick = onForget) { Text("Esquecer") }
                }
            }
            // Example subtitle: "Ligado · host:8765  ·  Windows". The OS part is added only when
            // it is not blank.
            val sub = buildString {
                append(if (pc.online) "Ligado · " else "Desligado · ")
                append("${pc.ip}:${pc.port}")
                if (pc.os.isNotBlank()) append("  ·  ${pc.os}")
            }
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both branches call the same two callbacks. Only the labels and which button is
                // filled change with the online state.
                if (pc.online) {
                    Button(onClick = onConnect, modifier = Modifier.weight(1f)) { Text("Conectar") }
                    OutlinedButton(onClick = onWake, modifier = Modifier.weight(1f)) { Text("⏻ Reiniciar") }
                } else {
                    Button(onClick = onWake, modifier = Modifier.weight(1f)) { Text("⏻  Ligar") }
                    OutlinedButton(onClick = onConnect, modifier = Modifier.weight(1f)) { Text("Tentar conectar") }
                }
            }
        }
    }
}

/**
 * A single-line outlined text field with a chosen keyboard type. The caller owns the value and
 * updates it through onChange.
 */
@Composable
private fun Field(label: String, value: String, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
    )
}

// ---------- persistência da lista de PCs conhecidos ----------

private fun loadKnown(prefs: SharedPreferences): List<RemotePc> {
    // Any parse failure, whether invalid JSON or a fromJson error, discards the whole saved list
    // and yields an empty one.
    return try {
        val arr = JSONArray(prefs.getString("known_pcs", "[]"))
        (0 until arr.length()).map { RemotePc.fromJson(arr.getJSONObject(it)) }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Rewrites the entire list under one key on every call. There is no incremental update, so the
 * list passed in becomes the full stored state.
 */
private fun saveKnown(prefs: SharedPreferences, pcs: List<RemotePc>) {
    val arr = JSONArray()
    pcs.forEach { arr.put(it.toJson()) }
    prefs.edit().putString("known_pcs", arr.toString()).apply()
}
