/*
 * Keeps one process-wide analytics configuration. Each step of the chain returns an immutable
 * Configuration copy, and only configure publishes the last copy as current, replacing any earlier
 * one.
 */
package im.arena.analytics

import android.app.Application

/** `widgetType(t).widgetId(id).configure(application, publisherId)` sets [current]. */
object Analytics {

    var current: Configuration? = null
        private set

    fun widgetType(widgetType: String) = Configuration(widgetType)

    data class Configuration(
        val widgetType: String,
        val widgetId: String? = null,
        val publisherId: String? = null,
    ) {
        fun widgetId(widgetId: String) = copy(widgetId = widgetId)

        fun configure(application: Application, publisherId: String) {
            current = copy(publisherId = publisherId)
        }
    }
}
