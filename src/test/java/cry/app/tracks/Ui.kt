/*
 * Every query starts at composeRoots, which walks each window's root view down to its
 * ViewRootForTest. nodes flattens their semantics trees in walk order, texts and has read node
 * strings from that list, and click and type act on the last exact match. Each action idles again,
 * so what it set off is on screen for the next query.
 */
package cry.app.tracks

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Finds, reads, types into and clicks Compose nodes in every window (dialogs included) through
 * each window's ViewRootForTest, as Compose's own test rule would, idling the main looper.
 */
object Ui {
    /** Runs the main looper's due work and, as Robolectric draws nothing, Compose's layout pass. */
    fun idle() = repeat(3) {
        // Each round advances the looper 20 ms and then lays out, so work posted during a layout
        // pass gets a later round to run in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        composeRoots().forEach { it.measureAndLayoutForTest() }
    }

    /** Idles until condition holds, for work that runs on other threads (the network calls). */
    fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            // The failure shows the current screen text, to tell what was there instead.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    private fun composeRoots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // Reads WindowManagerGlobal's private mViews list by reflection; it holds the root view of
        // each added window, dialog windows among them.
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").forEach(::walk)
        return found
    }

    fun nodes(): List<SemanticsNode> {
        val found = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            found.add(node)
            node.children.forEach(::walk)
        }
        composeRoots().forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return found
    }

    /**
     * A node's strings are its Text list plus its EditableText, so text fields also match by what
     * was typed into them.
     */
    private fun SemanticsNode.strings(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

    fun texts(): List<String> = nodes().flatMap { it.strings() }

    fun has(text: String): Boolean = texts().any { text in it }

    private fun node(text: String): SemanticsNode {
        idle()
        // The last exact match wins, so a dialog's button beats the same text on the screen
        // beneath, since the dialog's window is added later to mViews and walked after it.
        return nodes().lastOrNull { n -> n.strings().any { it == text } }
            ?: throw AssertionError("no node \"$text\"; screen: ${texts()}")
    }

    fun click(text: String) {
        val action = node(text).config.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("\"$text\" is not clickable")
        action()
        idle()
    }

    /** Types into the text field whose label is label. */
    fun type(label: String, value: String) {
        node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }
}
