package com.dalnevex.tiny2d;

/**
 * A path of points with one type each: 1 move, 2 line, 3 quadratic (control and end point both
 * typed 3), 4 cubic (two controls and the end point all typed 4), 5 close. A close point holds its
 * subpath's start, which is then the current point.
 */
public class TinyPath {
    public int[] xcoords;
    public int[] ycoords;
    public byte[] types;
    private int count;
    private int subpathStart;

    public TinyPath(int capacity) {
        if (capacity <= 0) capacity = 8;
        xcoords = new int[capacity];
        ycoords = new int[capacity];
        types = new byte[capacity];
    }

    public TinyPath(TinyPath path) {
        this(path.count);
        count = path.count;
        subpathStart = path.subpathStart;
        System.arraycopy(path.xcoords, 0, xcoords, 0, count);
        System.arraycopy(path.ycoords, 0, ycoords, 0, count);
        System.arraycopy(path.types, 0, types, 0, count);
    }

    public final int numPoints() {
        return count;
    }

    private void add(int type, int x, int y) {
        if (count == types.length) {
            int size = 2 * count;
            int[] xs = new int[size];
            int[] ys = new int[size];
            byte[] ts = new byte[size];
            System.arraycopy(xcoords, 0, xs, 0, count);
            System.arraycopy(ycoords, 0, ys, 0, count);
            System.arraycopy(types, 0, ts, 0, count);
            xcoords = xs;
            ycoords = ys;
            types = ts;
        }
        xcoords[count] = x;
        ycoords[count] = y;
        types[count++] = (byte) type;
    }

    public final void moveTo(int x, int y) {
        subpathStart = count;
        add(1, x, y);
    }

    public final void lineTo(int x, int y) {
        add(2, x, y);
    }

    /** Quadratic curve through the control point (x1, y1) to (x, y). */
    public final void curveTo(int x1, int y1, int x, int y) {
        add(3, x1, y1);
        add(3, x, y);
    }

    public final void curveToCubic(int x1, int y1, int x2, int y2, int x, int y) {
        add(4, x1, y1);
        add(4, x2, y2);
        add(4, x, y);
    }

    public final void closePath() {
        if (count == 0) return;
        add(5, xcoords[subpathStart], ycoords[subpathStart]);
    }

    /** The last point, or the origin for an empty path. */
    public final TinyPoint getCurrentPoint() {
        if (count == 0) return new TinyPoint();
        return new TinyPoint(xcoords[count - 1], ycoords[count - 1]);
    }

    public static TinyPath lineToPath(int x1, int y1, int x2, int y2) {
        TinyPath path = new TinyPath(2);
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return path;
    }

    public static TinyPath rectToPath(int x, int y, int w, int h) {
        TinyPath path = new TinyPath(5);
        path.moveTo(x, y);
        path.lineTo(x + w, y);
        path.lineTo(x + w, y + h);
        path.lineTo(x, y + h);
        path.closePath();
        return path;
    }

    /**
     * The ellipse inside (x, y, w, h) as four cubic arcs, starting at its right end and running
     * through its bottom first. KAPPA is 0.5523 in 16.16, the control distance for a quarter arc.
     */
    public static TinyPath ovalToPath(int x, int y, int w, int h) {
        final long KAPPA = 36195;
        int rx = w / 2, ry = h / 2;
        int cx = x + rx, cy = y + ry;
        int kx = (int) ((rx * KAPPA + 0x8000) >> 16);
        int ky = (int) ((ry * KAPPA + 0x8000) >> 16);
        TinyPath path = new TinyPath(14);
        path.moveTo(cx + rx, cy);
        path.curveToCubic(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
        path.curveToCubic(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
        path.curveToCubic(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
        path.curveToCubic(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
        path.closePath();
        return path;
    }

    /**
     * Returns a copy made of moves and lines only: each curve becomes 16 lines and each close a
     * line back to its subpath's start.
     */
    public static TinyPath pathToPoints(TinyPath path) {
        final int STEPS = 16;
        TinyPath out = new TinyPath(path.count * 4);
        int i = 0;
        while (i < path.count) {
            int[] xs = path.xcoords, ys = path.ycoords;
            switch (path.types[i]) {
                case 1:
                    out.moveTo(xs[i], ys[i]);
                    i++;
                    break;
                case 3:
                case 4: {
                    // Bernstein form of the quadratic (3 points) or cubic (4 points) from the
                    // point before the curve.
                    int n = path.types[i] == 3 ? 2 : 3;
                    for (int s = 1; s <= STEPS; s++) {
                        double t = (double) s / STEPS, u = 1 - t;
                        double[] w = n == 2 ? new double[] {u * u, 2 * u * t, t * t}
                                : new double[] {u * u * u, 3 * u * u * t, 3 * u * t * t, t * t * t};
                        double x = 0, y = 0;
                        for (int k = 0; k <= n; k++) {
                            x += w[k] * xs[i - 1 + k];
                            y += w[k] * ys[i - 1 + k];
                        }
                        out.lineTo((int) Math.round(x), (int) Math.round(y));
                    }
                    i += n;
                    break;
                }
                default:
                    out.lineTo(xs[i], ys[i]);
                    i++;
                    break;
            }
        }
        return out;
    }
}
