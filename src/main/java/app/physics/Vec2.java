/*
 * Mutable 2D float vector whose arithmetic methods change this object in place and return it, so
 * calls chain, for example v.add(w).scale(2).
 */
package app.physics;

public class Vec2 {
    public float x;
    public float y;

    public Vec2() {
        this(0.0F, 0.0F);
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final Vec2 add(Vec2 v) {
        this.x += v.x;
        this.y += v.y;
        return this;
    }

    public final Vec2 scale(float a) {
        this.x *= a;
        this.y *= a;
        return this;
    }

    public final Vec2 negate() {
        this.x = -this.x;
        this.y = -this.y;
        return this;
    }

    public final Vec2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public final Vec2 copyFrom(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    /**
     * Returns void, so it cannot sit inside a chain.
     */
    public final void setZero() {
        this.x = 0.0F;
        this.y = 0.0F;
    }

    public final Vec2 subtract(Vec2 v) {
        this.x -= v.x;
        this.y -= v.y;
        return this;
    }

    @Override
    public final String toString() {
        // Prints as (x,y) with no space, for example (1.5,-2.0).
        return "(" + this.x + "," + this.y + ")";
    }
}
