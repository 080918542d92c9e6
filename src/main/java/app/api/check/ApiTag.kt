package app.api.check

import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * What an api's helpers need from the manager that created the api: its activity and the applet's
 * config.
 */
interface ApiTag {
    val activity: FinAppHomeActivity
    val appConfig: AppConfig
}
