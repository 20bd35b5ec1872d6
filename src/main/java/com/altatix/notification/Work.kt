/*
 * Describes running work the app displays and the in-app path it points to, such as
 * agent/sessions/<id> for an agent session.
 */
package com.altatix.notification

/** Where in the app a piece of work leads. */
data class Link(val path: String) {
    companion object {
        fun agentSession(id: String): Link = Link("agent/sessions/$id")
    }
}

/** A piece of work the app shows while it runs. */
data class Work(val kind: String, val label: String, val hint: String?, val link: Link?)
