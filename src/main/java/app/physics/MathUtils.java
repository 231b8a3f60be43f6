/*
 * Float helpers for absolute value, minimum and square root, the last computed in double through
 * StrictMath.
 */
package app.physics;

public class MathUtils {
    public static float absoluteValue(float v) {
        return v > 0.0F ? v : -v;
    }

    public static float minimum(float x, float y) {
        return x < y ? x : y;
    }

    public static float squareRoot(float x) {
        return (float) StrictMath.sqrt((double) x);
    }
}
