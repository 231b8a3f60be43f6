/*
 * Holds up to ten keyframes, each an integer time with three float values, and turns them into a
 * CurveSpline. Callers add points with addPoint and then call buildSpline, which sorts the points
 * by time, drops duplicate times and scales times by 1/100. evaluate works on its own and maps a
 * phase x to the waveform picked by the largest shape any added point carried.
 */
package app.curve;

import java.text.DecimalFormat;

public abstract class LfoCurve {
    public static float TWO_PI = (float) Math.PI * 2;
    public int shape = 0;
    public int[] times = new int[10];
    public float[][] values = new float[10][3];
    public float[] mTempValues = new float[3];
    public CurveSpline spline;
    public int pointCount;
    public String label;
    public long timestamp;
    public boolean ready = false;
    public float lastValue = Float.NaN;

    /**
     * Evaluate the waveform selected by the shape at x
     */
    public float evaluate(float x) {
        // Shape 0 and any unlisted shape give the sine. For case 6, x=0 gives 0 and x=0.25 gives
        // 1. At x=0.25, case 3 gives 0.5 and case 4 gives -0.5. Java % keeps the dividend's sign,
        // so negative x takes cases 3 and 4 outside -1..1; for example, case 3 at x=-0.75 gives
        // -1.5.
        switch (shape) {
            default:
                return (float) Math.sin(x * TWO_PI);
            case 1:
                // Only the sign of x survives: 1 for positive, -1 for negative, 0 at zero.
                return Math.signum(x * TWO_PI);
            case 6:
                x = 1 - Math.abs(((x * 4) % 4) - 2);
                return 1 - x * x;
            case 3:
                return ((x * 2 + 1) % 2) - 1;
            case 4:
                return 1 - (x * 2 + 1) % 2;
            case 5:
                return (float) Math.cos(x * TWO_PI);
            case 2:
                return 1 - Math.abs(x);
        }
    }

    /**
     * add points individually
     */
    public void addPoint(int time, float value0, float value1, int shape, float value2) {
        // Slots come from arrays of ten, so an eleventh point throws
        // ArrayIndexOutOfBoundsException. Each value row is overwritten in place.
        times[pointCount] = time;
        float[] v = values[pointCount];
        v[0] = value0;
        v[1] = value1;
        v[2] = value2;
        this.shape = Math.max(this.shape, shape);
        pointCount++;
    }

    /**
     * These are used in sorting the points
     */
    public static class PointSorter {
        /**
         * Iterative quicksort of a[low..high], both ends inclusive, that carries each v row along
         * with its key. Each pair is pushed end first, so a pop reads start and then end, and any
         * range with start >= end is dropped.
         */
        public static void quickSort(int[] a, float[][] v, int low, int high) {
            int[] stack = new int[a.length + 10];
            int stackTop = 0;
            stack[stackTop++] = high;
            stack[stackTop++] = low;

            while (stackTop > 0) {
                stackTop--;
                int start = stack[stackTop];
                stackTop--;
                int end = stack[stackTop];

                if (start < end) {
                    int p = partition(a, v, start, end);

                    stack[stackTop++] = p - 1;
                    stack[stackTop++] = start;

                    stack[stackTop++] = end;
                    stack[stackTop++] = p + 1;
                }
            }
        }

        /**
         * Lomuto partition around a[high]: keys at or below the pivot move left, and the pivot
         * lands at the returned index i. Equal keys may change order, so the sort is not stable.
         */
        public static int partition(int[] a, float[][] v, int low, int high) {
            int pivot = a[high];
            int i = low;
            for (int j = low; j < high; j++) {
                if (a[j] <= pivot) {
                    swap(a, v, i, j);
                    i++;
                }
            }
            swap(a, v, i, high);

            return i;
        }

        public static void swap(int[] a, float[][] v, int i, int j) {
            int b = a[i];
            a[i] = a[j];
            a[j] = b;
            float[] t = v[i];
            v[i] = v[j];
            v[j] = t;
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * After all the points are added call this method to build the spline
     */
    public void buildSpline(int type) {
        // With no points, only an error is printed and the spline field keeps its previous value.
        if (pointCount == 0) {
            System.err.println("Error no points added to " + label);
            return;
        }
        PointSorter.quickSort(times, values, 0, pointCount - 1);
        // Counts the distinct sorted times; for example, times 0, 50, 50, 100 give len 3.
        int len = 1;
        for (int i = 1; i < pointCount; i++) {
            if (times[i] != times[i - 1])
                len++;
        }
        if (len == 0) {
            len = 1;
        }
        double[] splineTimes = new double[len];
        double[][] splineValues = new double[len][3];
        int k = 0;
        for (int i = 0; i < pointCount; i++) {
            // Only the first point of each run of equal times is kept.
            if (i > 0 && times[i] == times[i - 1]) {
                continue;
            }
            // A point at time 250 reaches the spline at 2.5.
            splineTimes[k] = times[i] * (1 / 100.0);
            splineValues[k][0] = values[i][0];
            splineValues[k][1] = values[i][1];
            splineValues[k][2] = values[i][2];
            k++;
        }

        spline = CurveSpline.create(type, splineTimes, splineValues);
    }

    @Override
    public String toString() {
        // A null label prints as "null". The "##.##" pattern keeps at most two decimals and drops
        // trailing zeros, so 1.256 becomes 1.26.
        String str = label;
        DecimalFormat df = new DecimalFormat("##.##");

        for (int i = 0; i < pointCount; i++) {
            str += "[" + times[i] + " , " + df.format(values[i][0]) + " , " + df.format(values[i][1])
                    + " , " + df.format(values[i][2]) + "] ";
        }

        return str;
    }
}
