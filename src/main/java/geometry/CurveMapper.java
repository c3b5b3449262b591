package geometry;

/**
 * Projective map of one quadrilateral onto another. Corners are given as x, y pairs in the order
 * top-left, top-right, bottom-left, bottom-right, first the four source corners and then the four
 * target corners.
 */
public final class CurveMapper {
    public final double[] m;

    public CurveMapper(double[] m) {
        this.m = m;
    }

    public static CurveMapper fromQuads(double sx0, double sy0, double sx1, double sy1,
            double sx2, double sy2, double sx3, double sy3,
            double tx0, double ty0, double tx1, double ty1,
            double tx2, double ty2, double tx3, double ty3) {
        // Source quad to the unit square, then the unit square to the target quad. Corner order
        // around the square is (0,0) top-left, (1,0) top-right, (1,1) bottom-right, (0,1)
        // bottom-left.
        double[] toUnit = invert(squareToQuad(sx0, sy0, sx1, sy1, sx3, sy3, sx2, sy2));
        double[] fromUnit = squareToQuad(tx0, ty0, tx1, ty1, tx3, ty3, tx2, ty2);
        return new CurveMapper(multiply(fromUnit, toUnit));
    }

    /**
     * Maps the point in[0], in[1] and writes the result to out[0], out[1].
     */
    public void transform(double[] in, double[] out) {
        double x = in[0];
        double y = in[1];
        double w = m[6] * x + m[7] * y + m[8];
        double rx = (m[0] * x + m[1] * y + m[2]) / w;
        double ry = (m[3] * x + m[4] * y + m[5]) / w;
        out[0] = rx;
        out[1] = ry;
    }

    // Corners in the order (0,0), (1,0), (1,1), (0,1).
    private static double[] squareToQuad(double x0, double y0, double x1, double y1,
            double x2, double y2, double x3, double y3) {
        double dx3 = x0 - x1 + x2 - x3;
        double dy3 = y0 - y1 + y2 - y3;
        if (dx3 == 0.0 && dy3 == 0.0) {
            return new double[]{
                x1 - x0, x3 - x0, x0,
                y1 - y0, y3 - y0, y0,
                0.0, 0.0, 1.0};
        }
        double dx1 = x1 - x2;
        double dx2 = x3 - x2;
        double dy1 = y1 - y2;
        double dy2 = y3 - y2;
        double det = dx1 * dy2 - dx2 * dy1;
        double g = (dx3 * dy2 - dx2 * dy3) / det;
        double h = (dx1 * dy3 - dx3 * dy1) / det;
        return new double[]{
            x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
            y1 - y0 + g * y1, y3 - y0 + h * y3, y0,
            g, h, 1.0};
    }

    private static double[] invert(double[] a) {
        double c00 = a[4] * a[8] - a[5] * a[7];
        double c01 = a[2] * a[7] - a[1] * a[8];
        double c02 = a[1] * a[5] - a[2] * a[4];
        double c10 = a[5] * a[6] - a[3] * a[8];
        double c11 = a[0] * a[8] - a[2] * a[6];
        double c12 = a[2] * a[3] - a[0] * a[5];
        double c20 = a[3] * a[7] - a[4] * a[6];
        double c21 = a[1] * a[6] - a[0] * a[7];
        double c22 = a[0] * a[4] - a[1] * a[3];
        double det = a[0] * c00 + a[1] * c10 + a[2] * c20;
        return new double[]{
            c00 / det, c01 / det, c02 / det,
            c10 / det, c11 / det, c12 / det,
            c20 / det, c21 / det, c22 / det};
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }
}
