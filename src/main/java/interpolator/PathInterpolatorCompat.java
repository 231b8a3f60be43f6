/*
 * Creates Interpolators backed by the platform PathInterpolator, either from two cubic Bezier
 * control points or from a Path. Both create overloads delegate to the nested Api21Impl, whose
 * quadratic variant is reachable only directly.
 */
package interpolator;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * Helper for creating an interpolator based on a path.
 */
public final class PathInterpolatorCompat {

    /**
     * The two control points shape a curve that runs from (0,0) to (1,1).
     */
    public static Interpolator create(float controlX1, float controlY1, float controlX2, float controlY2) {
        return Api21Impl.cubic(controlX1, controlY1, controlX2, controlY2);
    }

    public static Interpolator create(final Path path) {
        return Api21Impl.fromPath(path);
    }

    public static class Api21Impl {

        public static Interpolator quadratic(float controlX, float controlY) {
            return new PathInterpolator(controlX, controlY);
        }

        public static Interpolator cubic(float controlX1, float controlY1, float controlX2, float controlY2) {
            return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
        }

        /**
         * PathInterpolator throws IllegalArgumentException unless the path starts at (0,0) and
         * ends at (1,1).
         */
        public static Interpolator fromPath(Path path) {
            return new PathInterpolator(path);
        }
    }
}
