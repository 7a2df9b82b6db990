package com.dalnevex.tiny2d;

/**
 * Rectangle from (xmin, ymin) inclusive to (xmax, ymax) exclusive. A rectangle with no width or
 * no height is empty; union skips empty rectangles and takes the other one whole.
 */
public class TinyRect {
    public int xmin, ymin, xmax, ymax;

    /** Creates an empty rectangle at the origin. */
    public TinyRect() {
    }

    public TinyRect(int xmin, int ymin, int xmax, int ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public TinyRect(TinyRect r) {
        this(r.xmin, r.ymin, r.xmax, r.ymax);
    }

    public final boolean isEmpty() {
        return xmin >= xmax || ymin >= ymax;
    }

    public final void setEmpty() {
        xmin = ymin = xmax = ymax = 0;
    }

    public final boolean intersects(TinyRect r) {
        return xmin < r.xmax && r.xmin < xmax && ymin < r.ymax && r.ymin < ymax;
    }

    /** Returns the common part as a new rectangle, empty when there is none. */
    public final TinyRect intersection(TinyRect r) {
        TinyRect i = new TinyRect(TinyUtil.max(xmin, r.xmin), TinyUtil.max(ymin, r.ymin),
                TinyUtil.min(xmax, r.xmax), TinyUtil.min(ymax, r.ymax));
        if (i.isEmpty()) i.setEmpty();
        return i;
    }

    /** Grows this rectangle in place to cover r as well. */
    public final void union(TinyRect r) {
        if (r == null || r.isEmpty()) return;
        if (isEmpty()) {
            xmin = r.xmin; ymin = r.ymin; xmax = r.xmax; ymax = r.ymax;
            return;
        }
        xmin = TinyUtil.min(xmin, r.xmin);
        ymin = TinyUtil.min(ymin, r.ymin);
        xmax = TinyUtil.max(xmax, r.xmax);
        ymax = TinyUtil.max(ymax, r.ymax);
    }

    /** Returns a new rectangle grown by dx on the left and right and dy on the top and bottom. */
    public final TinyRect grow(int dx, int dy) {
        return new TinyRect(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
    }

    public final boolean contains(TinyPoint p) {
        return p.x >= xmin && p.x < xmax && p.y >= ymin && p.y < ymax;
    }
}
