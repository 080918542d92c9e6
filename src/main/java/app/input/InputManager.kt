/*
 * showKeyBoard parses the page's JSON into a new EditText, styles it, makes it the only child of
 * inputLayout, focuses it and raises the keyboard, then returns its id through the callback.
 * updateInput edits that same EditText, but only for the newest id. Keyboard height reports set
 * inputLayout's visibility and send the height, show and complete events to the page.
 * currentInputId is the newest input. shownInputId is the one whose keyboard is up, or -1 when
 * none, and the two differ while a new input replaces one still shown.
 */
package app.input

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import app.chat.KeyboardHeightListener
import app.chat.PageLayout
import app.util.dipToPx
import app.util.dipToPxFloat
import app.util.hideKeyboard
import app.util.orZero
import app.util.parseColor
import app.util.px2dip
import app.util.showKeyboard
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Shows a native single-line EditText for an input and reports its keyboard and value events to
 * the page, the single-line counterpart of TextAreaController.
 */
class InputManager(
    private val activity: Activity,
    private val pageCore: PageLayout,
    private val inputLayout: FrameLayout
) : KeyboardHeightListener {

    private val gSon: Gson by lazy { Gson() }

    private var shownInputId: Long = -1L
    private var currentInputId: Long = -1L
    private var confirmHold = false
    private var currentType: String? = null
    private var currentPassword = false

    /**
     * The input most recently shown; an unattached placeholder until then.
     */
    var currentEdit: EditText = EditText(activity)
        private set

    fun showKeyBoard(paramsJson: String?) {
        showKeyBoard(paramsJson, null)
    }

    fun showKeyBoard(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "showKeyBoard $paramsJson, $callbackId")
        // A keyboard still up for an earlier input is closed first, even if the new params then
        // fail to parse.
        if (shownInputId != -1L) {
            hideKeyboard(activity)
        }
        if (paramsJson.isNullOrEmpty()) return
        val params = try {
            gSon.fromJson(paramsJson, ShowKeyboardParams::class.java)
        } catch (ignore: Exception) {
            null
        } ?: return
        // The id is the current time in milliseconds. InputWatcher keeps this value, while the
        // confirm listener below reads the field each time it fires.
        currentInputId = System.currentTimeMillis()
        confirmHold = params.confirmHold

        // ADJUST_PAN lets the window pan to keep the field in view; ADJUST_NOTHING leaves the page
        // where it is.
        activity.window.setSoftInputMode(
            if (params.adjustPosition) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )

        val input = EditText(activity).apply {
            typeface = Typeface.SANS_SERIF
            isSingleLine = true
            // NO_EXTRACT_UI keeps the keyboard from opening a full-screen editor. confirmType
            // picks the action key, with DONE when the type is unknown.
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or imeAction(params.confirmType)
        }
        applyType(input, params.type, params.password)
        // 0 or less means no limit; maxLength 5 cuts a pasted abcdefg to abcde.
        if (params.maxLength > 0) {
            input.filters = arrayOf(InputFilter.LengthFilter(params.maxLength))
        }
        input.hint = params.placeholder
        params.placeholderStyle?.let { input.setHintTextColor(it.color.parseColor()) }
        val value = params.defaultValue ?: ""
        input.setText(value)
        val cursor = params.cursor
        // A cursor outside the text goes to its end: with hello, 9 or -1 both become 5.
        input.setSelection(if (cursor in 0..input.length()) cursor else input.length())

        params.style?.let { applyStyle(input, it) }
        // Zeroed after styling so the text is not inset within inputLayout.
        input.setPadding(0, 0, 0, 0)
        input.addTextChangedListener(InputWatcher(currentInputId, input))
        // Confirm sends height 0 with the cursor and text. Returning true consumes the action, and
        // the keyboard stays up only with confirmHold.
        input.setOnEditorActionListener { v, _, _ ->
            sendEvent("custom_event_onKeyboardConfirm", currentInputId, 0, (v as EditText).selectionStart, v.text.toString())
            if (!confirmHold) hideKeyboard(activity)
            true
        }

        // Only one native input exists at a time; the old one is removed before the new one
        // becomes currentEdit.
        inputLayout.removeAllViews()
        currentEdit = input
        inputLayout.addView(input, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        input.isFocusable = true
        input.isFocusableInTouchMode = true
        input.requestFocus()
        // Handler() binds to the calling thread's looper, so this must run on a thread that has
        // one; the keyboard is raised 200 ms after focus is requested.
        Handler().postDelayed({ showKeyboard(input) }, 200L)

        // The reply carries the id that later updateInput calls must match.
        pageCore.invokeCallbackHandler(callbackId, JSONObject().put("inputId", currentInputId).toString())
    }

    fun updateInput(paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "updateInput $paramsJson, $callbackId")
        if (paramsJson.isNullOrEmpty()) return
        // Parsed twice: the JSONObject only tells an absent value key from one set to null, which
        // Gson reads alike.
        val jsonParams = try {
            JSONObject(paramsJson)
        } catch (e: Exception) {
            null
        } ?: return
        val params = try {
            gSon.fromJson(paramsJson, UpdateInputParams::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        // Updates for any id other than the newest input are dropped.
        if (params.inputId != currentInputId) return

        params.adjustPosition?.let {
            activity.window.setSoftInputMode(
                if (it) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
        }
        params.confirmHold?.let { confirmHold = it }
        params.placeholderStyle?.let { currentEdit.setHintTextColor(it.color.parseColor()) }
        // A missing half falls back to what the last applyType stored, so sending only password
        // keeps the current type.
        if (params.type != null || params.password != null) {
            applyType(currentEdit, params.type ?: currentType, params.password ?: currentPassword)
        }
        // A null value clears the text. Without a cursor it goes to the end, e.g. abc gives 3.
        // This setText is reported through InputWatcher.
        if (jsonParams.has("value")) {
            val value = params.value ?: ""
            currentEdit.setText(value)
            val cursor = params.cursor ?: value.length
            currentEdit.setSelection(if (cursor in 0..currentEdit.length()) cursor else currentEdit.length())
        }
        params.style?.let {
            applyStyle(currentEdit, it)
            currentEdit.requestLayout()
        }
        pageCore.invokeCallbackHandler(callbackId, JSONObject().put("inputId", params.inputId).toString())
    }

    private fun imeAction(confirmType: String?): Int = when (confirmType) {
        "send" -> EditorInfo.IME_ACTION_SEND
        "search" -> EditorInfo.IME_ACTION_SEARCH
        "next" -> EditorInfo.IME_ACTION_NEXT
        "go" -> EditorInfo.IME_ACTION_GO
        else -> EditorInfo.IME_ACTION_DONE
    }

    /**
     * Stores type and password for updateInput. With password, the variation follows the class:
     * number gives TYPE_CLASS_NUMBER with TYPE_NUMBER_VARIATION_PASSWORD, while idcard or any
     * unknown type gets the text password variation.
     */
    private fun applyType(input: EditText, type: String?, password: Boolean) {
        currentType = type
        currentPassword = password
        var inputType = when (type) {
            "number" -> InputType.TYPE_CLASS_NUMBER
            "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            "idcard" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            else -> InputType.TYPE_CLASS_TEXT
        }
        if (password) {
            inputType = inputType or if (inputType and InputType.TYPE_CLASS_NUMBER != 0)
                InputType.TYPE_NUMBER_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        input.inputType = inputType
    }

    private fun applyStyle(input: EditText, style: com.syvonix.lib.applet.model.Style) {
        // Sizes and moves inputLayout itself, which the EditText fills; the cast needs inputLayout
        // to sit in a FrameLayout.
        val lp = inputLayout.layoutParams as FrameLayout.LayoutParams
        lp.width = activity.dipToPx(style.width)
        lp.height = activity.dipToPx(style.height)
        lp.leftMargin = activity.dipToPx(style.left)
        lp.topMargin = activity.dipToPx(style.top)
        lp.bottomMargin = activity.dipToPx(style.marginBottom)
        input.setTextColor(style.color.parseColor())
        input.textSize = style.fontSize
        input.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Two radii per corner, x then y, clockwise from the top left, as GradientDrawable
            // reads them.
            cornerRadii = floatArrayOf(
                activity.dipToPxFloat(style.borderTopLeftRadius.orZero()),
                activity.dipToPxFloat(style.borderTopLeftRadius.orZero()),
                activity.dipToPxFloat(style.borderTopRightRadius.orZero()),
                activity.dipToPxFloat(style.borderTopRightRadius.orZero()),
                activity.dipToPxFloat(style.borderBottomRightRadius.orZero()),
                activity.dipToPxFloat(style.borderBottomRightRadius.orZero()),
                activity.dipToPxFloat(style.borderBottomLeftRadius.orZero()),
                activity.dipToPxFloat(style.borderBottomLeftRadius.orZero()),
            )
            setColor(style.backgroundColor.parseColor())
        }
        input.gravity = when (style.textAlign) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    override fun onKeyboardHeightChanged(height: Int, type: Int) {
        // Heights are handled in dp; 0 means the keyboard closed.
        val heightDp = activity.px2dip(height).toInt()
        if (heightDp == 0) {
            // Only an input reported as shown is completed, once; shownInputId then returns to -1.
            if (shownInputId != -1L) {
                val cursor = currentEdit.selectionStart
                val value = currentEdit.text?.toString() ?: ""
                sendEvent("custom_event_onkeyboardheightchange", shownInputId, heightDp, cursor, value)
                // If a newer input took over meanwhile, inputLayout stays visible for it.
                if (shownInputId == currentInputId) {
                    inputLayout.visibility = View.GONE
                }
                sendEvent("custom_event_onKeyboardComplete", shownInputId, heightDp, cursor, value)
                shownInputId = -1L
            }
        } else if (currentInputId != -1L && currentEdit.hasFocus()) {
            // A rise counts only while the newest input has focus; every nonzero height resends
            // both the height and the show events.
            sendEvent("custom_event_onkeyboardheightchange", currentInputId, heightDp, currentEdit.selectionStart, currentEdit.text?.toString() ?: "")
            inputLayout.visibility = View.VISIBLE
            sendEvent("custom_event_onKeyboardShow", currentInputId, heightDp, null, null)
            shownInputId = currentInputId
        }
    }

    private fun sendEvent(eventName: String, inputId: Long, height: Int, cursor: Int?, value: String?) {
        val json = JSONObject()
            .put("inputId", inputId)
            .put("height", height)
            .putOpt("cursor", cursor)
            .putOpt("value", value)
        FinAppTrace.d(TAG, "$eventName : $json")
        pageCore.subscribeHandler(eventName, json.toString())
    }

    private inner class InputWatcher(private val inputId: Long, private val et: EditText) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        /**
         * Each edit is sent with the id given at construction. The initial setText in showKeyBoard
         * runs before this watcher is added, so it is not reported.
         */
        override fun afterTextChanged(s: Editable) {
            val json = JSONObject()
                .put("inputId", inputId)
                .put("value", s.toString())
                .put("cursor", et.selectionStart)
            pageCore.subscribeHandler("custom_event_setKeyboardValue", json.toString())
        }
    }

    private companion object {
        const val TAG = "InputManager"
    }
}
