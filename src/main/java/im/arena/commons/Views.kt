/*
 * Shorthand extension that sets any view to VISIBLE.
 */
package im.arena.commons

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}
