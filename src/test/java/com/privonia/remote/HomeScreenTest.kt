/*
 * Drives MainActivity's home screen under Robolectric with the helpers in Ui.kt. The tests check
 * the launcher intent and the first texts, the manual connection form and its saved fields, and
 * Wake-on-LAN sending. Each test clicks and types by visible text, then polls with waitFor,
 * because scans and sends finish on other threads. In @After, endScreens destroys the screens
 * still alive and lets scans in flight land before the next test.
 */
package com.privonia.remote

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @After
    fun end() = endScreens()

    /**
     * Only the most recent toast is read. The toasts a test waits for in turn have distinct texts,
     * so an older one can't satisfy the next wait.
     */
    private fun waitForToast(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun launcherShowsTheHomeScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest must give the package a launch intent, and the !! fails the test when it
        // has none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val home = startHome(launch).get()
        assertEquals("PrivoNia Remote", home.getString(R.string.app_name))
        // The hint shows only when the list is empty and no scan runs, so waiting for it also
        // waits out the opening scan, which listens for about 1.5 s.
        waitFor("the empty-list hint") { home.texts().any { it.startsWith("Nenhum PC encontrado.") } }
        val texts = home.texts()
        for (t in listOf("PrivoNia Remote", "PCs na sua rede", "↻ Buscar agora", "▼ Conectar digitando o IP")) {
            assertTrue(t, t in texts)
        }
        assertTrue(texts.any { it.startsWith("Dica:") })
    }

    @Test
    fun manualConnectionOpensThePageAndKeepsTheFields() {
        val home = startHome().get()
        home.click("▼ Conectar digitando o IP")
        // The click helper needs exactly one clickable node with this text. That holds here
        // because no PC card is listed, so the manual button is the only Conectar.
        home.click("Conectar")
        waitForToast("Informe o IP do PC.")
        home.type("Nome do PC", "Escritório")
        home.type("Endereço IP do PC", "192.168.0.20")
        home.type("Porta", "9000")
        home.type("MAC do PC (para ligar via Wake-on-LAN)", "AA:BB:CC:DD:EE:FF")
        home.type("Broadcast (opcional)", "192.168.0.255")
        home.click("Conectar")
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(RemoteActivity::class.java.name, opened.component!!.className)
        assertEquals("http://192.168.0.20:9000/", opened.getStringExtra("url"))

        // A second screen reads the fields back from SharedPreferences, which shows that save ran
        // before connectTo. Typed values count as texts because the helper includes EditableText.
        val again = startHome().get()
        again.click("▼ Conectar digitando o IP")
        assertTrue(again.texts().containsAll(listOf("Escritório", "192.168.0.20", "9000", "AA:BB:CC:DD:EE:FF", "192.168.0.255")))
    }

    @Test
    fun wakeOnLanSendsTheMagicPacketOrSaysWhy() {
        // This socket is bound to UDP port 9 with reuseAddress and receives the packet. Its 10 s
        // timeout makes receive throw rather than hang when nothing arrives.
        DatagramSocket(null).use { card ->
            card.reuseAddress = true
            card.soTimeout = 10_000
            card.bind(InetSocketAddress(9))
            val home = startHome().get()
            home.click("▼ Conectar digitando o IP")
            home.type("MAC do PC (para ligar via Wake-on-LAN)", "01-23-45-67-89-ab")
            // This address keeps the broadcast on loopback, where the socket above can receive it.
            home.type("Broadcast (opcional)", "127.255.255.255")
            home.click("⏻  Ligar o PC (Wake-on-LAN)")
            val packet = DatagramPacket(ByteArray(200), 200)
            card.receive(packet)
            val mac = byteArrayOf(0x01, 0x23, 0x45, 0x67, 0x89.toByte(), 0xAB.toByte())
            // The expected packet is six 0xFF bytes, then the six MAC bytes repeated 16 times, 102
            // bytes in all. The hyphenated, lower-case MAC typed above must parse to these same
            // bytes.
            assertArrayEquals(ByteArray(6) { -1 } + List(16) { mac }.reduce(ByteArray::plus), packet.data.copyOf(packet.length))
            waitForToast("Sinal para ligar enviado.")

            home.type("MAC do PC (para ligar via Wake-on-LAN)", "01:23:45")
            home.click("⏻  Ligar o PC (Wake-on-LAN)")
            // A three-byte MAC fails inside the send, and its exception message follows the "Falha
            // ao enviar: " prefix.
            waitForToast("Falha ao enviar: MAC inválido: 01:23:45")

            // A blank MAC is stopped by wake before anything is sent.
            home.type("MAC do PC (para ligar via Wake-on-LAN)", "")
            home.click("⏻  Ligar o PC (Wake-on-LAN)")
            waitForToast("Este PC não informou o MAC.")
        }
    }
}
