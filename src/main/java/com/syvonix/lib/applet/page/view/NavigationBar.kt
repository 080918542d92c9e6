/*
 * Shows a Toolbar with extra parts: a two-button capsule at the end, a small loading spinner, and
 * an optional centred title, all styled from FinAppState.finAppConfig.uiConfig. Each constructor
 * first builds the capsule and button background drawables from capsuleConfig, then calls
 * initViews. initViews inflates the button layout, routes clicks to moreClickListener and
 * closeClickListener, and adds the spinner and title view. It sizes and styles the capsule only
 * when a uiConfig is present. navigationStyle decides whether title, subtitle and background
 * colour reach the Toolbar: any value other than "default", including the initial null, blanks
 * them.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat

import app.applet.load.FinAppState

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig

import app.util.dipToPx
import app.util.viewDipToPx

import java.util.HashMap

class NavigationBar : Toolbar {

    /**
     * These lateinit views are assigned only in initViews, so calling any public method before a
     * constructor finishes throws UninitializedPropertyAccessException.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var titleView: TextView
    private lateinit var closeButton: ImageButton
    private lateinit var moreButton: ImageButton
    private lateinit var buttonDivider: View
    /**
     * Readable from outside but assigned only in initViews. initViews and updateButtonVisibility
     * resize it by changing its layout params in place.
     */
    lateinit var buttonContainer: RelativeLayout
        private set
    /**
     * These are full rounded rectangles with the configured corner radius and border.
     * setButtonStyle swaps between the light and dark one as the capsule background.
     */
    private lateinit var lightCapsuleBackground: GradientDrawable
    private lateinit var darkCapsuleBackground: GradientDrawable
    /**
     * These are pressed-state highlights for the halves of the capsule. cornerRadii is four x/y
     * pairs in the order top-left, top-right, bottom-right, bottom-left. moreBackground rounds
     * only its left corners and closeBackground only its right ones.
     */
    private lateinit var moreBackground: StateListDrawable
    private lateinit var closeBackground: StateListDrawable
    /**
     * Kotlin runs this initializer before any secondary constructor body, so the constructors can
     * already read it. It is read once per instance. A missing uiConfig or capsuleConfig falls
     * back to a default CapsuleConfig, so later config changes do not reach an existing bar.
     */
    val capsuleConfig =
            FinAppState.finAppConfig.uiConfig?.capsuleConfig ?: FinAppConfig.UIConfig.CapsuleConfig()

    /**
     * Created on the first findViewCached call. Kotlin's getOrPut treats a stored null as absent,
     * so an id that was not found is searched again on every call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Holds the last value given to setButtonStyle. Only "light" draws the light variant; every
     * other string, including this "dark" default, draws the dark one.
     */
    var mButtonStyle = "dark"

    /**
     * All three constructors share the same body, so a change to the drawables must be made in
     * each one.
     */
    constructor(context: Context) : super(context) {
        // The configured dimensions go through viewDipToPx, and its result is used as pixel values
        // for the radius and stroke width.
        lightCapsuleBackground = GradientDrawable().apply {
            setColor(capsuleConfig.capsuleBgLightColor)
            cornerRadius = viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderLightColor)
        }
        darkCapsuleBackground = GradientDrawable().apply {
            setColor(capsuleConfig.capsuleBgDarkColor)
            cornerRadius = viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderDarkColor)
        }
        moreBackground = StateListDrawable().apply {
            // StateListDrawable uses the first state set that matches, so the pressed grey entry
            // comes before the not-pressed one.
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f, 0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
                )
            })
            // The not-pressed entry has no fill colour and only a transparent stroke. At rest, the
            // capsule background behind it shows through.
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f, 0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
                )
            })
        }
        closeBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f
                )
            })
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f
                )
            })
        }
        // initViews must run after the drawables are assigned, because it installs moreBackground
        // and closeBackground and calls setButtonStyle.
        initViews(context)
    }

    /**
     * Same body as the single-argument constructor; this one passes the attributes from layout
     * inflation to Toolbar.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        lightCapsuleBackground = GradientDrawable().apply {
            setColor(capsuleConfig.capsuleBgLightColor)
            cornerRadius = viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderLightColor)
        }
        darkCapsuleBackground = GradientDrawable().apply {
            setColor(capsuleConfig.capsuleBgDarkColor)
            cornerRadius = viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderDarkColor)
        }
        moreBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f, 0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
                )
            })
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f, 0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
                )
            })
        }
        closeBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f
                )
            })
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f)
            })
        }
        initViews(context)
    }

    /**
     * Same body again; this one also forwards the default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        lightCapsuleBackground = GradientDrawable().apply {
            setColor(capsuleConfig.capsuleBgLightColor)
            cornerRadius = viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderLightColor)
        }
        darkCapsuleBackground = GradientDrawable().apply {
            setColor(capsuleConfig.capsuleBgDarkColor)
            cornerRadius = viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
            setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), capsuleConfig.capsuleBorderDarkColor)
        }
        moreBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f, 0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
                )
            })
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f, 0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat()
                )
            })
        }
        closeBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                setColor(Color.parseColor("#d9d9d9"))
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f
                )
            })
            addState(intArrayOf(-android.R.attr.state_pressed), GradientDrawable().apply {
                setStroke(viewDipToPx(capsuleConfig.capsuleBorderWidth), Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                        0f, 0f,
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(),
                        viewDipToPx(capsuleConfig.capsuleCornerRadius).toFloat(), 0f, 0f)
            })
        }
        initViews(context)
    }

    fun initViews(context: Context) {
        // This sets a black back arrow and the goBack listener before navigationStyle is known. It
        // also means a navigation button exists when setNavButtonBackground reads it further down.
        tintBackIcon(context, ContextCompat.getColor(context, android.R.color.black))
        // Inflating with a null parent drops any layout params from the layout's root. They are
        // replaced just below by Toolbar params that pin the buttons to the end and centre them
        // vertically.
        val v = LayoutInflater.from(context).inflate(R.layout.fin_applet_toolbar_button, null)
        addView(v, LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT).apply { gravity = GravityCompat.END or Gravity.CENTER_VERTICAL })
        buttonContainer = v.findViewById(R.id.rl_button_container)
        buttonDivider = v.findViewById(R.id.fl_button_divider)
        moreButton = v.findViewById<ImageButton>(R.id.btn_more).apply {
            setOnClickListener {
                // The listener property is read at click time, so it can be assigned after
                // construction. While it is null, a click does nothing.
                moreClickListener?.onClick(it)
            }
        }
        closeButton = v.findViewById<ImageButton>(R.id.btn_close).apply {
            setOnClickListener {
                closeClickListener?.onClick(it)
            }
        }

        progressBar = ProgressBar(context).apply {
            indeterminateDrawable = ContextCompat.getDrawable(context, R.drawable.fin_applet_anim_navigation_loading)
        }
        // A single 20dp value is used for the spinner's width, its height, and its gap from the
        // right edge.
        val size = context.dipToPx(20)

        addView(progressBar, LayoutParams(size, size).apply {
            gravity = GravityCompat.END
            rightMargin = size
        })
        // The spinner starts hidden; showProgress and hideProgress only switch its visibility.
        hideProgress()
        titleView = TextView(context).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            maxWidth = context.dipToPx(160)
            ellipsize = TextUtils.TruncateAt.END
            // The int-only setTextAppearance needs API 23, so older devices use the overload that
            // takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
            } else {
                setTextAppearance(context, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
            }
        }
        addView(titleView,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER })

        // Without a uiConfig, this block is skipped. The capsule keeps the inflated layout's
        // sizes, images and backgrounds, and the title view stays visible. isCustomTitleShown then
        // returns false, so titles go to the Toolbar's own title instead.
        FinAppState.finAppConfig.uiConfig?.let { cfg ->
            setNavButtonBackground(cfg)
            // This uses the same test as isCustomTitleShown. The custom title view is visible
            // exactly when setTitle writes to it.
            if (isTitleCentered(cfg)) {
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }
            setTitleTextAppearance(cfg)
            (buttonContainer.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = viewDipToPx(capsuleConfig.capsuleWidth)
                height = viewDipToPx(capsuleConfig.capsuleHeight)
                setMarginEnd(viewDipToPx(capsuleConfig.capsuleRightMargin))
            }
            buttonContainer.requestLayout()
            (moreButton.layoutParams as FrameLayout.LayoutParams).apply {
                width = viewDipToPx(capsuleConfig.moreBtnWidth)
                // moreBtnWidth sets both width and height, so the button is square. For example, a
                // value of 24 gives a 24dp by 24dp button.
                height = viewDipToPx(capsuleConfig.moreBtnWidth)
                setMarginStart(viewDipToPx(capsuleConfig.moreBtnLeftMargin))
            }
            moreButton.requestLayout()
            // The !! throws if the inflated layout has no fl_more view.
            findViewCached<FrameLayout>(R.id.fl_more)!!.background = moreBackground
            (closeButton.layoutParams as FrameLayout.LayoutParams).apply {
                width = viewDipToPx(capsuleConfig.closeBtnWidth)
                // closeBtnWidth is also used for the height, so the close button is square too.
                height = viewDipToPx(capsuleConfig.closeBtnWidth)
                setMarginStart(viewDipToPx(capsuleConfig.closeBtnLeftMargin))
            }
            closeButton.requestLayout()
            findViewCached<FrameLayout>(R.id.fl_close)!!.background = closeBackground
            // The capsule always starts in the dark style. Callers switch it later through
            // setButtonStyle.
            setButtonStyle("dark")
        }
    }

    /**
     * Only runs when the config asks to clear the navigation button background. Toolbar keeps that
     * button in a private field, so the code reads the field by name. If the field is missing,
     * unreadable or not an ImageButton, the error is logged or skipped and the background stays.
     */
    private fun setNavButtonBackground(cfg: FinAppConfig.UIConfig) {
        if (cfg.isClearNavigationBarNavButtonBackground) {
            var navButtonView: ImageButton? = null
            // Toolbar does not expose its navigation button, so it is read through reflection.
            try {
                val field = Toolbar::class.java.getDeclaredField("mNavButtonView")
                field.isAccessible = true
                val view = field.get(this)
                if (view is ImageButton) {
                    navButtonView = view
                }
            } catch (e: Exception) {
                Log.e("View", "setNavigationButton", e)
            }
            navButtonView?.background = null
        }
    }

    private fun setTitleTextAppearance(cfg: FinAppConfig.UIConfig) {
        // Zero or negative ids are ignored. A positive style is applied to the custom title view
        // and to the Toolbar's built-in title, so either title path uses it.
        if (cfg.navigationBarTitleTextAppearance > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleView.setTextAppearance(cfg.navigationBarTitleTextAppearance)
            } else {
                titleView.setTextAppearance(context, cfg.navigationBarTitleTextAppearance)
            }
            setTitleTextAppearance(context, cfg.navigationBarTitleTextAppearance)
        }
    }

    /**
     * Only CENTER or CENTER_HORIZONTAL count as centred. For example, Gravity.START gives false,
     * which hides titleView and routes titles to the Toolbar.
     */
    fun isTitleCentered(cfg: FinAppConfig.UIConfig): Boolean {
        return cfg.navigationBarTitleTextLayoutGravity == Gravity.CENTER
                || cfg.navigationBarTitleTextLayoutGravity == Gravity.CENTER_HORIZONTAL
    }

    /**
     * Any assignment other than "default", including null, removes the navigation icon and its
     * listener. Assigning "default" does not restore them. Until "default" is set, the title,
     * subtitle and background overrides below blank their input.
     */
    var navigationStyle: String? = null
        set(value) {
            field = value
            if (!isDefaultNavigationStyle()) {
                refreshNavigationIcon(true)
            }
        }

    fun isDefaultNavigationStyle() = "default" == navigationStyle

    /**
     * With true, the icon and listener are always cleared. With false, they are cleared unless
     * uiConfig has isAlwaysShowBackInDefaultNavigationBar set; then the current icon is left as it
     * is.
     */
    fun refreshNavigationIcon(customNavigation: Boolean) {
        if (customNavigation) {
            navigationIcon = null
            setNavigationOnClickListener(null)
        } else {
            val cfg = FinAppState.finAppConfig.uiConfig
            if (cfg != null && cfg.isAlwaysShowBackInDefaultNavigationBar) {
                return
            }
        }
        navigationIcon = null
        setNavigationOnClickListener(null)
    }

    var moreClickListener: View.OnClickListener? = null
    var closeClickListener: View.OnClickListener? = null

    fun tintBackIconConditionally(context: Context, @ColorInt tint: Int, force: Boolean) {
        // tintBackIcon installs a new arrow. Without this check, a non-default style would get
        // back the icon that the navigationStyle setter removed; force skips the check.
        if (force) {
            tintBackIcon(context, tint)
        } else if (isDefaultNavigationStyle()) {
            tintBackIcon(context, tint)
        }
    }

    fun tintBackIcon(context: Context, @ColorInt tint: Int) {
        // mutate gives this icon its own drawable state, so the colour filter does not change
        // other users of the same resource. SRC_IN paints the arrow's shape in the tint colour.
        navigationIcon = ContextCompat.getDrawable(context, R.drawable.fin_applet_ic_arrow_back)?.mutate()?.apply {
            colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        }
        // This replaces any earlier navigation listener, including the null that
        // refreshNavigationIcon set.
        setNavigationOnClickListener { goBack(it.context) }
    }

    /**
     * This unwraps nested ContextWrappers until it finds an Activity. For example, a theme wrapper
     * around an Activity takes one recursive step. A context chain with no Activity does nothing.
     */
    fun goBack(context: Context) {
        when (context) {
            is Activity -> context.onBackPressed()
            is ContextWrapper -> goBack(context.baseContext)
        }
    }

    override fun setSubtitle(resId: Int) {
        // Outside the default style, the subtitle is set to an empty string rather than left
        // unchanged, so earlier text is cleared.
        if (isDefaultNavigationStyle()) {
            super.setSubtitle(resId)
        } else {
            super.setSubtitle("")
        }
    }

    override fun setSubtitle(subtitle: CharSequence) {
        if (isDefaultNavigationStyle()) {
            super.setSubtitle(subtitle)
        } else {
            super.setSubtitle("")
        }
    }

    override fun setTitle(resId: Int) {
        // In the default style, the title goes to the custom title view when it is shown and to
        // the Toolbar otherwise. Any other style blanks the Toolbar title and leaves titleView
        // alone.
        if (isDefaultNavigationStyle()) {
            if (isCustomTitleShown()) {
                titleView.setText(resId)
            } else {
                super.setTitle(resId)
            }
        } else {
            super.setTitle("")
        }
    }

    /**
     * Same routing as the resource-id overload, for text values.
     */
    override fun setTitle(title: CharSequence) {
        if (isDefaultNavigationStyle()) {
            if (isCustomTitleShown()) {
                titleView.text = title
            } else {
                super.setTitle(title)
            }
        } else {
            super.setTitle("")
        }
    }

    /**
     * Returns false when there is no uiConfig. It matches the visibility that initViews gave
     * titleView.
     */
    fun isCustomTitleShown(): Boolean {
        return FinAppState.finAppConfig.uiConfig?.let {
            return@let isTitleCentered(it)
        }
                ?: false
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * This also tints the navigation icon currently installed. A later tintBackIcon call replaces
     * that icon with one tinted by its own argument.
     */
    override fun setTitleTextColor(@ColorInt color: Int) {
        super.setTitleTextColor(color)
        titleView.setTextColor(color)
        navigationIcon?.setColorFilter(
                PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        )
    }

    /**
     * Outside the default style, every requested colour is replaced by transparent.
     */
    override fun setBackgroundColor(@ColorInt color: Int) {
        if (isDefaultNavigationStyle()) {
            super.setBackgroundColor(color)
        } else {
            super.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    @Keep
    fun setButtonColorFilter(@ColorInt color: Int) {
        moreButton.setColorFilter(color)
        closeButton.setColorFilter(color)
    }

    @Keep
    fun setButtonContainerColor(@ColorInt color: Int) {
        // The colour filter is placed on the divider's current background drawable, and SRC mode
        // replaces its pixels with the given colour. A null background would throw here.
        buttonDivider.background.setColorFilter(color, PorterDuff.Mode.SRC)
    }

    // The configured light divider colour is applied whatever colour is passed in.
    @Keep
    fun setButtonDividerColor(@ColorInt color: Int) {
        buttonDivider.setBackgroundColor(capsuleConfig.capsuleDividerLightColor)
    }

    fun clearButtonColorFilter() {
        moreButton.clearColorFilter()
        closeButton.clearColorFilter()
    }

    fun setButtonStyle(type: String) {
        // The raw value is stored even when it is not "light" or "dark". For example, "Light" is
        // stored as given but is drawn with the dark style.
        mButtonStyle = type
        when (type) {
            "light" -> {
                buttonContainer.background = lightCapsuleBackground
                // Divider colour and button images come from capsuleConfig, so each style gets its
                // own images.
                buttonDivider.setBackgroundColor(capsuleConfig.capsuleDividerLightColor)
                moreButton.setImageResource(capsuleConfig.moreLightImage)
                closeButton.setImageResource(capsuleConfig.closeLightImage)
            }
            else -> {
                buttonContainer.background = darkCapsuleBackground
                buttonDivider.setBackgroundColor(capsuleConfig.capsuleDividerDarkColor)
                moreButton.setImageResource(capsuleConfig.moreDarkImage)
                closeButton.setImageResource(capsuleConfig.closeDarkImage)
            }
        }
    }

    /**
     * The width is recomputed on every call, so the visibility can be switched back and forth
     * without drift. The height is never changed here.
     */
    fun updateButtonVisibility(enableMoreButton: Boolean, enableCloseButton: Boolean) {
        val params = buttonContainer.layoutParams
        when {
            // Both buttons shown means the full capsule width plus the divider between them.
            enableMoreButton && enableCloseButton -> {
                moreButton.visibility = View.VISIBLE
                closeButton.visibility = View.VISIBLE
                buttonDivider.visibility = View.VISIBLE
                params.width = viewDipToPx(capsuleConfig.capsuleWidth)
            }
            // With one button, the capsule is half the configured width. For example, a
            // capsuleWidth of 88 gives 44 before conversion to pixels. The divider is hidden
            // because nothing sits beside the button.
            enableMoreButton -> {
                moreButton.visibility = View.VISIBLE
                closeButton.visibility = View.GONE
                buttonDivider.visibility = View.GONE
                params.width = viewDipToPx(capsuleConfig.capsuleWidth / 2)
            }
            enableCloseButton -> {
                moreButton.visibility = View.GONE
                closeButton.visibility = View.VISIBLE
                buttonDivider.visibility = View.GONE
                params.width = viewDipToPx(capsuleConfig.capsuleWidth / 2)
            }
            else -> {
                moreButton.visibility = View.GONE
                closeButton.visibility = View.GONE
                buttonDivider.visibility = View.GONE
                buttonContainer.layoutParams.width = 0
            }
        }
        // The layout params were changed in place, so a new layout pass is needed for the new
        // width to show.
        buttonContainer.requestLayout()
    }

    /**
     * Looks the id up in this toolbar's view tree and caches the result by id. A cached view is
     * returned even if it is later removed. The cast to T is unchecked, so a wrong type fails only
     * where the result is used.
     */
    fun <T : View> findViewCached(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!!.getOrPut(id) {
            findViewById(id)
        } as T?
    }

}
