/*
 * Draws a loading ring as a custom View. It draws a full circle in one colour and a 100-degree arc
 * in another colour on top of it. Both colours come from the LVCircularRing styleable attributes.
 * onMeasure fixes the square side that onDraw uses. startAnim replaces any running ValueAnimator
 * with an endless one, which writes startAngle and redraws the view on every frame.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.renlalio.baselibrary.R

class LVCircularRing @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    /**
     * Fallback used when the layout leaves bgColor unset. Alpha 100 of 255 makes it
     * semi-transparent.
     */
    private var bgColor = Color.argb(100, 245, 245, 245)

    private var barColor = Color.argb(100, 245, 245, 245)

    /**
     * 控件宽度
     */
    private var mWidth = 0f

    private var mPadding = 0f

    /**
     * 画笔
     */
    private var mPaint: Paint? = null

    /**
     * Degrees where the arc begins. The animator writes it and onDraw reads it.
     */
    private var startAngle = 0f


    var valueAnimator: ValueAnimator? = null

    init {
        val arr = context.obtainStyledAttributes(attrs, R.styleable.LVCircularRing)
        bgColor = arr.getColor(R.styleable.LVCircularRing_bgColor, bgColor)

        barColor = arr.getColor(R.styleable.LVCircularRing_barColor, barColor)

        arr.recycle()
        initPaint()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Side of the square drawn into is the smaller measured dimension. For example, 200x120
        // gives 120. The ring sits at the top-left, so the extra width stays blank.
        mWidth = if (measuredWidth > measuredHeight) {
            measuredHeight.toFloat()
        } else {
            measuredWidth.toFloat()
        }

        // A 5-pixel inset keeps the 4-pixel stroke inside the square, because the stroke spreads 2
        // pixels to each side of its path.
        mPadding = 5.0f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mPaint!!.color = bgColor
        // This radius and the arc's RectF inset describe the same circle, so the arc lies exactly
        // over the background ring.
        canvas.drawCircle(mWidth / 2, mWidth / 2, mWidth / 2 - mPadding, mPaint!!)
        mPaint!!.color = barColor
        // Sweeps 100 degrees clockwise from startAngle. With useCenter false, only the stroke is
        // drawn and no wedge to the centre.
        canvas.drawArc(
            RectF(
                mPadding, mPadding,
                mWidth - mPadding, mWidth - mPadding
            ), startAngle, 100f, false, mPaint!!
        )
    }

    private fun initPaint() {
        mPaint = Paint()
        mPaint!!.isAntiAlias = true
        mPaint!!.style = Paint.Style.STROKE
        mPaint!!.strokeWidth = 4f
    }

    /**
     * 开始加载动画
     */
    fun startAnim() {
        // Stopping first prevents two animators from both driving startAngle.
        stopAnim()
        startViewAnim(0f, 1f, 1000)
    }

    /**
     * 结束加载动画
     */
    fun stopAnim() {
        // Does nothing when no animator was ever started.
        valueAnimator?.apply {
            clearAnimation()
            repeatCount = 1
            cancel()
            end()
        }
    }

    /**
     * @param startF 属性动画开始值
     * @param endF   属性动画结束值
     * @param time   动画时间
     *
     * @return 返回属性动画ValueAnimator
     */
    private fun startViewAnim(startF: Float, endF: Float, time: Long): ValueAnimator {
        val valueAnimator = ValueAnimator.ofFloat(startF, endF)
        this.valueAnimator = valueAnimator
        valueAnimator.duration = time
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.repeatMode = ValueAnimator.RESTART
        valueAnimator.addUpdateListener { animation ->
            startAngle = 360 * animation.animatedValue as Float
            invalidate()
        }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {})
        if (!valueAnimator.isRunning) {
            valueAnimator.start()
        }
        return valueAnimator
    }
}
