/*
 * Holds one report event: the applet's identity and version fields, a timestamp, an organ id and a
 * generic payload whose type is fixed by each subclass or converter.
 */
package com.syvonix.lib.applet.modules.report.model

import kotlin.jvm.Transient

open class Event<Payload>(
    open val event_type: String,
    open val event_name: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    // Kept out of the serialized event
    @Transient
    open val api_url: String,
    open val payload: Payload
) {

    /**
     * Lists every constructor field, api_url included, so the URL still appears in logs even
     * though it is marked transient.
     */
    override fun toString(): String {
        return "Event(event_type='$event_type', event_name='$event_name', timestamp=$timestamp, applet_id='$applet_id', applet_ver='$applet_ver', applet_sequence=$applet_sequence, is_gray=$is_gray, basic_pack_version='$basic_pack_version', organ_id='$organ_id', api_url='$api_url', payload=$payload)"
    }

}
