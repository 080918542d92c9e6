/*
 * Keeps a stack of cameras with the newest at index 0, and hands out one dynamic proxy
 * CameraDevice whose calls go to the top camera. openCamera pushes a new CameraWrapper when the
 * requested id differs from the top, releasing the old top first. Calling close on the proxy pops
 * and closes the top, drops its callbacks and prepares the camera beneath. Callbacks are kept per
 * camera id and notified over a copy of their list.
 */
package app.camera

import android.content.Context
import androidx.collection.SparseArrayCompat
import app.scanner.CameraStateAdapter
import app.util.prepareCamera
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.LinkedList

object CameraManager {
    private val TAG = CameraManager::class.java.simpleName

    interface CameraCallback {
        fun onCameraReady(tag: Int)

        fun onCameraClosed(tag: Int)
    }

    private val cameraStack = CameraStack()

    /**
     * Filled lazily by getCallbacks; an entry is removed when its camera is popped through the
     * proxy's close.
     */
    private val callbacksByCameraId = SparseArrayCompat<LinkedList<CameraCallback>>()

    // 代理对象，调用会转发给栈顶的相机
    private var currentCamera: CameraDevice = Proxy.newProxyInstance(
        CameraDevice::class.java.classLoader,
        arrayOf(CameraDevice::class.java),
        CameraManager.CameraProxyHandler
    ) as CameraDevice

    fun getCurrentCamera(): CameraDevice {
        return currentCamera
    }

    internal fun hasCameras(): Boolean {
        return cameraStack.cameras.isNotEmpty()
    }

    /**
     * Runs through the proxy, so any method except close throws IllegalStateException when no
     * camera is on the stack.
     */
    internal fun withCurrentCamera(block: CameraDevice.() -> Unit) {
        currentCamera.block()
    }

    fun openCamera(cameraId: Int, context: Context): CameraDevice {
        if(cameraStack.cameras.isNotEmpty()) {
            // This local shadows the proxy property; the return below refers to the property, so
            // callers always get the proxy, not the wrapper.
            val currentCamera = cameraStack.peek()!!
            if (currentCamera.cameraId != cameraId) {
                currentCamera.release()
                cameraStack.push(CameraWrapper(cameraId, context))
                // Notifies the callbacks registered under the old top camera's id, passing that
                // old id.
                notifyCallbacks(currentCamera.cameraId) {
                    (this as CameraStateAdapter).onCameraReady(currentCamera.cameraId)
                }
            }
        } else {
            cameraStack.push(CameraWrapper(cameraId, context))
        }
        return currentCamera
    }

    /**
     * Closes the top camera only when its id matches and it is open, but leaves it on the stack,
     * unlike close through the proxy.
     */
    fun closeCamera(cameraId: Int): Boolean {
        val cameraWrapper = cameraStack.peek()
        if (cameraWrapper != null && cameraWrapper.cameraId == cameraId && cameraWrapper.isOpen()) {
            cameraWrapper.close()
            return true
        }
        return false
    }

    internal object CameraProxyHandler: InvocationHandler {

        override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
            FinAppTrace.d(TAG, "onProxy method(${method.name})")
            // Matched by method name, so every close call is intercepted; it returns Unit when a
            // camera remains below and null otherwise.
            return if (method.name == "close") {
                // 关闭并移除栈顶的相机
                val cameraWrapper = if(cameraStack.cameras.isNotEmpty()) cameraStack.cameras.removeAt(0) else null
                if (cameraWrapper != null) {
                    cameraWrapper.close()
                    getCallbacks(cameraWrapper.cameraId).clear()
                    callbacksByCameraId.remove(cameraWrapper.cameraId)
                }
                val prevCamera = cameraStack.peek()
                if (prevCamera != null) {
                    prepareCamera(prevCamera)
                    notifyCallbacks(prevCamera.cameraId) {
                        (this as CameraStateAdapter).onCameraClosed(prevCamera.cameraId)
                    }
                    Unit
                } else {
                    null
                }
            } else {
                val cameraWrapper = cameraStack.peek()
                    ?: throw IllegalStateException("You must obtain a camera before use it.")
                // args is null for methods without parameters, so the call is made without
                // spreading.
                if (args.isNullOrEmpty()) {
                    method.invoke(cameraWrapper)
                } else {
                    method.invoke(cameraWrapper, *args)
                }
            }
        }
    }

    /**
     * Index 0 is the top: pushing A then B gives [B, A], and peek returns B; peek returns null on
     * an empty stack.
     */
    internal class CameraStack {
        val cameras = LinkedList<CameraDevice>()

        fun push(camera: CameraDevice) {
            cameras.add(0, camera)
        }

        fun peek(): CameraDevice? {
            return if (cameras.isEmpty()) {
                null
            } else {
                cameras.first
            }
        }
    }

    internal fun getCallbacks(cameraId: Int): LinkedList<CameraCallback> {
        return callbacksByCameraId.get(cameraId) ?: LinkedList<CameraCallback>().also { callbacksByCameraId.put(cameraId, it) }
    }

    internal fun addCallback(cameraId: Int, callback: CameraCallback) {
        getCallbacks(cameraId).apply {
            if (!contains(callback)) {
                add(callback)
            }
        }
    }

    internal fun notifyCallbacks(cameraId: Int, block: CameraCallback.() -> Unit) {
        // Iterates over a copy so callbacks can add or remove entries during notification.
        getCallbacks(cameraId).toMutableList().forEach {
            it.block()
        }
    }
}
