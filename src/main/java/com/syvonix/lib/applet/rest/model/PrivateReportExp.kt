/*
 * Extra request data holding the device UUID for private reports.
 */
package com.syvonix.lib.applet.rest.model

class PrivateReportExp(val deviceUuid: String)
