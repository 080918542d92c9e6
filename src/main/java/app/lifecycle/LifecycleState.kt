/*
 * Declaration order drives isAtLeast, so DESTROYED ranks below INITIALIZED and fails
 * isAtLeast(CREATED).
 */
package app.lifecycle

/**
 * 生命周期状态，按先后排序
 */
enum class LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED;

    fun isAtLeast(state: LifecycleState): Boolean = this >= state

    enum class Event {
        ON_CREATE,
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY
    }
}
