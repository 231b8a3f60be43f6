package app.physics;

/**
 * Converts values between screen pixels and physics units.
 */
public class PhysicsUnits {
    /**
     * The default is 1/120 s per step.
     */
    public static float timeStep = 0.008333334F;

    public static float threshold = 0.1f;

    public static float density = 160.0f;

    /**
     * For example, y = 4 gives 2 × 2.86 + 2.2141 = 7.9341. A negative y gives NaN.
     */
    public static float computeCorrection(float y) {
        return MathUtils.squareRoot(y) * 2.8600001F + 2.2141f;
    }

    /**
     * Decides if a value is lower than a threshold
     *
     * @return true if value is lower than a threshold.
     */
    public static boolean isBelowThreshold(float value) {
        return value < threshold;
    }

    /**
     * Convert a value from physics units to pixels
     *
     * @param value in meters
     * @return value in pixels
     */
    public static float toPixels(float value) {
        return value * density;
    }

    /**
     * Convert a value from pixels to physics units
     *
     * @param value in pixels
     * @return value in meters
     */
    public static float toMeters(float value) {
        return value / density;
    }

    /**
     * Computes the number of pixels per meter from the screen density
     *
     * @param value screen density
     */
    public static void setDensity(float value) {
        // For example, a density of 3.0 gives 165.5 pixels per meter, and threshold becomes about
        // 0.000604. Density must be set before threshold is recomputed. Until this runs, threshold
        // stays at 0.1.
        density = value * 55.0f + 0.5f;
        // Recompute the global threshold value
        threshold = toMeters(0.1f);
    }

    /**
     * Sets the number of seconds between simulation iterations in physics world
     *
     * @param value seconds for time step
     */
    public static void setTimeStep(float value) {
        timeStep = value;
    }

}
