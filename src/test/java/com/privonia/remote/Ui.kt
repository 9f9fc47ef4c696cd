package com.privonia.remote

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Drives a Compose screen through its semantics tree, running the main looper after each step.

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

private val screens = mutableListOf<ActivityController<MainActivity>>()

fun startHome(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { screens += it }

/**
 * For @After: ends the screens and lets their scans in flight land. Compose's main dispatcher outlives the
 * test, and a message of its that Robolectric drops when it resets the looper stalls it for later tests.
 */
fun endScreens() {
    screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    screens.clear()
    Thread.sleep(1_600)
    idle()
}

private fun View.composeRoot(): RootForTest? = this as? RootForTest
    ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).composeRoot() } }

private fun Activity.nodes(): List<SemanticsNode> {
    idle()
    return window.decorView.composeRoot()!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}

private fun SemanticsNode.texts() = (config.getOrElse(SemanticsProperties.Text) { emptyList() } +
    listOfNotNull(config.getOrElseNullable(SemanticsProperties.EditableText) { null })).map { it.text }

fun Activity.texts() = nodes().flatMap { it.texts() }

fun Activity.click(text: String) {
    nodes().single { text in it.texts() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    idle()
}

fun Activity.type(label: String, value: String) {
    nodes().single { label in it.texts() && SemanticsActions.SetText in it.config }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    idle()
}

fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle()
        Thread.sleep(50)
    }
}
