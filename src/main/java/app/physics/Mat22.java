/*
 * 2x2 float matrix held as two column vectors.
 */
package app.physics;

public class Mat22 {
    public final Vec2 column1;
    public final Vec2 column2;

    public Mat22() {
        this.column1 = new Vec2();
        this.column2 = new Vec2();
    }

    public static final void multiply(Mat22 A, Vec2 v, Vec2 out) {
        // out must be a separate object from v, as out.x is written before v.x is read again.
        out.x = A.column1.x * v.x + A.column2.x * v.y;
        out.y = A.column1.y * v.x + A.column2.y * v.y;
    }

    public final Mat22 invert() {
        float a = this.column1.x;
        float b = this.column2.x;
        float c = this.column1.y;
        float d = this.column2.y;
        float det = a * d - b * c;
        if (det != 0.0F) {
            // A singular matrix leaves det at 0, so every entry becomes zero; diag(2, 4) has det 8
            // and becomes diag(0.5, 0.25).
            det = 1.0F / det;
        }

        this.column1.x = det * d;
        this.column2.x = -det * b;
        this.column1.y = -det * c;
        this.column2.y = det * a;
        return this;
    }
}
