/*
 * Generic loading callback receiving either a result of type R or a failure.
 */
package app.image

interface LoadCallback<R> {
    /**
     * 加载成功
     */
    fun onLoadSuccess(result: R)

    /**
     * 加载失败
     */
    fun onLoadFailure()
}
