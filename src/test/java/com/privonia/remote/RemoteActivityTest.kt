/*
 * Checks RemoteActivity under Robolectric. The WebView it places as the content view's first child
 * must load the url extra with JavaScript, DOM storage and zoom controls on. Back must go through
 * web history before it finishes the activity, and a launch with no url must finish at once.
 */
package com.privonia.remote

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteActivityTest {
    @Test
    fun showsTheUrlWalksBackAndFinishesWithoutOne() {
        val intent = Intent(RuntimeEnvironment.getApplication(), RemoteActivity::class.java).putExtra("url", "http://127.0.0.1:8765/")
        val page = Robolectric.buildActivity(RemoteActivity::class.java, intent).setup().get()
        val web = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:8765/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.builtInZoomControls)

        // The shadow keeps no history of its own: the loaded page, then a link followed on it.
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8765/")
        shadowOf(web).pushEntryToHistory("http://127.0.0.1:8765/mouse")
        // With two entries in the history, back makes the WebView go back once and keeps the
        // activity open.
        page.onBackPressed()
        assertFalse(page.isFinishing)
        assertEquals(1, shadowOf(web).goBackInvocations)
        page.onBackPressed()
        assertTrue(page.isFinishing)

        // With no url extra, setup runs onCreate, which must finish the activity. This controller
        // is built directly and not tracked by endScreens, so it is destroyed here.
        val bare = Robolectric.buildActivity(RemoteActivity::class.java).setup()
        assertTrue(bare.get().isFinishing)
        bare.destroy()
    }
}
