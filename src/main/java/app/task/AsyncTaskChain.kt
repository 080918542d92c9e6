/*
 * Runs one block on an AsyncTask with a fixed input and calls optional start, success, error,
 * cancel and finally hooks, set directly or through the chained setters. start executes with
 * input, and the block runs in the background. A thrown exception is caught there and its hooks
 * are posted to mainHandler. A non-null result runs the success hooks in onPostExecute. Each
 * ending path clears the hooks with reset, and bindLifecycle cancels a running task when the
 * activity is destroyed.
 */
package app.task

import android.os.AsyncTask
import app.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.modules.base.BaseActivity

class AsyncTaskChain<I, O>(
    val input: I,
    val block: (I) -> O?
) : AsyncTask<I, Int, O?>(){

    @JvmField var onStart: (() -> Unit)? = null
    @JvmField var onSuccess: ((O) -> Unit)? = null
    @JvmField var onError: ((Throwable) -> Unit)? = null
    @JvmField var onCancel: (() -> Unit)? = null
    @JvmField var onFinally: (() -> Unit)? = null

    fun setOnError(onError: (Throwable) -> Unit): AsyncTaskChain<I, O> {
        this.onError = onError
        return this
    }

    fun setOnSuccess(onSuccess: (O) -> Unit): AsyncTaskChain<I, O> {
        this.onSuccess = onSuccess
        return this
    }

    @JvmField var running: Boolean = false
    /**
     * Only params[0] is used, which start supplies as input. A throw turns into a null result
     * after the error hooks are posted.
     */
    override fun doInBackground(vararg params: I): O? {
        return runCatching {
            block(params[0])
        }.onFailure {
            it.printStackTrace()
            mainHandler.post {
                onError?.invoke(it)
                onFinally?.invoke()
                running = false
                reset()
            }
        }.getOrNull()
    }

    override fun onCancelled() {
        running = false
        onCancel?.invoke()
        onFinally?.invoke()
        reset()
    }

    /**
     * A null output, whether returned by the block or caused by a throw, skips onSuccess,
     * onFinally and reset here. After a throw, those end steps run from the posted error runnable
     * instead.
     */
    override fun onPostExecute(output: O?) {
        running = false
        output?.let {
            onSuccess?.invoke(it)
            onFinally?.invoke()
            reset()
        }
    }

    override fun onPreExecute() {
        running = true
        onStart?.invoke()
    }

    inner class TaskLifecycleObserver : LifecycleObserver {
        override fun onDestroy() {
            // running is true only between onPreExecute and an ending path, so a finished task is
            // not cancelled again.
            if (running) {
                this@AsyncTaskChain.cancel(true)
            }
        }

        override fun onCreate() {
        }

        override fun onStart() {
        }

        override fun onPause() {
        }

        override fun onResume() {
        }

        override fun onStop() {
        }
    }

    fun bindLifecycle(activity: BaseActivity): AsyncTaskChain<I, O> {
        with(activity) {
            lifecycleRegistry.addObserver(TaskLifecycleObserver())
        }
        return this
    }

    fun start():AsyncTaskChain<I, O> {
        execute(input)
        return this
    }

    /**
     * Dropping the hooks stops them from firing again and releases whatever they capture.
     */
    fun reset() {
        onSuccess = null
        onStart = null
        onError = null
        onCancel = null
        onFinally = null
    }
}
