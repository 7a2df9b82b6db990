/*
 * Keeps a growable list of integer x/y pairs in two parallel arrays, with `size` counting the
 * valid entries. `add` grows both arrays together before it writes, so both arrays always have the
 * same length. `closePolygon` uses `isClosed` to append the first point again only when the last
 * point differs from it.
 */
package com.dalnevex.tiny2d;

final class IntPairList {
    int[] xs, ys;
    int size;

    IntPairList(int capacity) {
        xs = new int[capacity];
        ys = new int[capacity];
        size = 0;
    }

    public final void clear() {
        size = 0;
    }

    IntPairList(int[] srcX, int[] srcY, int count, int capacity) {
        size = count;
        xs = new int[capacity];
        ys = new int[capacity];
        System.arraycopy(srcX, 0, xs, 0, size);
        System.arraycopy(srcY, 0, ys, 0, size);
    }

    public final void add(int x, int y) {
        ensureCapacity(1);
        xs[size] = x;
        ys[size] = y;
        size++;
    }

    public final void closePolygon() {
        // A list with zero or one point is left unchanged, because it has no separate end point to
        // join to the start.
        if (!isClosed() && size > 1)
            add(xs[0], ys[0]);
    }

    public final boolean isClosed() {
        return size > 1 && xs[size - 1] == xs[0] && ys[size - 1] == ys[0];
    }

    private void ensureCapacity(int extra) {
        if (size + extra > xs.length) {
            // Growth is at least 16 slots. For example, size 10 in arrays of length 10 becomes
            // arrays of length 26.
            int grow = TinyUtil.max(extra, 16);
            int[] tmp = new int[size + grow];
            System.arraycopy(xs, 0, tmp, 0, size);
            xs = tmp;
            tmp = new int[size + grow];
            System.arraycopy(ys, 0, tmp, 0, size);
            ys = tmp;
        }
    }
}
