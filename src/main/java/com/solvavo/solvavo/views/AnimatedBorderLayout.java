/*
 * A FrameLayout that draws a rounded-rectangle outline stroked with a sweep gradient, rotated by
 * rotationAngle around the rect's centre on each draw. The rect and the gradient are built in
 * onSizeChanged, so nothing is stroked with the gradient before the view has a size.
 * rotationAnimator runs from 0 to 360 over 4 s, repeating with a linear interpolator, but only
 * after startBorderAnimation is called; stopBorderAnimation cancels it. Sizes set from code are in
 * dp and converted by toPx, while XML attributes arrive already in pixels.
 */
package com.solvavo.solvavo.views;

import com.solvavo.solvavo.R;

import updates.DotUpdateListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class AnimatedBorderLayout extends android.widget.FrameLayout {

    public final Paint borderPaint;
    public final RectF borderRect;
    public float cornerRadius = 0f;
    public float borderWidth = 0f;
    /**
     * Angle in degrees, applied in onDraw around the centre of borderRect.
     */
    public float rotationAngle = 0f;
    public final ValueAnimator rotationAnimator;
    public SweepGradient gradient;
    public final Matrix gradientMatrix;

    // Default gradient colors
    public int[] gradientColors = new int[] {
            Color.parseColor("#00D2FF"), // Bright Cyan/Blue
            Color.parseColor("#1677FF"), // Electric Blue
            Color.parseColor("#F59E0B"), // Orange/Yellow Accent
            Color.parseColor("#00D2FF") // Bright Cyan/Blue
    };

    public AnimatedBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false); // Required for custom drawing in ViewGroups

        // The defaults are 1 dp and 12 dp. getDimension returns pixels, so XML values replace them
        // already converted.
        float defaultBW = toPx(1f);
        float defaultCR = toPx(12f);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedBorderLayout);
            defaultCR = typedArray.getDimension(R.styleable.AnimatedBorderLayout_cornerRadius, defaultCR);
            defaultBW = typedArray.getDimension(R.styleable.AnimatedBorderLayout_borderWidth, defaultBW);
            typedArray.recycle();
        }

        borderWidth = defaultBW;
        cornerRadius = defaultCR;

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        borderRect = new RectF();
        gradientMatrix = new Matrix();

        // Setup smooth continuous rotation animator
        rotationAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotationAnimator.setDuration(4000); // 4 seconds per rotation
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.addUpdateListener(new DotUpdateListener(2, this));
    }

    /**
     * Multiplies by screen density: at density 2.75, 12 dp gives 33 px.
     */
    public final float toPx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    public final void startBorderAnimation() {
        // The isRunning check keeps a second call from restarting the rotation at 0.
        if (rotationAnimator != null && !rotationAnimator.isRunning()) {
            rotationAnimator.start();
        }
    }

    public final void stopBorderAnimation() {
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // gradient stays null until onSizeChanged, so before the first layout the stroke uses the
        // paint's plain colour on an empty rect.
        if (gradient != null) {
            gradientMatrix.setRotate(rotationAngle, borderRect.centerX(), borderRect.centerY());
            gradient.setLocalMatrix(gradientMatrix);
        }

        // Draw rounded border
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float inset = borderWidth / 2f;
        // The stroke is centred on the rect, so half the border width keeps it flush with the
        // edges: a 100x50 px view with a 3 px border gives the rect (1.5,1.5)-(98.5,48.5).
        borderRect.set(inset, inset, w - inset, h - inset);

        // Create sweep gradient focused at the center
        gradient = new SweepGradient(w / 2f, h / 2f, gradientColors, null);
        // With null positions the four colours sit evenly at 0, 1/3, 2/3 and the full turn. The
        // first and last colours match, so the sweep has no seam where it wraps.
        borderPaint.setShader(gradient);
    }

    /**
     * Takes dp. borderRect is not rebuilt here, so the inset from the last size change stays in
     * place until the next one.
     */
    public void setBorderWidth(float widthDp) {
        this.borderWidth = toPx(widthDp);
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public void setCornerRadius(float radiusDp) {
        this.cornerRadius = toPx(radiusDp);
        invalidate();
    }

    /**
     * Before layout, when width or height is 0, only the array is stored and onSizeChanged builds
     * the gradient later. SweepGradient needs at least two colours and throws otherwise.
     */
    public void setGradientColors(int[] colors) {
        this.gradientColors = colors;
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            gradient = new SweepGradient(w / 2f, h / 2f, gradientColors, null);
            borderPaint.setShader(gradient);
        }
        invalidate();
    }
}
