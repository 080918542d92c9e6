/*
 * Holds Callback, an empty interface nested in a class with no other members.
 */
package app.download

class DownloadCallbacks {
    interface Callback
}
