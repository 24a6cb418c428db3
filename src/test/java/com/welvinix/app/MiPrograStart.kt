package com.welvinix.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.welvinix.stubs.server.StubServers
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): starts the replacements in stubs/server, launches MainActivity
 * under Robolectric pointed at them, prints the first screen's text and saves a picture of it to
 * `miprogra.picture` (default target/mi-progra-start.png) when the machine can draw. Its name
 * matches none of surefire's test patterns, so normal test runs leave it out; run it with
 * `-Dtest=MiPrograStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MiPrograStart {
    // Started before the rule builds the activity, whose ViewModel reads the backend address.
    private val servers = StubServers.start()

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Backend replacement: ${servers.backendUrl}")
        println("Drive replacement:   ${servers.driveUrl}")
        // The loading spinner has no text; the first screen is the first one that has.
        composeRule.waitUntil(20_000) { screenText().isNotEmpty() }
        composeRule.waitForIdle()
        println("First screen:")
        screenText().forEach { println("  $it") }
        val picture = File(System.getProperty("miprogra.picture") ?: "target/mi-progra-start.png")
        runCatching {
            val root = composeRule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            composeRule.runOnUiThread { root.draw(android.graphics.Canvas(bitmap)) }
            picture.absoluteFile.parentFile?.mkdirs()
            picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Picture: ${picture.absolutePath}") }
            .onFailure { println("No picture (this machine cannot draw): $it") }
    }

    private fun screenText(): List<String> = texts(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode())

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
