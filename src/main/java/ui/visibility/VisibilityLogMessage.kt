/*
 * Builds a log line about visibility tracking for one view, choosing the text by kind only when
 * invoke is called.
 */
package ui.visibility

import android.view.View

import callbacks.MessageSupplier

import kotlin.jvm.internal.n_2

class VisibilityLogMessage(
    val view: View,
    val kind: Int
) : n_2(0), MessageSupplier {

    /**
     * Each message ends with " - " and the view's toString. Kinds 0, 2 and 9 give the same start
     * text, while 1, 3 and every unlisted value give the stop text.
     */
    override fun invoke(): Any {
        return when (kind) {
            0 -> "Start tracking - $view"
            1 -> "Stop tracking - $view"
            2 -> "Start tracking - $view"
            3 -> "Stop tracking - $view"
            4 -> "Check failed: view visibility (false), must be true - $view"
            5 -> "Check failed: view window focus (false), must be true - $view"
            6 -> "Check failed: view is completely clipped - $view"
            7 -> "Check failed: content or root layout not found - $view"
            8 -> "Check failed: view is out of current window - $view"
            9 -> "Start tracking - $view"
            else -> "Stop tracking - $view"
        }
    }
}
