/*
 * Holds a point with a unit direction, a length and an active flag; getAngle reads the heading
 * from the normalized direction, and translate shifts the origin in place.
 */
package com.sylatia.commonlib;

import android.graphics.PointF;

class DirectedPoint {
    private PointF origin;
    private PointF direction;
    private float length;
    private boolean active = false;

    public DirectedPoint(PointF origin, PointF direction, float length) {
        this.origin = origin;
        this.length = length;
        this.direction = direction;
        normalizeDirection();
    }

    /**
     * Scales direction to length 1, e.g. (3,4) becomes (0.6,0.8); a zero vector stays as is, and
     * the caller's PointF is changed in place.
     */
    private void normalizeDirection() {
        float len = (float)Math.sqrt(direction.x * direction.x + direction.y * direction.y);
        if (len > 0) {
            len = 1.0f / len;
            direction.x *= len;
            direction.y *= len;
        }
    }

    public float getAngle() {
        return (float)Math.atan2(direction.y, direction.x);
    }

    public boolean isActive() {
        return active;
    }

    public PointF getOrigin() {
        return origin;
    }

    public float getLength() {
        return length;
    }

    public void translate(float xt, float yt) {
        origin.x += xt;
        origin.y += yt;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
