/*
 * Common base type that the page show and hide payloads extend.
 */
package com.syvonix.lib.applet.modules.report.model

open class EventPayload
