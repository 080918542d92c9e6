/*
 * Builds a single native multi-line EditText inside inputLayout from JSON parameters sent by the
 * page, and reports its ids, edits, line changes and keyboard events back through pageCore.
 * showTextArea parses the parameters, replaces whatever view inputLayout held, stamps a new
 * currentInputId from the clock, takes focus and asks for the keyboard after a delay.
 * updateTextArea changes only the area whose id equals currentInputId. Keyboard height callbacks
 * drive visibility: a nonzero height records the focused area as shown, and a zero height reports
 * completion and hides the layout. Each area's TextAreaWatcher pushes every edit and shares the
 * lineCount field with the controller.
 */
package app.input

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import app.chat.KeyboardHeightListener
import app.chat.PageLayout
import app.util.dipToPx
import app.util.dipToPxFloat
import app.util.getFloatWindowWidth
import app.util.hideKeyboard
import app.util.orZero
import app.util.parseColor
import app.util.px2dip
import app.util.showKeyboard
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows a native multi-line EditText for a text area and reports its
 * keyboard and value events to the page.
 */
class TextAreaController(
    private val activity: Activity,
    private val pageCore: PageLayout,
    private val inputLayout: FrameLayout
) : KeyboardHeightListener {

    /**
     * Resolved on first use, so the activity's window is only read when a soft input mode is set.
     */
    private val window: Window by lazy { activity.window }
    private val gSon: Gson by lazy { Gson() }

    /**
     * Id of the area whose keyboard is up; -1 means none is tracked. It is set when a nonzero
     * height arrives and reset to -1 when the height drops to 0.
     */
    private var shownInputId: Long = -1L
    /**
     * Id of the newest area, taken from System.currentTimeMillis() in showTextArea; update
     * requests and keyboard events are matched against it, and -1 means no area has been shown.
     */
    private var currentInputId: Long = -1L
    /**
     * Last line count measured by a watcher; -1 means nothing has been measured yet, so the next
     * change always reports a line change.
     */
    private var lineCount: Int = -1
    /**
     * The input that was active when the keyboard last appeared; its cursor and text are reported
     * when the keyboard closes, even if activeInput has since been replaced.
     */
    private var currentInput: EditText = EditText(activity)
    /**
     * Replaced by each showTextArea call and written to by updateTextArea.
     */
    var activeInput: EditText = EditText(activity)

    /**
     * The callback receives a JSON object holding the new inputId. Null, empty or unparsable
     * parameters return without invoking the callback.
     */
    fun showTextArea(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "showTextArea $paramsJson, $callbackId")
        // An area whose keyboard is still shown has its keyboard closed before the next one is
        // built.
        if (shownInputId != -1L) {
            hideKeyboard(activity)
        }
        if (paramsJson.isNullOrEmpty()) return

        // Assigned before parsing, so even a parse failure moves currentInputId and makes later
        // updates for the older id be ignored.
        currentInputId = System.currentTimeMillis()
        FinAppTrace.d(TAG, "showTextArea : $shownInputId & $currentInputId")

        val params = try {
            gSon.fromJson(paramsJson, ShowTextAreaParams::class.java)
        } catch (ignore: Exception) {
            null
        } ?: return

        // Pan moves the window so the field stays above the keyboard; the other mode leaves the
        // window where it is.
        if (params.adjustPosition) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        val finalInput = EditText(activity).apply {
            typeface = Typeface.SANS_SERIF
            // The multi-line flag lets Enter insert newlines; no IME action and no extract UI keep
            // the keyboard from offering an action key or full screen editing.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
            isSingleLine = false
        }

        // read but not applied
        params.holdKeyboard
        // A maxLength of 0 or less leaves the length unlimited.
        if (params.maxLength > 0) {
            finalInput.filters = arrayOf(InputFilter.LengthFilter(params.maxLength))
        }

        var placeholder: CharSequence = params.placeholder
        // An empty placeholder becomes a single space, so the size span below has a character to
        // cover.
        if (placeholder.isEmpty()) placeholder = " "
        val placeholderStyle = params.placeholderStyle
        finalInput.setHintTextColor(placeholderStyle.color.parseColor())
        val spannableString = SpannableString(placeholder)
        // The true flag reads the size as dp, so a fontSize of 14 gives a 14dp hint independent of
        // the text size.
        val absoluteSizeSpan = AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true)
        spannableString.setSpan(absoluteSizeSpan, 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        finalInput.hint = spannableString

        val defaultValue = params.defaultValue
        finalInput.setText(defaultValue)
        // Read after setText, so any maxLength filter has already trimmed the default value.
        val len = finalInput.length()
        val selectionStart = params.selectionStart
        val selectionEnd = params.selectionEnd
        // Negative cursors are clamped, so a cursor of -5 becomes 0.
        val cursor = params.cursor.coerceAtLeast(0)
        // With len 10: a start below -1 or above 10 uses selectionEnd alone when it lies within
        // 0..10, otherwise the end; a start of -1 uses cursor; otherwise, with start 2, an end of
        // -2 places the caret at 10, an end of -1 or 15 selects 2..10, and an end of 6 selects
        // 2..6.
        if (selectionStart < -1) {
            if (selectionEnd < -1 || selectionEnd < 0 || selectionEnd > len) {
                finalInput.setSelection(len)
            } else {
                finalInput.setSelection(selectionEnd)
            }
        } else if (selectionStart < 0) {
            if (cursor < -1 || cursor < 0) {
                finalInput.setSelection(len)
            } else if (cursor > len) {
                // A cursor past the text puts the caret at 0 through a runnable posted to the
                // view's queue rather than immediately.
                finalInput.post(SelectStartRunnable(finalInput))
            } else {
                finalInput.setSelection(cursor)
            }
        } else if (selectionStart > len) {
            if (selectionEnd < -1 || selectionEnd < 0 || selectionEnd > len) {
                finalInput.setSelection(len)
            } else {
                finalInput.setSelection(selectionEnd)
            }
        } else if (selectionEnd < -1) {
            finalInput.setSelection(len)
        } else if (selectionEnd < 0) {
            finalInput.setSelection(selectionStart, len)
        } else if (selectionEnd > len) {
            finalInput.setSelection(selectionStart, len)
        } else {
            finalInput.setSelection(selectionStart, selectionEnd)
        }

        val style = params.style
        val autoHeight = params.autoHeight
        // Size and position go onto the container's existing layout params; the EditText itself
        // fills the container.
        val lp = inputLayout.layoutParams as FrameLayout.LayoutParams
        lp.width = activity.dipToPx(style.width)
        // With autoHeight the container wraps its content, which updateTextArea later detects to
        // leave the height alone.
        lp.height = if (autoHeight) ViewGroup.LayoutParams.WRAP_CONTENT else activity.dipToPx(style.height)
        lp.leftMargin = activity.dipToPx(style.left)
        lp.topMargin = activity.dipToPx(style.top)
        lp.bottomMargin = activity.dipToPx(style.marginBottom)

        finalInput.setTextColor(style.color.parseColor())
        applyBackground(
            finalInput,
            style.backgroundColor,
            style.borderTopLeftRadius.orZero(),
            style.borderTopRightRadius.orZero(),
            style.borderBottomRightRadius.orZero(),
            style.borderBottomLeftRadius.orZero(),
        )
        applyTextAlign(finalInput, style.textAlign)
        finalInput.setTextSize(style.fontSize)
        // Padding is cleared so the text starts at the container's edges.
        finalInput.setPadding(0, 0, 0, 0)
        // Reset so the first edit in the new area reports its line count.
        lineCount = -1
        // The watcher captures this area's id, so its events keep that id even after another area
        // replaces it.
        finalInput.addTextChangedListener(TextAreaWatcher(currentInputId, finalInput, autoHeight))
        // Only one area exists at a time; the previous EditText is detached here.
        inputLayout.removeAllViews()
        activeInput = finalInput
        inputLayout.addView(
            finalInput,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        finalInput.isFocusable = true
        finalInput.isFocusableInTouchMode = true
        finalInput.requestFocus()
        // The keyboard is requested 200ms after focus is taken; the no-argument Handler posts to
        // the calling thread's looper.
        Handler().postDelayed(ShowKeyboardRunnable(finalInput), 200L)

        val jsonResult = JSONObject()
        try {
            jsonResult.put("inputId", currentInputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallbackHandler(callbackId, jsonResult.toString())
    }

    /**
     * Synchronized on the controller. The raw JSONObject records which keys were sent, while the
     * Gson model supplies their typed values. Empty or unparsable input, or an id other than
     * currentInputId, returns without invoking the callback.
     */
    @Synchronized
    fun updateTextArea(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "updateTextArea $paramsJson, $callbackId")
        if (paramsJson.isNullOrEmpty()) return

        val jsonParams = try {
            JSONObject(paramsJson)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return

        val params = try {
            gSon.fromJson(paramsJson, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return

        val inputId = params.inputId
        // Only the newest area can be updated; a stale id is dropped silently.
        if (currentInputId != inputId) return

        // A null adjustPosition leaves the soft input mode unchanged.
        params.adjustPosition?.let {
            if (it) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }
        }

        // Only the hint color is updated; the placeholder text and its size stay as showTextArea
        // set them.
        params.placeholderStyle?.let {
            activeInput.setHintTextColor(it.color.parseColor())
        }

        // read but not applied
        params.holdKeyboard

        // A present key with a null value clears the text. setText also fires this area's watcher,
        // so the page receives a setKeyboardValue event for it, and the caret then moves to the
        // end.
        if (jsonParams.has("value")) {
            val value = params.value ?: ""
            activeInput.setText(value)
            activeInput.setSelection(activeInput.length())
        }

        // read but not applied
        params.autoHeight

        if (jsonParams.has("style")) {
            val style = params.style
            if (style != null) {
                val lp = inputLayout.layoutParams as FrameLayout.LayoutParams
                lp.width = activity.dipToPx(style.width)
                // A container created with autoHeight still wraps its content, so style.height is
                // skipped for it.
                if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = activity.dipToPx(style.height)
                }
                lp.leftMargin = activity.dipToPx(style.left)
                lp.topMargin = activity.dipToPx(style.top)
                lp.bottomMargin = activity.dipToPx(style.marginBottom)

                activeInput.setTextColor(style.color.parseColor())
                applyBackground(
                    activeInput,
                    style.backgroundColor,
                    style.borderTopLeftRadius.orZero(),
                    style.borderTopRightRadius.orZero(),
                    style.borderBottomRightRadius.orZero(),
                    style.borderBottomLeftRadius.orZero(),
                )
                applyTextAlign(activeInput, style.textAlign)
                activeInput.setTextSize(style.fontSize)
                // The layout request travels up through the container, so the edited size and
                // margins are laid out again.
                activeInput.requestLayout()
            }
        }

        val jsonResult = JSONObject()
        try {
            jsonResult.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallbackHandler(callbackId, jsonResult.toString())
    }

    /**
     * GradientDrawable takes eight radii, an x and y pair per corner clockwise from top left, so
     * each dp value is converted and repeated; 4dp at density 2 gives 8f, 8f for that corner. A
     * null radius becomes 0.
     */
    private fun applyBackground(input: EditText, colorStr: String?, topLeftRadius: Float?, topRightRadius: Float?, bottomRightRadius: Float?, bottomLeftRadius: Float?) {
        val radius: FloatArray = floatArrayOf(
            activity.dipToPxFloat(topLeftRadius.orZero().toFloat()),
            activity.dipToPxFloat(topLeftRadius.orZero().toFloat()),
            activity.dipToPxFloat(topRightRadius.orZero().toFloat()),
            activity.dipToPxFloat(topRightRadius.orZero().toFloat()),
            activity.dipToPxFloat(bottomRightRadius.orZero().toFloat()),
            activity.dipToPxFloat(bottomRightRadius.orZero().toFloat()),
            activity.dipToPxFloat(bottomLeftRadius.orZero().toFloat()),
            activity.dipToPxFloat(bottomLeftRadius.orZero().toFloat()),
        )
        val color = colorStr.parseColor()
        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = radius
            setColor(color)
        }
        input.background = gradientDrawable
    }

    /**
     * Null or unknown values fall back to left; only center drops the top gravity and also centers
     * vertically.
     */
    private fun applyTextAlign(input: EditText, textAlign: String?) {
        when (textAlign) {
            "left" -> input.gravity = Gravity.START or Gravity.TOP
            "center" -> input.gravity = Gravity.CENTER
            "right" -> input.gravity = Gravity.END or Gravity.TOP
            else -> input.gravity = Gravity.START or Gravity.TOP
        }
    }

    /**
     * Receives the keyboard height in pixels. A height that converts to 0dp means closing: it
     * reports the height and the value of currentInput under shownInputId, then
     * onKeyboardComplete, and clears shownInputId so a repeated zero is ignored. Any other height
     * is reported only while one of the two inputs has focus, followed by onKeyboardShow.
     */
    override fun onKeyboardHeightChanged(height: Int, type: Int) {
        val heightDp = activity.px2dip(height).toInt()
        if (heightDp == 0) {
            if (shownInputId != -1L) {
                val selectionStart = currentInput.selectionStart
                val value = currentInput.text?.toString() ?: ""
                sendEvent("custom_event_onkeyboardheightchange", shownInputId, heightDp, selectionStart, value)
                val idString = shownInputId
                FinAppTrace.d(TAG, "onKeyboardComplete $shownInputId, $currentInputId, ${(shownInputId == currentInputId)}")
                // The layout is hidden only when the closing area is the newest one, so a
                // container already reused by a newer area stays visible.
                if (shownInputId == currentInputId) {
                    inputLayout.visibility = View.GONE
                }
                sendEvent("custom_event_onKeyboardComplete", idString, heightDp, selectionStart, value)
                shownInputId = -1L
            }
        } else {
            // Both inputs are checked because currentInput still refers to the previously shown
            // area until this branch updates it.
            if (currentInputId != -1L && (activeInput.hasFocus() || currentInput.hasFocus())) {
                sendEvent("custom_event_onkeyboardheightchange", currentInputId, heightDp, activeInput.selectionStart, activeInput.text?.toString() ?: "")
                val idString = currentInputId
                inputLayout.visibility = View.VISIBLE
                sendEvent("custom_event_onKeyboardShow", idString, heightDp, null, null)
                currentInput = activeInput
                shownInputId = currentInputId
            }
        }
    }

    /**
     * Builds the payload and hands it to pageCore under eventName; putOpt omits the cursor and
     * value keys when they are null, as in the show event.
     */
    private fun sendEvent(eventName: String, inputId: Long, height: Int, cursor: Int?, value: String?) {
        val json = JSONObject()
        try {
            json.put("inputId", inputId)
            json.put("height", height)
            json.putOpt("cursor", cursor)
            json.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonString = json.toString()
        FinAppTrace.d(TAG, "$eventName : $jsonString")
        pageCore.subscribeHandler(eventName, jsonString)
    }

    /**
     * Bound to one area by its id and view; reports every edit and compares line counts against
     * the controller's shared lineCount.
     */
    private inner class TextAreaWatcher(
        private val inputId: Long,
        private val et: EditText,
        private val autoHeight: Boolean
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            val json = JSONObject()
            try {
                json.put("inputId", inputId)
                json.put("value", s.toString())
                json.put("cursor", et.selectionStart)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Sent on every change, including text set by updateTextArea.
            pageCore.subscribeHandler("custom_event_setKeyboardValue", json.toString())

            val oldLineCount = lineCount
            lineCount = et.lineCount
            // lineCount is shared by all watchers, so the comparison is against the last area
            // measured.
            if (oldLineCount == lineCount) return

            val notifier = LineChangeNotifier()
            // The first measurement, and a fixed-height area whose size does not follow its lines,
            // report at once.
            if (oldLineCount == -1 || !autoHeight) {
                notifier.notifyLineChange()
            } else {
                // wait for the new height before reporting it
                et.addOnLayoutChangeListener(LayoutChangeListener(notifier))
            }
        }

        /**
         * Reports the view's current height in dp and rpx, the shared lineCount and the line
         * height in dp.
         */
        inner class LineChangeNotifier {
            fun notifyLineChange() {
                val lineHeightPx = et.lineHeight
                val heightPx = et.height
                // With a width of 1080 and a view 216px tall, heightRpx is 750 / 1080 * 216 = 150.
                val width = activity.getFloatWindowWidth()
                // 750 rpx span the window width
                val heightRpx = ((750f / width) * heightPx).toInt()
                val json = JSONObject()
                json.put("inputId", inputId)
                json.put("height", activity.px2dip(heightPx).toInt())
                json.put("heightRpx", heightRpx)
                json.put("lineCount", lineCount)
                json.put("lineHeight", activity.px2dip(lineHeightPx).toInt())
                pageCore.subscribeHandler("custom_event_onTextareaLineChange", json.toString())
                Log.d(TAG, "custom_event_onTextareaLineChange:$json")
            }
        }
    }

    /**
     * Shows the keyboard for the view that requested focus, run from the delayed post in
     * showTextArea.
     */
    private class ShowKeyboardRunnable(private val et: EditText) : Runnable {
        override fun run() {
            showKeyboard(et)
        }
    }

    /**
     * One-shot: it removes itself on the first layout, so each line change reports once, after the
     * view has taken its new height.
     */
    private class LayoutChangeListener(
        private val lineChangeNotifier: TextAreaWatcher.LineChangeNotifier
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            v.removeOnLayoutChangeListener(this)
            lineChangeNotifier.notifyLineChange()
        }
    }

    private companion object {
        const val TAG = "TextArea"
    }
}
