package com.dalnevex.tiny2d;

/**
 * Renders paths using a polygon scan conversion algorithm.
 * Holds the drawing state such as stroke width, dash pattern, clip,
 * colors, transform and anti-aliasing.<p>
 *
 * Fills are done either aliased, or anti-aliased using 4x4
 * supersampling, as selected by the {@link #antiAlias} field.
 *
 * @see LineStroker
 */
public class PathRasterizer {

    public TinyRect shapeBounds;
    public TinyColor fillColor, strokeColor;
    public int strokeWidth, fillAlpha, strokeAlpha, opacity;
    public boolean hasClip;

    /**
     * The clipping rectangle for drawing operations.
     */
    public TinyRect clipRect;
    /**
     * Indicates whether anti-aliased fills should be performed.
     */
    public boolean antiAlias;
    /**
     * The coordinate transform applied to subsequent drawing operations.
     */
    public TinyMatrix transform;
    public int passMode;

    public int[] dashPattern;
    public int dashPhase;

    TinyRect dirtyRect;
    private TinyRect spanRect;
    private LineStroker scanState;
    TinyColor solidColor;
    boolean pending;
    private TinyColor currentColor;
    // The pixel buffer being rendered into.
    private TinyPixbuf pixbuf;
    private Edge[] edgeTable;

    /*
     * The active edge list, an array of edges sorted
     * by the x ordinate of the current scan line.
     */
    private Edge[] activeEdges;
    private int activeCount;
    private int currentY;
    private int edgeCapacity;
    private int scanHeight, spanStart, spanRowY;

    /*
     * Anti-aliased fills.
     */
    private PoolNode freeSpans;
    private PoolNode rowSpans;
    private PoolNode pendingSpan;
    TinyMatrix supersampleMatrix;
    TinyMatrix pathMatrix;

    /**
     * Releases resources allocated by this context.
     */
    public void release() {
        // Edge and PoolNode pools are static, so re-creating them here affects every
        // PathRasterizer, not only this one.
        scanState.dispose();
        scanState = null;
        currentColor = null;
        activeEdges = null;
        dirtyRect = spanRect = null;
        supersampleMatrix = null;
        edgeTable = null;
        Edge.initPool(256);
        PoolNode.initPool(256);
    }

    /**
     * Sets the pixel buffer to which this context renders.
     */
    public void setTarget(TinyPixbuf buf) {
        pixbuf = buf;
        scanState = new LineStroker();
        scanState.initBuffers();
        currentColor = null;
        solidColor = new TinyColor(0xFFFFFFFF);
        // Starting size of activeEdges; scanEdges doubles it whenever a row needs more.
        edgeCapacity = 250;
        activeEdges = new Edge[edgeCapacity];

        dirtyRect = new TinyRect();
        spanRect = new TinyRect();

        supersampleMatrix = new TinyMatrix();
        // 262144 is 4 << 16, set on the two scale entries so that, once concatenated onto
        // transform, coordinates land on the 4x4 grid that spanRect uses for anti-aliased fills.
        supersampleMatrix.a = supersampleMatrix.d = 262144;
        // One table row per supersampled scan line, plus one.
        edgeTable = new Edge[4 * pixbuf.height + 1];

        PoolNode.initPool(256);
    }

    /**
     * Returns the 32-bit pixels of the target buffer.
     */
    public int[] getPixels32() {
        return pixbuf.pixels32;
    }

    /**
     * Fills the specified rectangle with the solid color.
     * The rectangle coordinates are <b>not</b> transformed.
     */
    public void fillRect(TinyRect rect) {
        if (rect.isEmpty() || pixbuf == null) {
            return;
        }

        // pixelOffset is kept at the start of row y and stepped by one row width per iteration.
        pixbuf.pixelOffset = rect.ymin * pixbuf.width;
        for (int y=rect.ymin; y < rect.ymax; y++) {
            pixbuf.blendRow(solidColor, 255, rect.xmin, rect.xmax, y);
            pixbuf.pixelOffset += pixbuf.width;
        }
    }

    /**
     * Fills and strokes a path according to the current drawing state.
     */
    public void fillPath(TinyPath path) {

        /*
         * If the path doesn't intersect the clipping region,
         * there's nothing to do.
         */
        if (!shapeBounds.intersects(clipRect)) {
            return;
        }


        /*
         * Grow the clipped bounds by two pixels on each side,
         * then keep them inside the pixel buffer.
         */
        dirtyRect = clipRect.intersection(shapeBounds);
        dirtyRect.xmin -= 2; dirtyRect.xmax += 2;
        dirtyRect.ymin -= 2; dirtyRect.ymax += 2;
        dirtyRect.xmin = TinyUtil.max(dirtyRect.xmin, 0);
        dirtyRect.xmax = TinyUtil.min(dirtyRect.xmax, pixbuf.width);
        dirtyRect.ymin = TinyUtil.max(dirtyRect.ymin, 0);
        dirtyRect.ymax = TinyUtil.min(dirtyRect.ymax, pixbuf.height);

        // Copied before concatenate is called on transform itself, so the colours receive this
        // unscaled matrix, not the supersampled one.
        pathMatrix = new TinyMatrix(transform);
        if (antiAlias) {
            // Pixel bounds in quarter-pixel units, e.g. xmin 10 becomes 40. ymin is then a
            // multiple of 4, which keeps each group of four scan lines aligned with one pixel row.
            spanRect.xmin = dirtyRect.xmin << 2;
            spanRect.xmax = dirtyRect.xmax << 2;
            spanRect.ymin = dirtyRect.ymin << 2;
            spanRect.ymax = dirtyRect.ymax << 2;
            transform.concatenate(supersampleMatrix);
        }
        else {
            spanRect.xmin = dirtyRect.xmin;
            spanRect.xmax = dirtyRect.xmax;
            spanRect.ymin = dirtyRect.ymin;
            spanRect.ymax = dirtyRect.ymax;
        }
        // One more than the row count, e.g. pixel rows 0..100 anti-aliased give 0..400 and
        // scanHeight 401, matching the 4 * height + 1 entries of edgeTable.
        scanHeight = spanRect.ymax - spanRect.ymin + 1;
        scanState.leftEdges = null;
        scanState.rightEdges = null;
        // Edges from an earlier call go back to the shared pool before strokePath builds new ones;
        // anything still holding old edges sees them reused.
        Edge.resetPool();

        scanState.strokePath(path, transform);

        /*
         * Pass 1:  Build the edges of the path's interior
         * and scan-convert them with the fill color.
         */
        if (fillColor != TinyColor.NONE) {
            // currentColor is the same object as fillColor, so applyMatrix and the visible counter
            // in scanEdges act on fillColor itself.
            currentColor = fillColor;
            currentColor.applyMatrix(pathMatrix);
            scanState.closeContours();
            scanEdges(scanState.leftEdges);
            // Returns the fill edges to the pool so the stroke pass reuses their slots; leftEdges
            // is cleared because it points into them.
            Edge.resetPool();
            scanState.leftEdges = null;
        }

        /*
         * Pass 2:  Repeat the scan line pass to draw the stroke path.
         */
        if (strokeColor != TinyColor.NONE) {
            computeStrokeOffset(scanState.halfWidth, strokeWidth, transform);
            scanState.capStyle = fillAlpha;
            scanState.joinStyle = strokeAlpha;
            scanState.strokeWidth = opacity << 8;
            scanState.dashArray = scaledDashPattern();
            scanState.dashPhase = scaledDashPhase();

            // Any value other than 2 makes scanEdges use nonzero winding; passMode is left at 1
            // afterwards, so later fills also use winding.
            passMode = 1;
            currentColor = strokeColor;
            currentColor.applyMatrix(pathMatrix);
            scanState.buildOutline();
            scanEdges(scanState.rightEdges);
            Edge.resetPool();
            scanState.rightEdges = null;
        }
    }

    /*
     * Stores the transformed half stroke width in both
     * coordinates of 'offset', or zero if the width is zero.
     */
    public void computeStrokeOffset(TinyPoint offset,
                                    int w, TinyMatrix m) {

        // Both coordinates are zeroed first so a zero width still leaves a defined offset.
        offset.y = offset.x = 0;
        // w << 7 is half of w << 8, the scale the dash values use; e.g. w = 3 gives 384, which is
        // 1.5 at 256 per unit.
        w <<= 7;
        if (w == 0) {
            return;
        }
        offset.x = offset.y = m.transformLength(w);
    }

    private int scaledDashPhase() {
        int ph = dashPhase << 8;
        if (ph == 0) {
            return ph;
        }
        ph = transform.transformLength(ph);
        // A positive length below 0x10000 is raised to 0x10000, e.g. 0x8000 becomes 0x10000; zero
        // and negative results pass through unchanged.
        if (ph > 0 && ph < 0x10000) {
            ph = 0x10000;
        }
        return ph;
    }

    private int[] scaledDashPattern() {
        if (dashPattern == null) {
            return null;
        }
        int len = dashPattern.length;
        // Works on a copy so dashPattern keeps the caller's unscaled values.
        int[] p = new int[len];
        System.arraycopy(dashPattern, 0, p, 0, len);
        for (int i=0; i<len; i++) {
            int a = p[i] << 8;
            // Same rule as scaledDashPhase: zero entries skip the transform, and positive results
            // below 0x10000 are raised to it.
            if (a != 0) {
                a = transform.transformLength(a);
            }
            if (a > 0 && a < 0x10000) {
                a = 0x10000;
            }
            p[i] = a;
        }
        return p;
    }

    private final void scanEdges(Edge list) {

        activeCount = 0;
        TinyColor spanColor = null;
        Edge e;
        spanStart = 0;

        /*
         * Clear out the edge table for this region.
         */
        for (int y=scanHeight; --y >= 0; ) {
            if (edgeTable[y] != null) {
                edgeTable[y] = null;
            }
        }

        /*
         * Place each edge from 'list' into the edge table.
         */
        for (e=list; e != null; e=e.next) {
            if (e.yEnd <= spanRect.ymax && e.xEnd > spanRect.ymin) {
                // Edges are bucketed by yEnd relative to spanRect.ymin. An index below zero is
                // clamped to row 0, so the edge enters at the first scan line and initAt computes
                // its x for that line.
                int tableIndex = e.yEnd - spanRect.ymin;
                if (tableIndex < 0) {
                    tableIndex = 0;
                }
                // Chains through nextInTable, leaving next intact so the source list can still be
                // walked.
                e.nextInTable = edgeTable[tableIndex];
                edgeTable[tableIndex] = e;
            }
        }

        pixbuf.pixelOffset = pixbuf.width * dirtyRect.ymin;
        int ybot = spanRect.ymax;
        int index;
        for (currentY=spanRect.ymin; currentY < ybot; ++currentY) {
            /*
             * Place the edges for this scan row from the edge table
             * into the active edge list.
             */
            index = currentY - spanRect.ymin;
            for (e=edgeTable[index]; e != null; e=e.nextInTable) {
                /*
                 * Compute the edge's x at this scan line.
                 */
                e.initAt(currentY);

                /*
                 * Allocate more space if need be.
                 */
                if (activeCount == edgeCapacity) {
                    edgeCapacity *= 2;
                    Edge[] t = new Edge[edgeCapacity];
                    System.arraycopy(activeEdges, 0, t, 0, activeCount);
                    activeEdges = t;
                }

                /*
                 * Insert the edge into the active edge list.
                 */
                int ndx = activeCount;
                // Insertion by xPixel keeps activeEdges sorted; a new edge goes before existing
                // edges with an equal xPixel.
                while (ndx != 0 && activeEdges[ndx-1].xPixel >= e.xPixel) {
                    activeEdges[ndx] = activeEdges[ndx-1];
                    ndx--;
                }
                activeEdges[ndx] = e;
                activeCount++;
            }


            /*
             * Sort the active edges by their x coordinate with a
             * bubble sort that stops as soon as a pass makes no swap.
             */
            for (int k = activeCount; --k >= 0; ) {
                int swapped = 0;
                for (int i = 0; i < k; i++) {
                    if (activeEdges[i].xPixel > activeEdges[i+1].xPixel) {
                        Edge t = activeEdges[i];
                        activeEdges[i] = activeEdges[i+1];
                        activeEdges[i+1] = t;
                        swapped = 1;
                    }
                }
                if (swapped == 0) {
                    break;
                }
            }

            if (antiAlias) {
                // Each pixel row starts from one node spanning spanRect.xmin..xmax with flag 0.
                // Nodes split from it count in flag how many of the four sub-lines cover them.
                if (rowSpans == null) {
                    if (freeSpans != null) {
                        rowSpans = freeSpans;
                        freeSpans = rowSpans.next;
                        rowSpans.next = null;
                        rowSpans.flag = 0;
                    }
                    else {
                        rowSpans = PoolNode.obtain();
                    }
                    rowSpans.start = spanRect.xmin;
                    rowSpans.end = spanRect.xmax;

                }
                // A line's spans arrive left to right, so addSpan resumes from pendingSpan instead
                // of the list head; resetting it here restarts the walk for the new line.
                pendingSpan = rowSpans;
            } else {
                // Aliased scan lines map one-to-one onto pixel rows.
                spanRowY = currentY;
            }

            /*
             * Call the pixel filler with the active edges.
             */
            int ndx = 0;
            int yNext = currentY+1;
            for (int k=0; k<activeCount; k++) {
                Edge line = activeEdges[k];

                // Mode 2 is even-odd: every edge toggles visible, and a span runs from an edge
                // that sets it to the next edge that clears it. Other modes sum winding and close
                // a span only when the total returns to 0.
                if (passMode == 2) {
                    if (currentColor.visible != 0) {
                        currentColor.visible = 0;
                        // visible lives on the colour object and is not reset here; spanColor
                        // records whether a span is currently open.
                        if (currentColor == spanColor) {
                            if (antiAlias) {
                                addSpan(spanStart, line.xPixel);
                            } else {
                                fillSpan(255, spanStart,
                                         line.xPixel, currentY);
                            }
                            spanColor = null;
                            spanStart = line.xPixel;
                        }
                    } else {
                        currentColor.visible = 1;
                        if (spanColor == null) {
                            spanColor = currentColor;
                            spanStart = line.xPixel;
                        }
                    }
                } else if (currentColor.visible == 0) {
                    currentColor.visible += line.winding;
                    if (spanColor == null) {
                        spanColor = currentColor;
                        spanStart = line.xPixel;
                    }
                } else {
                    currentColor.visible += line.winding;
                    if (currentColor.visible == 0 && currentColor == spanColor) {
                        if (antiAlias) {
                            addSpan(spanStart, line.xPixel);
                        } else {
                            fillSpan(255, spanStart,
                                     line.xPixel, spanRowY);
                        }
                        spanColor = null;
                        spanStart = line.xPixel;
                    }
                }

                /*
                 * If the active edge extends past the end of the
                 * current scanline, keep it for the next scanline.
                 */
                if (line.xEnd > yNext) {
                    // Kept edges are compacted to the front. ndx never passes k, so the in-place
                    // overwrite touches only slots already read.
                    line.stepX();
                    activeEdges[ndx++] = line;
                }
            }
            activeCount = ndx;

            if (antiAlias) {
                // Every fourth supersampled line closes one pixel row: coverage is flushed, span
                // nodes go back to the pool, and pixelOffset moves one row. In aliased mode it
                // moves on every line.
                if ((currentY & 0x03) == 3) {
                    flushSpans();
                    PoolNode.reset();
                    freeSpans = null;
                    pixbuf.pixelOffset += pixbuf.width;
                }
            } else {
                pixbuf.pixelOffset += pixbuf.width;
            }

        }
    }

    /*
     * Converts the coverage counts collected over four supersampled
     * scan lines into 8-bit coverage levels and blends the resulting
     * spans into the current pixel row.
     */
    private final void flushSpans() {
        int pixelLeft, level, bottom, drawAll, drawLeft, drawRight;
        // levelTwo is the pixel column whose partial coverage numSpans is summing. Because
        // pixSpans starts at 0, the first column switch flushes nothing.
        int numSpans = 0, pixSpans = 0, levelTwo = (134217728); // 0x08000000
        // Four supersampled lines per pixel row, e.g. currentY 403 flushes row 100.
        spanRowY = currentY / 4;
        PoolNode node0 = rowSpans;
        PoolNode node1;
        do {
            // flag counts the sub-lines covering the node, 0 to 4; uncovered nodes draw nothing.
            if (node0.flag <= 0) {
                continue;
            }
            if (node0.flag == 4) {
                // Adjacent fully covered nodes merge into one run, so the interior fills with a
                // single call.
                while (((node1 = node0.next) != null) && (node1.flag >= 4)) {
                    node0.end = node1.end;
                    node0.next = node1.next;
                }
            }
            // start and end are in quarter pixels: >> 2 gives the column and & 3 the quarter
            // within it.
            bottom = node0.start >> 2;
            drawLeft = node0.start & 3;
            pixelLeft = node0.end >> 2;
            drawRight = node0.end & 3;
            // Each covered quarter column adds flag * 255 << 16. A fully covered pixel sums 4
            // quarters * 4 * 255 << 16, and >> 20 brings that to 255.
            drawAll = (node0.flag * (0xff<<16));
            // A span inside a single column only adds to that column's partial sum.
            if (bottom == pixelLeft) {
                if (levelTwo != bottom) {
                    if (pixSpans > 0) {
                        level = ((numSpans>>20) & 0x00ff);
                        fillSpan(level, levelTwo, levelTwo+1, spanRowY);
                        pixSpans = numSpans = 0;
                    }
                    levelTwo = bottom;
                }
                numSpans += ((drawRight - drawLeft)*drawAll);
                pixSpans += ((drawRight- drawLeft) * node0.flag);
                continue;
            }

            if (drawLeft > 0) {
                if (levelTwo != bottom) {
                    if (pixSpans > 0) {
                        level = ((numSpans>>20) & 0x00ff);
                        fillSpan(level, levelTwo, levelTwo+1, spanRowY);
                        pixSpans = numSpans = 0;
                    }
                    levelTwo = bottom;
                }
                numSpans += ((4 - drawLeft) *drawAll);
                pixSpans += ((4- drawLeft) * node0.flag);
                // The partly covered left column is done, so full columns start at the next one.
                bottom++;
            }
            if (bottom < pixelLeft) {
                if (node0.flag == 4) {
                    fillSpan(255, bottom, pixelLeft, spanRowY);
                }
                else {
                    // (flag * 255 << 16) >> 18 is flag * 255 / 4, e.g. flag 2 gives 127.
                    level = ((drawAll>>18) & 0x00ff);
                    fillSpan(level, bottom, pixelLeft, spanRowY);
                }
            }
            if (drawRight > 0) {
                if (levelTwo != pixelLeft) {
                    if (pixSpans > 0) {
                        level = ((numSpans>>20) & 0x00ff);
                        fillSpan(level, levelTwo, levelTwo+1, spanRowY);
                        pixSpans = numSpans = 0;
                    }
                    levelTwo = pixelLeft;
                }
                numSpans += (drawRight * drawAll);
                pixSpans += (drawRight * node0.flag);
            }
        } while ((node0.next != null) && ((node0 = node0.next) != null));
        // node0 is now the last node, so the whole row list is spliced onto freeSpans.
        node0.next = freeSpans;
        freeSpans = rowSpans;
        rowSpans = null;
        // The last partly covered column is still pending.
        if (pixSpans > 0) {
            level = ((numSpans>>20) & 0x00ff);
            fillSpan(level, levelTwo, levelTwo+1, spanRowY);
        }
    }

    /**
     * Adds coverage for the span from start to end to the span list.
     */
    private final void addSpan(int start, int end) {
        PoolNode node = pendingSpan;
        // Returns when the list is used up or the span ends at or before the current node.
        if (node == null || node.start >= end) {
            return;
        }
        // Skips nodes ending before the span; if none is left, later calls for this line return at
        // once.
        while (node.end < start) {
            node = node.next;
            if (node == null) {
                pendingSpan = null;
                return;
            }
        }
        if (node.start < start) {
            node = node.link(freeSpans, start);
        }
        // Each node from start up to end gains one count. A node reaching past end is split at end
        // with link, its left part is counted, and the walk resumes from the right part.
        while (node != null && node.start < end) {
            if (node.end > end) {
                pendingSpan = node.link(freeSpans, end);
                node.flag++;
                return;
            }
            node.flag++;
            node = node.next;
        }
        pendingSpan = node;
    }


    /**
     * Blends a span, clamped to the dirty rectangle, in the current color.
     */
    void fillSpan(int level, int startPos, int endPos, int rowY) {

        // Only x is clamped, to the dirty rectangle; rowY is passed through.
        if (startPos < dirtyRect.xmin) {
            startPos = dirtyRect.xmin;
        }
        if (endPos > dirtyRect.xmax) {
            endPos = dirtyRect.xmax;
        }
        pixbuf.blendRow(currentColor, level, startPos, endPos, rowY);
    }
}
