/*
 * Draws a confetti burst. setOrigin seeds 80 particles at one point with random directions and
 * stroke lengths. Each onDraw paints every active particle as a rounded line, moves it 10 px along
 * its angle and retires it once it is clear of the view. Drawing reschedules itself only while at
 * least one particle is still active.
 */
package com.sylatia.commonlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Confetti: setOrigin starts a burst of DirectedPoints from that point. Each frame draws every
 * point as a short stroke in the set colour and moves it along its direction, until it leaves the
 * view.
 */
public class ParticleView extends View {
    private static final int PARTICLES = 80;
    private static final float SPEED = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<DirectedPoint> points = new ArrayList<>();
    private final Random random = new Random();

    public ParticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Six density-independent pixels, for example 12 px on a density-2 screen.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setOrigin(PointF origin) {
        points.clear();
        for (int i = 0; i < PARTICLES; i++) {
            // Each direction component lies in [-1, 1) and each length in [10, 30) px.
            DirectedPoint point = new DirectedPoint(new PointF(origin.x, origin.y),
                    new PointF(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1),
                    10 + random.nextFloat() * 20);
            point.setActive(true);
            points.add(point);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean moving = false;
        for (DirectedPoint point : points) {
            if (!point.isActive()) {
                continue;
            }
            PointF at = point.getOrigin();
            float dx = (float) Math.cos(point.getAngle());
            float dy = (float) Math.sin(point.getAngle());
            float length = point.getLength();
            canvas.drawLine(at.x, at.y, at.x + dx * length, at.y + dy * length, paint);
            point.translate(dx * SPEED, dy * SPEED);
            // The bounds are widened by the stroke length: with a width of 1080 and a length of
            // 20, a point stays active while -20 < x < 1100.
            point.setActive(at.x > -length && at.y > -length
                    && at.x < getWidth() + length && at.y < getHeight() + length);
            moving |= point.isActive();
        }
        if (moving) {
            postInvalidateOnAnimation();
        }
    }
}
