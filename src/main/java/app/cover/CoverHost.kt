/*
 * Marker interface with no members, implemented by CoverManager.
 */
package app.cover

interface CoverHost
