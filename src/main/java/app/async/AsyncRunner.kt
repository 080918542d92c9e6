package app.async

import android.content.Context
import android.os.Looper
import app.task.mainHandler
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object AsyncRunner {
    /**
     * Runs [block] on the main thread: at once when called there, otherwise posted to it.
     */
    fun runOnUiThread(context: Context, block: Context.() -> Unit) {
        // Comparing loopers tells whether the caller is already on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            context.block()
        } else {
            mainHandler.post { context.block() }
        }
    }

    internal val executor: ExecutorService by lazy {
        // Threads are created on demand and reused when idle, with no cap on how many tasks run at
        // once.
        Executors.newCachedThreadPool()
    }
}

/**
 * What a background task started by [doAsync] runs in; it holds its owner only weakly.
 */
class AsyncScope<T>(val weakRef: WeakReference<T>)

/**
 * Runs [task] on a background thread; an exception it throws is printed and ends the task.
 */
fun <T> T.doAsync(task: AsyncScope<T>.() -> Unit): Future<Unit> {
    /**
     * The owner is held weakly so a running task does not keep it alive. weakRef.get() may return
     * null.
     */
    val scope = AsyncScope(WeakReference(this))
    return AsyncRunner.executor.submit<Unit> {
        try {
            scope.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
