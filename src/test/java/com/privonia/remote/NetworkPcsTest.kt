/*
 * Runs the home screen against real PcStub processes on this machine to test discovery, the
 * remembered list in SharedPreferences, forgetting, and connecting from a card. Before each test
 * the Wi-Fi DHCP info is set so that the app's subnet broadcast lands on loopback, where each
 * PcStub answers and serves its page. Tests wait for card subtitles of the form "state · ip:port".
 * @After ends the screens first and then kills every process.
 */
package com.privonia.remote

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Finding, remembering, forgetting and connecting to PCs, each PC played by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class NetworkPcsTest {
    private val pcs = mutableListOf<Process>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vini_remote", Context.MODE_PRIVATE)

    /** Starts the stand-in as a user does and waits for its ready line. */
    private fun startPc(name: String, port: Int): Process {
        // Runs the single-file source PcStub.java on the JVM that runs the tests. The process
        // answers discovery on UDP 8765 and serves its page on the given port.
        val pc = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PcStub.java", name, "$port", MAC)
            .redirectErrorStream(true).start()
        pcs += pc
        val out = pc.inputStream.bufferedReader()
        // Output lines are read until one contains " ready", which PcStub prints only after its
        // sockets are bound. If the output ends first, error fails the test.
        while (" ready" !in (out.readLine() ?: error("the stand-in $name stopped"))) Unit
        return pc
    }

    @Before
    fun wifiOnLoopback() {
        // 127.0.0.1 / 255.0.0.0 in DhcpInfo's little-endian order: the subnet broadcast is 127.255.255.255.
        val dhcp = DhcpInfo().apply { ipAddress = 0x0100007F; netmask = 0x000000FF }
        shadowOf(app.getSystemService(WifiManager::class.java)).setDhcpInfo(dhcp)
    }

    @After
    fun end() {
        endScreens()
        // waitFor after destroy lets each process exit and free its page port before the next test
        // starts another on the same port.
        pcs.forEach { it.destroy(); it.waitFor() }
    }

    /**
     * A subtitle starts with Ligado or Desligado and then the address, so matching its start tells
     * online from offline for a given port.
     */
    private fun waitForCard(state: String, port: Int, home: android.app.Activity) =
        waitFor("$state · 127.0.0.1:$port") { home.texts().any { it.startsWith("$state · 127.0.0.1:$port") } }

    @Test
    fun findsPcsOnOpeningAndOnBuscarAgora() {
        startPc("Sala", 8801)
        val home = startHome().get()
        waitForCard("Ligado", 8801, home)
        assertTrue(home.texts().containsAll(listOf("Sala", "Conectar", "⏻ Reiniciar")))
        startPc("Quarto", 8802)
        home.click("↻ Buscar agora")
        waitForCard("Ligado", 8802, home)
        assertTrue("Quarto" in home.texts())
    }

    @Test
    fun remembersFoundPcsAndShowsTheSilentOneOff() {
        startPc("Sala", 8801)
        val quarto = startPc("Quarto", 8802)
        val first = startHome()
        // Two online cards mean the scan reached both processes and refresh has already saved them
        // to known_pcs.
        waitFor("both online") { first.get().texts().count { it.startsWith("Ligado · ") } == 2 }
        val known = JSONArray(prefs.getString("known_pcs", null))
        assertEquals(setOf("Sala", "Quarto"), (0 until known.length()).map { known.getJSONObject(it).getString("name") }.toSet())
        // Once the first screen is destroyed and Quarto is killed, Quarto remains only in the
        // saved list. The next screen's scan then marks it offline while Sala answers again.
        first.pause().stop().destroy()
        quarto.destroy()
        quarto.waitFor()

        val home = startHome().get()
        waitForCard("Ligado", 8801, home)
        waitForCard("Desligado", 8802, home)
        // These labels appear only on offline cards.
        assertTrue(home.texts().containsAll(listOf("⏻  Ligar", "Tentar conectar", "Esquecer")))
    }

    @Test
    fun forgetDropsAnOfflinePc() {
        val sala = RemotePc("pc-sala", "Sala", "127.0.0.1", 8801, MAC, "Linux")
        // commit stores the value synchronously, so the list is in place before the screen loads
        // it.
        prefs.edit().putString("known_pcs", JSONArray().put(sala.toJson()).toString()).commit()
        val home = startHome().get()
        // No PcStub runs here, so the scan finds nothing and the remembered Sala stays offline,
        // which is the only state that offers Esquecer.
        waitForCard("Desligado", 8801, home)
        home.click("Esquecer")
        assertFalse("Sala" in home.texts())
        // Forgetting rewrites known_pcs from the filtered list, which leaves an empty JSON array.
        assertEquals("[]", prefs.getString("known_pcs", null))
    }

    @Test
    fun connectFromACardOpensItsPageAndKeepsItsFields() {
        startPc("Sala", 8801)
        val home = startHome().get()
        waitForCard("Ligado", 8801, home)
        // With the manual section closed, the card's button is the only Conectar.
        home.click("Conectar")
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(RemoteActivity::class.java.name, opened.component!!.className)
        assertEquals("http://127.0.0.1:8801/", opened.getStringExtra("url"))
        // onConnect copies the card into the manual fields and saves them. The port is stored as
        // text.
        assertEquals(listOf("Sala", "127.0.0.1", "8801", MAC), listOf("name", "ip", "port", "mac").map { prefs.getString(it, null) })
    }

    @Test
    fun aRememberedListThatIsNotJsonStartsEmpty() {
        // loadKnown's catch turns this unparsable value into an empty list, so the screen starts
        // by showing the empty-list hint.
        prefs.edit().putString("known_pcs", "[{not json").commit()
        val home = startHome().get()
        waitFor("the empty-list hint") { home.texts().any { it.startsWith("Nenhum PC encontrado.") } }
    }

    private companion object {
        /**
         * This MAC is passed to every PcStub and used in the hand-built entry, so the saved mac
         * checked after connecting matches it.
         */
        const val MAC = "02:00:00:00:00:0A"
    }
}
