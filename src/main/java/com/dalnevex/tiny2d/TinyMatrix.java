package com.dalnevex.tiny2d;

/**
 * Affine transform. a, b, c and d are 16.16 and tx, ty are 8.8, and a point (x, y) in 8.8 maps to
 * (a x + c y + tx, b x + d y + ty). concatenate(m) makes this "apply this, then m";
 * preConcatenate(m) makes it "apply m, then this".
 */
public class TinyMatrix {
    public int a, b, c, d, tx, ty;

    /** Creates the identity. */
    public TinyMatrix() {
        reset();
    }

    public TinyMatrix(TinyMatrix m) {
        a = m.a; b = m.b; c = m.c; d = m.d; tx = m.tx; ty = m.ty;
    }

    /** Back to the identity. */
    public final void reset() {
        a = d = 0x10000;
        b = c = tx = ty = 0;
    }

    public final void concatenate(TinyMatrix m) {
        int na = TinyUtil.mul(m.a, a) + TinyUtil.mul(m.c, b);
        int nb = TinyUtil.mul(m.b, a) + TinyUtil.mul(m.d, b);
        int nc = TinyUtil.mul(m.a, c) + TinyUtil.mul(m.c, d);
        int nd = TinyUtil.mul(m.b, c) + TinyUtil.mul(m.d, d);
        int ntx = TinyUtil.mul(m.a, tx) + TinyUtil.mul(m.c, ty) + m.tx;
        int nty = TinyUtil.mul(m.b, tx) + TinyUtil.mul(m.d, ty) + m.ty;
        a = na; b = nb; c = nc; d = nd; tx = ntx; ty = nty;
    }

    public final void preConcatenate(TinyMatrix m) {
        TinyMatrix r = new TinyMatrix(m);
        r.concatenate(this);
        a = r.a; b = r.b; c = r.c; d = r.d; tx = r.tx; ty = r.ty;
    }

    /** Scales after this transform; sx and sy are 16.16. */
    public final void scale(int sx, int sy) {
        TinyMatrix m = new TinyMatrix();
        m.a = sx;
        m.d = sy;
        concatenate(m);
    }

    /** Translates after this transform; x and y are 8.8. */
    public final void translate(int x, int y) {
        tx += x;
        ty += y;
    }

    /**
     * Returns the inverse as a new matrix. A matrix that cannot be inverted gives the identity.
     */
    public final TinyMatrix inverse() {
        TinyMatrix r = new TinyMatrix();
        long det = (long) a * d - (long) b * c;
        if (det == 0) return r;
        r.a = (int) (((long) d << 32) / det);
        r.b = (int) ((-(long) b << 32) / det);
        r.c = (int) ((-(long) c << 32) / det);
        r.d = (int) (((long) a << 32) / det);
        r.tx = -(TinyUtil.mul(r.a, tx) + TinyUtil.mul(r.c, ty));
        r.ty = -(TinyUtil.mul(r.b, tx) + TinyUtil.mul(r.d, ty));
        return r;
    }

    /** Maps an 8.8 point to 8.8 in place. */
    public final void transform(TinyPoint p) {
        int x = TinyUtil.mul(a, p.x) + TinyUtil.mul(c, p.y) + tx;
        p.y = TinyUtil.mul(b, p.x) + TinyUtil.mul(d, p.y) + ty;
        p.x = x;
    }

    /** Maps an 8.8 point to whole device pixels, rounded, in out. */
    public final void transformToDev(TinyPoint p, TinyPoint out) {
        out.x = p.x;
        out.y = p.y;
        transform(out);
        out.x = (out.x + 0x80) >> 8;
        out.y = (out.y + 0x80) >> 8;
    }

    /**
     * Maps an 8.8 rectangle to the whole device pixels that its four transformed corners touch.
     * No rectangle gives an empty one.
     */
    public final TinyRect transformToDev(TinyRect r) {
        if (r == null) return new TinyRect();
        int[] xs = {r.xmin, r.xmax, r.xmax, r.xmin};
        int[] ys = {r.ymin, r.ymin, r.ymax, r.ymax};
        int xmin = Integer.MAX_VALUE, ymin = Integer.MAX_VALUE;
        int xmax = Integer.MIN_VALUE, ymax = Integer.MIN_VALUE;
        TinyPoint p = new TinyPoint();
        for (int i = 0; i < 4; i++) {
            p.x = xs[i];
            p.y = ys[i];
            transform(p);
            xmin = TinyUtil.min(xmin, p.x);
            ymin = TinyUtil.min(ymin, p.y);
            xmax = TinyUtil.max(xmax, p.x);
            ymax = TinyUtil.max(ymax, p.y);
        }
        return new TinyRect(xmin >> 8, ymin >> 8, (xmax >> 8) + 1, (ymax >> 8) + 1);
    }

    /**
     * Scales a length by the square root of the area scale, e.g. 0x10000 under a uniform scale of
     * 4 gives 0x40000.
     */
    public final int transformLength(int len) {
        double det = Math.abs(((double) a * d - (double) b * c) / 0x100000000L);
        return (int) (len * Math.sqrt(det));
    }
}
