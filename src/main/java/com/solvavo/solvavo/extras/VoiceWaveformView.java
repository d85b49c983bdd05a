/*
 * Draws a seek-bar-like row of rounded bars with pseudo-random heights. Bars to the left of the
 * progress fraction take the played color and the rest take the unplayed color. Heights come from
 * a Random seeded explicitly, so equal seeds give equal patterns. onDraw refits barCount to the
 * width and reseeds with that count, so a given width always shows the same waveform. Touches map
 * the x position to progress and report it through the SeekBarChangeListener.
 */
package com.solvavo.solvavo.extras;

import seekbar.SeekBarChangeListener;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class VoiceWaveformView extends View {
    public final Paint paint;
    public final RectF barRect = new RectF();

    /**
     * After each generateWaveform its length equals barCount, which onDraw relies on when
     * indexing.
     */
    public float[] amplitudes;       // 0f..1f per bar
    public int barCount = 28;        // adapted to the view width in onDraw
    public final float barWidth = 3.5f;       // dp (converted in onDraw)
    public final float barGap = 2.5f;         // dp
    /**
     * setProgress keeps this within 0..max.
     */
    public int progress = 0;
    public int max = 100;
    public int playedColor = 0xFF1B74E4;
    public int unplayedColor = 0xFFCBD5E1; // light gray
    public SeekBarChangeListener seekListener;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; ACTION_MOVE updates progress
     * only while it is set.
     */
    public boolean touching = false;

    public VoiceWaveformView(Context c, AttributeSet a) {
        super(c, a);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Seed 0 with the initial count of 28 until the first onDraw replaces the pattern with one
        // fitted to the width.
        generateWaveform(0);
    }

    // --- Public API similar to SeekBar ---
    public void setProgress(int progress) {
        // Clamps and redraws; with max 100, -5 becomes 0 and 150 becomes 100.
        if (progress < 0) progress = 0;
        if (progress > max) progress = max;
        this.progress = progress;
        invalidate();
    }

    public int getProgress() { return progress; }

    /**
     * Stores the value without re-clamping the current progress or redrawing.
     */
    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() { return max; }

    public void setPlayedColor(int color) { playedColor = color; invalidate(); }
    public void setUnplayedColor(int color) { unplayedColor = color; invalidate(); }

    public void setOnSeekBarChangeListener(SeekBarChangeListener l) { seekListener = l; }

    public final void generateWaveform(long seed) {
        Random rnd = new Random(seed);
        amplitudes = new float[barCount];
        for (int i = 0; i < barCount; i++) {
            // nextFloat is in [0,1), so each amplitude lies in [0.2,1.0) and no bar collapses to
            // nothing.
            float base = 0.2f + rnd.nextFloat() * 0.8f; // 0.2..1.0
            amplitudes[i] = base;
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;

        float density = getResources().getDisplayMetrics().density;
        float barW = barWidth * density;
        float gap  = barGap * density;

        // Adapt the bar count to the width
        int possibleBars = (int) ((w + gap) / (barW + gap));
        if (possibleBars > 0 && possibleBars != barCount) {
            barCount = possibleBars;
            generateWaveform(barCount);
        }

        // Center bars horizontally
        float totalWidth = barCount * barW + (barCount - 1) * gap;
        // Continuing the example, the total is 25*7 + 24*5 = 295, so startX = 2.5 and the leftover
        // space splits evenly on both sides.
        float startX = (w - totalWidth) / 2f;

        // Map progress to number of played bars
        int playedBars = (int) (((float) progress / max) * barCount);

        for (int i = 0; i < barCount; i++) {
            float amp = amplitudes[i];
            float bh = h * amp;
            // The bar height is a fraction of the view height, centred vertically.
            float top = (h - bh) / 2f;
            float left = startX + i * (barW + gap);
            barRect.set(left, top, left + barW, top + bh);

            paint.setColor(i < playedBars ? playedColor : unplayedColor);
            // A corner radius of half the bar width gives each bar fully rounded ends.
            canvas.drawRoundRect(barRect, barW / 2f, barW / 2f, paint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        int w = getWidth();
        if (w == 0) return false;
        // x can fall outside the view while dragging, so the ratio is clamped; x 150 of w 300 with
        // max 100 gives progress 50.
        float ratio = x / w;
        if (ratio < 0f) ratio = 0f;
        if (ratio > 1f) ratio = 1f;
        int newProgress = (int) (ratio * max);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                setProgress(newProgress);
                if (seekListener != null) seekListener.onProgressChanged(newProgress);
                // Stops ancestors such as a scrolling container from taking the gesture during the
                // drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    setProgress(newProgress);
                    if (seekListener != null) seekListener.onProgressChanged(newProgress);
                    return true;
                }
                break;
            // These end the drag and consume the event without notifying the listener.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                return true;
        }
        // An ACTION_MOVE without a prior ACTION_DOWN, and any other action, falls through to
        // View's default handling.
        return super.onTouchEvent(event);
    }

}
