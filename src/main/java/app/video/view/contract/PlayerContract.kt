/*
 * Declares an internal interface with no members.
 */
package app.video.view.contract

internal interface PlayerContract {

}
