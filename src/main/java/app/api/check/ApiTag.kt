package app.api.check

/**
 * Marker interface with no members; any class may implement it without adding behaviour.
 */
interface ApiTag
