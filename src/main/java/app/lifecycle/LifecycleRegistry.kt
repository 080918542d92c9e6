/*
 * handleEvent first sets currentState to where the event leads. It then calls the matching method
 * on each observer registered at that moment, in registration order. addObserver skips an observer
 * already present, so none is called twice for one event.
 */
package app.lifecycle

/**
 * 记录当前生命周期状态，并把每个事件分发给已注册的观察者
 */
class LifecycleRegistry {

    var currentState = LifecycleState.INITIALIZED
        private set

    private val observers = ArrayList<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun handleEvent(event: LifecycleState.Event) {
        currentState = when (event) {
            // Stop lands on CREATED and pause on STARTED, one step below the states that start and
            // resume reach.
            LifecycleState.Event.ON_CREATE, LifecycleState.Event.ON_STOP -> LifecycleState.CREATED
            LifecycleState.Event.ON_START, LifecycleState.Event.ON_PAUSE -> LifecycleState.STARTED
            LifecycleState.Event.ON_RESUME -> LifecycleState.RESUMED
            LifecycleState.Event.ON_DESTROY -> LifecycleState.DESTROYED
        }
        // A copy is walked, so an observer may remove itself while being notified.
        ArrayList(observers).forEach {
            when (event) {
                LifecycleState.Event.ON_CREATE -> it.onCreate()
                LifecycleState.Event.ON_START -> it.onStart()
                LifecycleState.Event.ON_RESUME -> it.onResume()
                LifecycleState.Event.ON_PAUSE -> it.onPause()
                LifecycleState.Event.ON_STOP -> it.onStop()
                LifecycleState.Event.ON_DESTROY -> it.onDestroy()
            }
        }
    }
}
