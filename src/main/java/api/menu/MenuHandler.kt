/*
 * Measures a RelativeLayout on screen and reports its rectangle in dp as two JSON objects,
 * horizontal and vertical, both computed on every call. getButtonRect reads the current
 * orientation and display density. Each private builder then turns the view's screen location and
 * size into width, height, left, top, right and bottom. When the device is not in the orientation
 * a builder describes, that builder mirrors the position using the status bar and floating window
 * sizes from app.util.
 */
package api.menu

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.widget.RelativeLayout
import app.util.getFloatWindowHeight
import app.util.getFloatWindowWidth
import app.util.getScreenOrientation
import app.util.getStatusBarHeight
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject

class MenuHandler(private val context: Context) {

    private val resources: Resources by lazy {
        context.resources
    }

    /**
     * If building or putting throws, the keys set before the exception are returned, which may be
     * none.
     */
    fun getButtonRect(buttonContainer: RelativeLayout): JSONObject {
        val orientation = context.getScreenOrientation()
        val displayMetrics = resources.displayMetrics
        val result = JSONObject()
        try {
            val horizontal = getHorizontalRect(buttonContainer, orientation, displayMetrics)
            val vertical = getVerticalRect(buttonContainer, orientation, displayMetrics)
            result.put("horizontal", horizontal)
                .put("vertical", vertical)
            FinAppTrace.d(TAG, "getMenuButtonBoundingClientRect : $result")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun getVerticalRect(
        buttonView: RelativeLayout,
        orientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val scale = displayMetrics.density
        // Pixels become dp by dividing by density and truncating: 265 px at density 2.75 gives 96
        // dp.
        val widthDp = (buttonView.width / scale).toInt()
        val heightDp = (buttonView.height / scale).toInt()

        val location = IntArray(2)
        buttonView.getLocationOnScreen(location)
        val originLeft = location[0]
        val originTop = location[1]
        val buttonRect = JSONObject()
        val leftPx: Float
        val topPx: Float
        val width = buttonView.width
        val statusBarHeight = context.getStatusBarHeight()
        // In landscape the left edge is mirrored. Example: status bar 60, float window width 2000,
        // originLeft 1800 and width 200 give a margin of 60; with float window height 1080, left =
        // 1080 - 60 - 200 = 820 px.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            val marginLeftInLandscape =
                (statusBarHeight
                        + context.getFloatWindowWidth()
                        - (originLeft + buttonView.width))
            val marginBottomInLandscape = (context.getFloatWindowHeight()
                    - marginLeftInLandscape - width)
            leftPx = marginBottomInLandscape.toFloat()
            // In both orientations the top adds the status bar height, unlike the horizontal rect.
            topPx = (originTop + statusBarHeight).toFloat()
        } else {
            // 竖屏
            leftPx = originLeft.toFloat()
            topPx = (originTop + statusBarHeight).toFloat()
        }
        val leftDp = (leftPx / scale).toInt()
        val topDp = (topPx / scale).toInt()
        // Right and bottom add the truncated dp size to the truncated dp origin, so they can be
        // one off from converting the pixel edges directly.
        val rightDp = (leftDp + widthDp)
        val bottomDp = (topDp + heightDp)
        try {
            buttonRect.put("width", widthDp)
                .put("height", heightDp)
                .put("left", leftDp)
                .put("top", topDp)
                .put("right", rightDp)
                .put("bottom", bottomDp)
            FinAppTrace.d(TAG, "getMenuButtonBoundingClientRect : $buttonRect")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return buttonRect
    }

    private fun getHorizontalRect(
        buttonView: RelativeLayout,
        orientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val scale = displayMetrics.density
        val widthDp = (buttonView.width / scale).toInt()
        val heightDp = (buttonView.height / scale).toInt()

        val location = IntArray(2)
        buttonView.getLocationOnScreen(location)
        val originLeft = location[0]
        val originTop = location[1]
        val buttonRect = JSONObject()
        val leftPx: Float
        val topPx: Float
        val width = buttonView.width
        // In landscape the horizontal rect uses the raw screen location, with no status bar
        // offset.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            leftPx = originLeft.toFloat()
            topPx = originTop.toFloat()
        } else {
            // 竖屏
            val marginLeftInPortrait =
                (context.getFloatWindowWidth() - (originLeft + buttonView.width))

            val marginRightInPortrait =
                (context.getStatusBarHeight() + context.getFloatWindowHeight() - marginLeftInPortrait - width)
            leftPx = marginRightInPortrait.toFloat()
            topPx = originTop.toFloat()
        }
        // Converted and truncated the same way as in getVerticalRect.
        val leftDp = (leftPx / scale).toInt()
        val topDp = (topPx / scale).toInt()
        val rightDp = (leftDp + widthDp)
        val bottomDp = (topDp + heightDp)
        try {
            buttonRect.put("width", widthDp)
                .put("height", heightDp)
                .put("left", leftDp)
                .put("top", topDp)
                .put("right", rightDp)
                .put("bottom", bottomDp)
            FinAppTrace.d(TAG, "getMenuButtonBoundingClientRect : $buttonRect")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return buttonRect
    }

    companion object {
        private const val TAG = "MenuHandler"
    }
}
