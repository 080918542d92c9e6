/*
 * Pairs a name with a function that is called with a FinAppAidlServer.
 */
package app.aidl.router

data class AidlServerApi(val name: String, val api: (FinAppAidlServer) -> Any?)
