package com.dalnevex.tiny2d;

/**
 * Stores points in an integer buffer.
 */
final class IntPointBuffer {
    /**
     * The current logical point buffer length.
     */
    public int usedLength;

    /**
     * The current logical path buffer length.
     */
    public int pathCount;

    /**
     * The buffer of x-coordinates.
     */
    public int[] xs;

    /**
     * The buffer of y-coordinates.
     */
    public int[] ys;


    /*
     * The buffer of start points in the buffer for each path.
     */
    public int[] pathStart;

    /*
     * The buffer of path lengths for each path in the buffer.
     */
    public int[] pathLength;

    /**
     * Creates an empty IntPointBuffer.
     */
    public IntPointBuffer() {
        // usedLength and pathCount briefly hold the initial capacities, 4000 points and 200 paths,
        // and then go back to 0.
        usedLength = 4000;
        pathCount = 200;
        xs = new int[usedLength];
        ys = new int[usedLength];
        pathStart = new int[pathCount];
        pathLength = new int[pathCount];
        usedLength = 0;
        pathCount = 0;
    }

    /**
     * Clears the buffer.
     */
    public void clear() {
        usedLength = 0;
        pathCount = 0;
    }

    public boolean isClosed(int path) {
        // A path counts as closed only with at least two points and its last point equal to its
        // first.
        return pathLength[path] > 1 &&
               xs[pathStart[path]+pathLength[path]-1] == xs[pathStart[path]] &&
               ys[pathStart[path]+pathLength[path]-1] == ys[pathStart[path]];
    }

    /**
     * Adds a point to the end of the current array in the buffer.
     */
    public void addPoint(int x, int y) {
        // Appends to the last path, so at least one path must exist. The point lands at
        // usedLength, which directly follows that path only if it was added with capacity equal to
        // count.
        ensurePointCapacity(1);
        xs[usedLength] = x;
        ys[usedLength] = y;
        usedLength++;
        pathLength[pathCount - 1]++;
    }

    /**
     * Replaces the specified point in the array at the end of the buffer.
     */
    public void setPoint(int point, int x, int y) {
        int ndx = point + pathStart[pathCount-1];
        xs[ndx] = x;
        ys[ndx] = y;
    }


    /**
     * Inserts points into the buffer.
     */
    public void insertPoints(int point, int[] newXs,
                             int[] newYs, int count) {
        int pNdx = pathCount - 1;
        int len = pathLength[pNdx];
        // Points go after index point, clamped to the last point; e.g. len 5 and point 9 insert
        // after index 4 with no tail to move.
        if (point >= len - 1) {
            point = len - 1;
        }

        int tail = len - point - 1;
        int ndx = point + pathStart[pNdx];
        // Neither grows the arrays nor advances usedLength, so the room must come from the
        // capacity reserved by appendPath.
        System.arraycopy(xs, ndx+1, xs, ndx+1+count, tail);
        System.arraycopy(ys, ndx+1, ys, ndx+1+count, tail);
        for (int k = 0; k < count; k++) {
            xs[ndx+1+k] = newXs[k];
            ys[ndx+1+k] = newYs[k];
        }

        /*
         * Update the path length.
         */
        pathLength[pNdx] += count;
    }

    /**
     * Add a path to buffer
     */
    public void addPath(int[] newXs, int[] newYs, int count) {
        appendPath(newXs, newYs, count, count);
    }

    /**
     * Add a path with lookahead
     */
    public void appendPath(int[] newXs, int[] newYs, int count,
                           int capacity) {

        int ndx = pathCount;
        ensurePathCapacity(1);
        pathStart[ndx] = usedLength;
        pathLength[ndx] = count;
        pathCount++;
        // Reserves slots beyond count for later inserts; e.g. count 3 with capacity 10 advances
        // usedLength by 10 but sets the length to 3.
        ensurePointCapacity(capacity);
        usedLength += capacity;
        System.arraycopy(newXs, 0, xs, pathStart[ndx], pathLength[ndx]);
        System.arraycopy(newYs, 0, ys, pathStart[ndx], pathLength[ndx]);
    }

    public void removePath(int path) {

        // An out-of-range index is ignored.
        if (path < 0 || path > (pathCount - 1)) {
            return;
        }

        int start = pathStart[path];
        int len = pathLength[path];
        int tail = usedLength - start - len;
        if (tail > 0) {
            System.arraycopy(xs, start + len, xs, start, tail);
            System.arraycopy(ys, start + len, ys, start, tail);
        }

        /*
         * Adjust the offsets to the points of the paths
         * after the removed one.
         */
        usedLength -= len;
        for (int ndx = path+1; ndx < pathCount; ndx++) {
            pathStart[ndx] -= len;
        }

        /*
         * Shift the start and length entries of the later
         * paths down by one.
         */
        tail = pathCount - path - 1;
        if (tail > 0) {
            System.arraycopy(pathStart, path+1, pathStart, path, tail);
            System.arraycopy(pathLength, path+1, pathLength, path, tail);
        }
        pathCount--;
    }

    private void ensurePointCapacity(int amt) {
        /*
         * The point buffer grows by at least 512 points.
         */
        if (usedLength + amt > xs.length) {
            // Grows to usedLength + max(amt, 512), e.g. 4000 used and amt 1 gives 4512; only the
            // first usedLength entries are copied.
            amt = TinyUtil.max(amt, 512);
            int[] t = new int[usedLength + amt];
            System.arraycopy(xs, 0, t, 0, usedLength);
            xs = t;
            t = new int[usedLength + amt];
            System.arraycopy(ys, 0, t, 0, usedLength);
            ys = t;
        }
    }

    private void ensurePathCapacity(int amt) {

        /*
         * The path buffer grows by at least 32 paths.
         */
        if (pathCount + amt > pathStart.length) {
            amt = TinyUtil.max(amt, 32);
            int[] t = new int[pathCount+amt];
            System.arraycopy(pathStart, 0, t, 0, pathCount);
            pathStart = t;
            t = new int[pathCount+amt];
            System.arraycopy(pathLength, 0, t, 0, pathCount);
            pathLength = t;
        }
    }
}
