/*
 * Renders a cover's label in one TextView and fits its line height into the cover's box.
 * onParamsChanged copies the label's text, wrapping, size, spacing, alignment, color and weight
 * onto the view. It then caps the requested line height at the box height divided by the number of
 * lines the text needs at the box width, counted by getTextLineCount. Any gap between that height
 * and the font height becomes extra line spacing. onAttached must have added the view first,
 * because the layoutParams cast depends on addView.
 */
package app.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import app.util.numberToPx
import app.util.orZero
import app.util.parseColor
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * 封面--文字
 */
class TextCoverAdapter(
    context: Context,
    iCover: CoverView3<TextCoverAdapter>,
    coverView: FrameLayout
) : CoverAdapter(context, iCover, coverView) {

    /**
     * Created once and restyled in place on each params change. It starts as single-line.
     */
    private val textView: TextView by lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    override fun onParamsChanged(coverParams: CoverParams) {
        textView.includeFontPadding = false

        // A null label leaves the view exactly as it was.
        cover.coverParams.label?.let {
            textView.text = it.content.orEmpty()
            if (it.whiteSpace == "nowrap") {
                textView.isSingleLine = true
                textView.maxLines = 1
            } else {
                textView.isSingleLine = false
                textView.maxLines = Int.MAX_VALUE
            }
            // The setter takes sp, but the getter returns px. So letterSpacing becomes ems, for
            // example 2 / 28 px ≈ 0.071 em. The > 0 check avoids dividing by zero.
            textView.textSize = it.fontSize.orZero().toFloat()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && textView.textSize > 0) {
                textView.letterSpacing =
                    it.letterSpacing.orZero().toFloat() / textView.textSize
            }

            // Any value other than center, right or left falls back to START.
            val textAlign = when (it.textAlign) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                "left" -> Gravity.START
                else -> Gravity.START
            }
            // Sets both the text gravity and the view's gravity inside its FrameLayout parent.
            textView.gravity = textAlign
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = textAlign
            textView.setTextColor(it.color.parseColor())

            textView.typeface = if (it.fontWeight == "bold") {
                Typeface.DEFAULT_BOLD
            } else {
                Typeface.DEFAULT
            }

            val lineHeight = it.lineHeight
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Turns off fallback line spacing so lines using fallback fonts do not grow past
                // the height set below.
                textView.isFallbackLineSpacing = false
            }
            val spacingExtra = textView.lineSpacingExtra
            val spacingMultiplier = textView.lineSpacingMultiplier
            // The font's recommended line spacing in px, taken at the text size set above.
            val fontHeight = textView.paint.getFontMetricsInt(null)
            var newlineHeight = lineHeight?.numberToPx(context).orZero()
            // For example, a 100 px box with no padding and text that wraps to 3 lines gives 100 /
            // 3 = 33 px. A width or height below 1, zero lines, or a negative result falls back to
            // newlineHeight, which means no cap.
            val maxLineHeight = cover.coverParams.position?.let { position ->
                val width = position.width.orZero().numberToPx(context)
                val height = position.height.orZero().numberToPx(context)
                if (width >= 1 && height >= 1) {
                    val topPadding = textView.paddingTop
                    val bottomPadding = textView.paddingBottom
                    // Capped at maxLines, so nowrap text counts as one line even if it would wrap.
                    val lineCount = textView.getTextLineCount(width).coerceAtMost(textView.maxLines)
                    FinAppTrace.d("CoverViewAdapter", "getMaxLineHeight lineCount: $lineCount")

                    if (lineCount >= 1) {
                        ((height - topPadding - bottomPadding) / lineCount).takeIf { it >= 0 }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } ?: newlineHeight
            if (newlineHeight > maxLineHeight) {
                newlineHeight = maxLineHeight
            }
            FinAppTrace.d(
                "CoverViewAdapter",
                "newlineHeight: $newlineHeight, maxLineHeight: $maxLineHeight" +
                    " spacingExtra: $spacingExtra, lineSpacingMultiplier: $spacingMultiplier," +
                    " fontHeight: $fontHeight"
            )
            // For example, newlineHeight 40, fontHeight 33 and multiplier 1 give add 7 px. Only a
            // positive gap is applied, so a line height below the font height never shrinks lines.
            val add = newlineHeight - fontHeight * spacingMultiplier
            if (add > 0) {
                FinAppTrace.d(
                    "CoverViewAdapter",
                    "setLineSpacing add: $add, lineSpacingMultiplier: $spacingMultiplier"
                )
                textView.setLineSpacing(add, spacingMultiplier)
            }
        }
    }

    /**
     * Also assigns the FrameLayout.LayoutParams that onParamsChanged casts.
     */
    override fun onAttached(contentView: FrameLayout) {
        // 文字封面默认铺满整个容器
        contentView.addView(textView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }
}

/**
 * Lays the text out at the given width and returns how many lines it takes.
 */
private fun TextView.getTextLineCount(width: Int): Int {
    // Compound paddings are removed so the width matches the text area of the TextView.
    val availableWidth = width - compoundPaddingLeft - compoundPaddingRight
    // The builder copies the view's own wrapping settings so the count matches what the view will
    // draw. Before M, the older constructor is used with the same core values.
    val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val builder = StaticLayout.Builder.obtain(text, 0, text.length, paint, availableWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setBreakStrategy(breakStrategy)
            .setHyphenationFrequency(hyphenationFrequency)
            .setMaxLines(if (maxLines == -1) Int.MAX_VALUE else maxLines)
        // Justification is available only from O onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setJustificationMode(justificationMode)
        }
        // Ellipsizing is copied only for non-editable text, which has no keyListener.
        if (ellipsize != null && keyListener == null) {
            builder.setEllipsize(ellipsize).setEllipsizedWidth(availableWidth)
        }
        builder.build()
    } else {
        StaticLayout(
            text, 0, text.length, paint, availableWidth,
            Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
            lineSpacingExtra, includeFontPadding, ellipsize, availableWidth
        )
    }
    // With maxLines set, this count never exceeds maxLines.
    return layout.lineCount
}
