/*
 * Draws a loading indicator of three dim white dots plus one opaque pill that spans from one dot
 * toward another. onDraw places the pill from phase, startIndex and endIndex. Attaching creates a
 * 700 ms ValueAnimator from 0 to 1, and the animator's update and lifecycle listeners and the
 * ElapsedTimeTicker each receive this view. Detaching cancels the animator and removes the pending
 * ticker callback, so nothing outlives the window.
 */
package com.solvavo.solvavo.loading;

import tasks.ElapsedTimeTicker;

import animators.DotAnimatorListener;

import updates.DotUpdateListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PillDotLoadingView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sizes are converted from dp to pixels once in the constructor; at density 2 they are 24, 72
     * and 60.
     */
    public final float dotDiameter;
    public final float pillWidth;
    public final float dotSpacing;

    public static final int START_INDEX = 0;
    /**
     * onDraw uses these to index the three dot positions, so each must stay within 0..2.
     */
    public int startIndex = 1;
    public int endIndex = 2;
    public float phase = 0f;  // 0-1: expand (0-0.5), contract stretched (0.5-1)
    public ValueAnimator animator;

    /**
     * Passed to removeCallbacks, so it is a Runnable posted to this view; it is removed on both
     * attach and detach.
     */
    public final ElapsedTimeTicker refreshTask = new ElapsedTimeTicker(8, this);

    public final RectF bounds = new RectF();

    public PillDotLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);

        float density = getResources().getDisplayMetrics().density;
        dotDiameter = 12f * density;
        pillWidth = 36f * density;
        dotSpacing = 30f * density;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Cancel any pending refresh
        removeCallbacks(refreshTask);

        // Stop any existing animator
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // Start animator with a 700 ms cycle
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(700);
        // Eases in and out, so the pill moves slowly near the dots and fastest mid-cycle.
        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(new DotUpdateListener(0, this));

        animator.addListener(new DotAnimatorListener(1, this));

        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stop refresh callback
        removeCallbacks(refreshTask);

        // Stop and clean up animator
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        super.onDetachedFromWindow();
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = dotDiameter / 2f;

        float[] cx_pos = {cx - dotSpacing, cx, cx + dotSpacing};

        paint.setColor(Color.WHITE);

        // PASS 1: draw base (dim) dots
        paint.setAlpha(102); // dim alpha
        for (int i = 0; i < cx_pos.length; i++) {
            canvas.drawCircle(cx_pos[i], cy, r, paint);
        }

        // PASS 2: draw the traveling pill: start (from) -> move to end (to)
        float fromX = cx_pos[startIndex];
        float toX   = cx_pos[endIndex];
        float pillHalf = pillWidth / 2f;

        // dir: +1 if to > from, -1 otherwise
        float dir = Math.signum(toX - fromX);

        float left, right;
        // phase < 0.5 => stretch the leading edge toward the target dot
        if (phase < 0.5f) {
            float t = (phase / 0.5f); // 0..1
            if (dir > 0) {
                // moving right
                left = fromX - pillHalf;
                right = fromX + pillHalf + (toX - fromX) * t;
            } else {
                // moving left
                right = fromX + pillHalf;
                left  = fromX - pillHalf + (toX - fromX) * t;
            }
        } else {
            // phase >= 0.5 => pull the trailing edge up to the target dot
            float local = (phase - 0.5f) / 0.5f; // 0..1
            if (dir > 0) {
                // moving right
                left  = fromX - pillHalf + (toX - fromX) * local;
                right = toX + pillHalf;
            } else {
                // moving left
                right = fromX + pillHalf + (toX - fromX) * local;
                left  = toX - pillHalf;
            }
        }

        paint.setAlpha(255);
        // The pill is as tall as a dot, and radius r rounds its ends fully.
        bounds.set(left, cy - r, right, cy + r);
        canvas.drawRoundRect(bounds, r, r, paint);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width covers a pill centred on either outer dot; at density 2 that is 120 + 72 = 192
        // plus padding. The height uses the larger of dot and pill sizes, which is 72.
        // resolveSizeAndState then applies the parent's constraint.
        int desiredWidth = (int) (dotSpacing * 2 + pillWidth + getPaddingLeft() + getPaddingRight());
        int desiredHeight = (int) (Math.max(dotDiameter, pillWidth) + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(
                resolveSizeAndState(desiredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(desiredHeight, heightMeasureSpec, 0)
        );
    }
}
