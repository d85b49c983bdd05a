/*
 * A view that draws a burst of particles and advances it by one physics step on every onDraw,
 * invalidating itself until no particle is left. It draws nothing unless active is true; filling
 * particles and setting active are left to other code. When the last particle fades or shrinks
 * away, active drops to false and redrawing stops.
 */
package com.solvavo.solvavo.views;

import Q3.Particle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

public class FireworksView extends View {

    public final ArrayList<Particle> particles = new ArrayList<>();
    public final Random random = new Random();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean active = false;
    public final int[] colors = {
            android.graphics.Color.parseColor("#F59E0B"), // Gold
            android.graphics.Color.parseColor("#10B981"), // Green
            android.graphics.Color.parseColor("#00D2FF"), // Cyan
            android.graphics.Color.parseColor("#1677FF"), // Blue
            android.graphics.Color.parseColor("#FF007F") // Pink
    };

    public FireworksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active)
            return;

        boolean anyActive = false;
        // Walks backwards so that remove(i) only shifts elements that have already been visited.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);

            // Physics update
            p.vy += 0.15f; // gravity
            p.vx *= 0.98f;
            p.vy *= 0.98f;
            p.x += p.vx;
            p.y += p.vy;
            // Steps count draws, not elapsed time. Losing 5 alpha per step, a particle starting at
            // 255 is removed by its 51st step at the latest; losing 0.1 radius per step, one of
            // radius 3 lasts about 30 steps.
            p.alpha -= 5;
            p.radius -= 0.1f;

            if (p.alpha > 0 && p.radius > 0) {
                anyActive = true;
                paint.setColor(p.color);
                paint.setAlpha(p.alpha);
                canvas.drawCircle(p.x, p.y, p.radius, paint);
            } else {
                particles.remove(i);
            }
        }

        if (anyActive) {
            invalidate(); // next frame
        } else {
            active = false;
        }
    }
}
