package com.dalnevex.tiny2d;

/**
 * Simple structure for an edge in the active edge list.
 */
final class Edge {
    /*
     * The start point (x, y) of the edge.
     */
    int xStart, yStart;
    /*
     * The end point (x, y) of the edge.
     */
    int xEnd, yEnd;
    /*
     * The winding contribution of the edge.
     */
    int winding = 1;
    /*
     * The slope, scaled by 2^16.
     */
    int slope;
    /*
     * The precise X at the scan line, scaled by 2^16.
     */
    int xFixed;
    /*
     * The rounded X for the current scan line.
     */
    int xPixel;
    /*
     * The next edge in whatever list we want.
     */
    Edge next;
    /*
     * The next edge in the same edge table row.
     */
    Edge nextInTable;

    private Edge() {
    }

    /**
     * Updates the x coordinate with the supplied y coordinate.
     */
    final void initAt(int refY) {
        // 16.16 fixed point. yEnd equal to yStart divides by zero and throws ArithmeticException,
        // and a difference of 32768 or more overflows the shift.
        slope = ((xEnd - xStart) << 16) / (yEnd - yStart);
        xFixed = xStart << 16;

        int y = refY - yStart;

        if (y != 0) {
            xFixed += (slope * y);
        }
        // Adding 32768 rounds half up, e.g. 1.5 gives 2; the arithmetic shift makes -1.5 give -1.
        xPixel = (xFixed + 32768) >> 16;
    }

    final void stepX() {
        xFixed += slope;
        xPixel = (xFixed + 32768) >> 16;
    }

    /*
     * Edge pool implementation.
     */
    private static Edge[] pool;
    private static int poolCapacity;
    private static int poolCount;

    static void initPool(int max) {
        poolCapacity = max;
        pool = new Edge[poolCapacity];
        for (int i=0; i<poolCapacity; i++) {
            pool[i] = new Edge();
        }
        poolCount = 0;
    }

    static Edge acquire() {

        if (poolCount == poolCapacity) {
            poolCapacity *= 2;
            Edge[] t = new Edge[poolCapacity];
            System.arraycopy(pool, 0, t, 0, poolCount);
            pool = t;

            for (int i=poolCount; i<poolCapacity; i++) {
                pool[i] = new Edge();
            }
        }

        Edge e = pool[poolCount++];
        // Pooled edges are reused, so winding is reset here; every other field keeps its previous
        // value.
        e.winding = 1;
        return e;
    }

    static void resetPool() {
        // All edges handed out become reusable at once, so no references to them should be kept.
        poolCount = 0;
    }
}
