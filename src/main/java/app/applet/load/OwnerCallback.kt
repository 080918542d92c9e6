/*
 * Download callback that holds the AppLoadManager, which UnzipCheckTask reads as owner.
 */
package app.applet.load

import app.download.DownloadCallbacks

internal class OwnerCallback(val owner: AppLoadManager) : DownloadCallbacks.Callback
