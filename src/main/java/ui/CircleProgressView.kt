/*
 * Draws a ring-shaped countdown indicator: a filled disc, an arc whose sweep grows as progress
 * falls from 100, and the integer value centred as text. The view size flows through onSizeChanged
 * into updateBounds, which derives the square arc bounds, centre, stroke inset and text size that
 * onDraw reads. applyStyle changes the paints and then feeds the same path. restart replaces any
 * pending FrameCallback with a new one scheduled 16 ms later unless cancelled is set, and
 * animState holds the timing that setDuration resets.
 */
package ui

import ads.FrameCallback
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import app.icons.MediaIcons
import app.icons.Styleable
import model.ProgressStyle
import scheduling.Scheduler
import threading.MainThread
import util.DisplayUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class CircleProgressView(
    context: Context
) : View(context), Styleable {
    
    // 终止标记
    @JvmField
    val cancelled = AtomicBoolean(false)
    
    // 画笔
    @JvmField
    val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MediaIcons.shadowColor
        // With FILL, the full 360-degree drawArc in onDraw paints a solid disc behind the progress
        // arc.
        style = Paint.Style.FILL
    }
    
    @JvmField
    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MediaIcons.iconTint
        style = Paint.Style.STROKE
    }
    
    @JvmField
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = MediaIcons.iconTint
        style = Paint.Style.FILL
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    
    @JvmField
    val arcBounds = RectF()
    @JvmField
    val progressBounds = RectF()
    @JvmField
    var frameCallback: FrameCallback? = null
    @JvmField
    var progress = 100f
    @JvmField
    var listener: ProgressListener? = null
    @JvmField
    var onlyVisibleWork = false
    @JvmField
    var direction: Byte = -1
    @JvmField
    var centerX = 0f
    @JvmField
    var centerY = 0f
    @JvmField
    var strokeWidth = 0f
    @JvmField
    var value = 0

    @JvmField
    val animState = AnimationState()
    
    init {
        centerX = DisplayUtils.dpToPx(context, 54f).toFloat()
        centerY = DisplayUtils.dpToPx(context, 54f).toFloat()
        strokeWidth = DisplayUtils.dpToPx(context, 3f).toFloat()
        
        progressPaint.strokeWidth = strokeWidth
        
        animState.running = false
        animState.duration = 0L
        animState.elapsed = 0L
        animState.startTime = 0L
        
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        
        // Before layout, width and height are 0, so this collapses the bounds to a point and
        // replaces the centres set above; onSizeChanged recomputes them.
        updateBounds()
    }
    
    /**
     * 更新绑定边界
     */
    fun updateBounds() {
        val availableWidth = width - paddingLeft - paddingRight
        val availableHeight = height - paddingTop - paddingBottom
        
        // 确保圆环为正圆形
        val diameter = min(availableWidth, availableHeight)
        
        // Centres the square in the full view; for example, 200x120 with no padding gives diameter
        // 120, left 40 and top 0.
        val left = (width - diameter) / 2f
        val top = (height - diameter) / 2f
        val right = left + diameter
        val bottom = top + diameter
        
        arcBounds.set(left, top, right, bottom)
        centerX = arcBounds.centerX()
        centerY = arcBounds.centerY()
        
        // Half the stroke keeps the stroked arc inside arcBounds, since a stroke is centred on its
        // path.
        val inset = strokeWidth / 2
        progressBounds.set(
            arcBounds.left + inset, 
            arcBounds.top + inset,
            arcBounds.right - inset, 
            arcBounds.bottom - inset
        )

        val fontHeight = arcBounds.width() - strokeWidth * 2
        // 0.70710678118 is 1/√2, the side of a square that fits in a circle of that diameter,
        // scaled by 0.9; a 100 px ring with a 3 px stroke gives 94 × 0.7071 × 0.9 ≈ 59.8 px text.
        val textSize = (0.70710678118f * fontHeight * .9f)
        textPaint.textSize = textSize
    }
    
    /**
     * Only non-null style fields are applied, and the rest keep their current paint values;
     * updateBounds runs last because the stroke width changes the inset and the text size.
     */
    override fun applyStyle(style: ProgressStyle) {
        // Apply text style
        style.textStyle?.let { textStyle ->
            val typeface = Typeface.create(Typeface.DEFAULT, textStyle.weight)
            textPaint.typeface = typeface
        }
        
        // Apply track style
        style.trackColor?.let { trackPaint.color = it }
        
        // Apply progress style
        val strokePx = style.strokeWidth?.let {
            DisplayUtils.dpToPx(context, it)
        }
        
        strokePx?.let {
            strokeWidth = it.toFloat()
            progressPaint.strokeWidth = strokeWidth
        }
        
        style.progressColor?.let {
            progressPaint.color = it
        }

        updateBounds()
    }
    
    /**
     * 重绘动画效果
     */
    fun restart() {
        // Stops the current run and unschedules any pending callback first, so the old callback is
        // not left queued alongside a new one.
        animState.running = false
        frameCallback?.let {
            com.facebook.appevents.m_2.b(it, true)
            MainThread.handler.removeCallbacks(it)
        }
        frameCallback = null

        // When cancelled, the view is left stopped with frameCallback null.
        if (cancelled.get()) return

        animState.running = true
        animState.startTime = SystemClock.elapsedRealtime()
        val callback = FrameCallback(this, 3)
        frameCallback = callback
        // startTime was recorded just above, so elapsed time counts from this restart.
        Scheduler.schedule(callback, 16L)
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // Skips drawing before layout or when the value is 0.
        if (width == 0 || height == 0 || value == 0) {
            return
        }
        
        // The sweep grows as progress falls: progress 75 gives 360 - 270 = 90 degrees, times
        // direction, starting from 270 (the top).
        val progressAngle = direction * (360f - progress * 360f * 0.01f)
        
        // 绘制圆形背景
        canvas.drawArc(arcBounds, 0f, 360f, false, trackPaint)
        
        // 绘制进度
        canvas.drawArc(progressBounds, 270f, progressAngle, false, progressPaint)
        
        // 绘制文本
        val text = value.toString()
        val descent = textPaint.descent()
        val fontHeight = textPaint.ascent() + descent
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down to
        // centre the glyphs; ascent -30 and descent 8 put it 11 px below centerY.
        val textY = centerY - fontHeight / 2
        
        canvas.drawText(text, centerX, textY, textPaint)
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputes the geometry for the new size so onDraw uses current bounds.
        updateBounds()
    }
    
    fun setClockwise(clockwise: Boolean) {
        this.direction = if (clockwise) -1 else 1
    }
    
    fun setDuration(duration: Long) {
        animState.duration = duration
        // Resets elapsed and startTime so the new duration is measured from now.
        animState.elapsed = 0
        animState.startTime = SystemClock.elapsedRealtime()
    }
    
    fun setListener(listener: ProgressListener?) {
        this.listener = listener
    }
    
    fun setOnlyVisibleWork(onlyVisible: Boolean) {
        this.onlyVisibleWork = onlyVisible
    }
}
