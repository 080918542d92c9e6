/*
 * Factory function object that returns a new, empty Page on every call. It is shared through a
 * single companion instance.
 */
package com.syvonix.lib.applet.modules.documentviewer

import app.sdk.internal.applet.task.Page

internal class DocumentViewerFactory : () -> Page {

    companion object {
        internal val instance = DocumentViewerFactory()
    }

    override fun invoke(): Page {
        return Page()
    }

}
