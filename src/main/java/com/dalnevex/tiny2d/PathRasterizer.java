/*
 * Rasterizes flattened paths into a pixel buffer, with one fill pass and then one stroke pass per
 * `renderPath` call. Each pass builds edges through `LineStroker`, buckets them by start row and
 * walks the rows with a sorted active-edge list. Each span between matching edges is chosen by the
 * even-odd or the nonzero rule, counted on `paint.visible`. Aliased spans are blended at once with
 * eighth-pixel edge masks. With anti-aliasing, four sub-rows build a `SpanNode` coverage list that
 * `fillSpans` turns into alpha for one pixel row. `setPixbuf` must come before rendering, and
 * `clipBox`, `pathBounds` and `matrix` must be set. `globalAlpha`, `mode` and `matrix` are changed
 * during a call and restored before it returns.
 */
package com.dalnevex.tiny2d;

// Scanline rasterizer that holds all path fill and stroke state.

public final class PathRasterizer {
    /**
     * Buckets of edges keyed by starting row relative to scanBounds.ymin, chained through
     * Edge.nextInTable; setPixbuf sizes it for the 4x sub-sample rows.
     */
    private Edge[] edgeTable;
    /**
     * Number of scan rows plus one; `scanEdges` clears this many buckets.
     */
    private int rowCount;
    /**
     * The row being scanned, in sub-sample rows when anti-aliasing is on.
     */
    private int currentRow;
    /**
     * Edges that cross `currentRow`, kept ordered by `xPixel`; the array grows by 256 and
     * `trimEdgeTable` shrinks it back to 512.
     */
    private Edge[] activeEdges;
    private int activeCapacity;
    /**
     * Coverage intervals for the current pixel row in 4x sub-pixel x units; it is rebuilt after
     * every fourth sub-row.
     */
    private SpanNode spanList;
    /**
     * Where `advanceSpan` resumes within `spanList`; within one sub-row the spans come left to
     * right, so the search only moves forward.
     */
    private SpanNode spanCursor;
    /**
     * Preallocated `SpanNode` objects handed out by `allocNode`; all of them are free again after
     * each pixel row.
     */
    private SpanNode[] nodePool;
    private int poolCapacity;
    private int poolUsed;
    private LineStroker stroker;
    /**
     * The colour of the pass in progress; its `visible` field is the parity or winding counter for
     * the scan.
     */
    private TinyColor paint;
    TinyPixbuf pixbuf;
    public TinyRect clipBox;
    public TinyRect pathBounds;
    /**
     * Scales by four on both axes and is concatenated onto `matrix` for anti-aliased rendering.
     */
    TinyMatrix transform;
    public TinyMatrix matrix;
    public TinyColor color;
    public TinyColor fillColor;
    public TinyColor strokeColor;
    public int mode;
    public int[] dashArray;
    public int dashOffset;
    public int strokeWidth;
    public int capStyle;
    public int joinStyle;
    public int miterLimit;
    /**
     * Alpha out of 256; 256 leaves coverage unchanged, because `emitSpan` computes (coverage *
     * alpha) >> 8.
     */
    public int globalAlpha;
    public int strokeAlpha;
    public int fillAlpha;
    public boolean antiAlias;
    /** Read by SVGRaster, which widens its repaint area to whole rows when set. */
    public boolean hasClip;
    /**
     * Pixel-space intersection of the path bounds, the clip box and the buffer; `emitSpan` clamps
     * x to it.
     */
    TinyRect activeBounds;
    /**
     * `activeBounds` in scan units, multiplied by four on both axes when anti-aliasing is on.
     */
    private TinyRect scanBounds;

    public PathRasterizer() {
        stroker = new LineStroker();
        stroker.initBuffers();
        paint = null;
        activeCapacity = 512;
        activeEdges = new Edge[activeCapacity];
        activeBounds = new TinyRect();
        scanBounds = new TinyRect();
        transform = new TinyMatrix();
        // Only `a` and `d` are set, to 4 in units where 0x10000 is one, so the matrix scales x and
        // y by four.
        transform.d = 0x40000;
        transform.a = 0x40000;
        color = new TinyColor(0xffffffff);
        globalAlpha = 256;
        strokeAlpha = 256;
        fillAlpha = 256;
        initNodePool();
    }

    public final void release() {
        stroker.releaseBuffers();
        stroker = null;
        paint = null;
        activeEdges = null;
        activeBounds = null;
        scanBounds = null;
        transform = null;
        edgeTable = null;
        nodePool = null;
        color = null;
    }

    public final void setPixbuf(TinyPixbuf tinyPixbuf) {
        pixbuf = tinyPixbuf;
        // One bucket for each sub-sample row of the buffer height, plus one.
        edgeTable = new Edge[4 * pixbuf.height + 1];
    }

    /**
     * Returns the 32-bit pixels of the target buffer.
     */
    public final int[] getPixels32() {
        return pixbuf.pixels32;
    }

    /**
     * Blends `color` at full coverage 255, without `globalAlpha`. `pixelOffset` moves one row
     * width for each y, so it stays in step with the row passed to `blendRow`.
     */
    public final void fillRect(TinyRect rect) {
        if (rect.isEmpty() || pixbuf == null) return;
        pixbuf.pixelOffset = rect.ymin * pixbuf.width;
        for (int y = rect.ymin; y < rect.ymax; y++) {
            pixbuf.blendRow(color, 255, rect.xmin, rect.xmax, y);
            pixbuf.pixelOffset += pixbuf.width;
        }
    }

    public final void renderPath(TinyPath path) {
        if (globalAlpha == 0) return;
        // Nothing is drawn at zero alpha or when the path lies wholly outside the clip.
        if (!clipBox.intersects(pathBounds)) return;

        activeBounds = pathBounds.intersection(clipBox);
        // Clamping to the buffer keeps the row offsets and x positions within the pixel array.
        activeBounds.xmin = TinyUtil.max(activeBounds.xmin, 0);
        activeBounds.xmax = TinyUtil.min(activeBounds.xmax, pixbuf.width);
        activeBounds.ymin = TinyUtil.max(activeBounds.ymin, 0);
        activeBounds.ymax = TinyUtil.min(activeBounds.ymax, pixbuf.height);

        // Copied before concatenate is called on matrix itself, so the paints receive this unscaled
        // matrix, not the supersampled one.
        TinyMatrix pathMatrix = new TinyMatrix(matrix);

        if (antiAlias) {
            // A-A: 4x sampling in both dimensions
            scanBounds.xmin = activeBounds.xmin << 2;
            scanBounds.xmax = activeBounds.xmax << 2;
            scanBounds.ymin = activeBounds.ymin << 2;
            scanBounds.ymax = activeBounds.ymax << 2;
            matrix.concatenate(transform);
        } else {
            scanBounds.xmin = activeBounds.xmin;
            scanBounds.xmax = activeBounds.xmax;
            scanBounds.ymin = activeBounds.ymin;
            scanBounds.ymax = activeBounds.ymax;
        }

        // Edges from the previous path are dropped before the path is flattened, so neither pass
        // sees stale edges.
        rowCount = scanBounds.ymax - scanBounds.ymin + 1;
        stroker.fillEdges = null;
        stroker.strokeEdges = null;
        Edge.resetPool();
        stroker.flattenPath(path, matrix);

        int savedAlpha = globalAlpha;

        // Fill pass
        if (fillColor != TinyColor.NONE && fillAlpha != 0) {
            // The fill paint gets the unscaled matrix; `globalAlpha` is multiplied by `fillAlpha`
            // for this pass only, e.g. 256 * 128 >> 8 = 128.
            paint = fillColor;
            paint.applyMatrix(pathMatrix);
            globalAlpha = (globalAlpha * fillAlpha) >> 8;
            stroker.closeContours();
            scanEdges(stroker.fillEdges);
            // Drops an active-edge array that grew past 512 during this pass.
            trimEdgeTable();
            Edge.resetPool();
            stroker.fillEdges = null;
        }
        // Restored so the stroke pass scales the caller's alpha, not the fill-scaled one.
        globalAlpha = savedAlpha;

        // Stroke pass
        if (strokeColor != TinyColor.NONE && strokeAlpha != 0) {
            // The half-width is computed through `matrix`, which is already scaled by four when
            // anti-aliasing is on, so the pen size matches the scan units.
            computePenOffset(stroker.halfWidth, strokeWidth, matrix);
            stroker.capStyle = capStyle;
            stroker.joinStyle = joinStyle;
            // From 8.8 to 16.16, as the dash offset and dash lengths are before they reach the
            // stroker.
            stroker.miterLimit = miterLimit << 8;
            // Dash lengths and offset are recomputed on every call from the current matrix.
            stroker.dashArray = computeDashArray();
            stroker.dashPhase = computeDashOffset();
            // Stroke edges are scanned with the nonzero rule (any mode other than 2); the fill
            // rule is put back after the pass.
            int fillMode = mode;
            mode = 1;
            paint = strokeColor;
            paint.applyMatrix(pathMatrix);
            globalAlpha = (globalAlpha * strokeAlpha) >> 8;
            stroker.buildOutline();
            scanEdges(stroker.strokeEdges);
            trimEdgeTable();
            Edge.resetPool();
            stroker.strokeEdges = null;
            mode = fillMode;
        }
        globalAlpha = savedAlpha;
        // The 4x scale is taken off again, so the caller's matrix is the same for the next call.
        if (antiAlias) {
            // `matrix` is the caller's own object, so its values are rebuilt from the copy taken
            // before scaling rather than replaced by a new object.
            matrix.reset();
            matrix.concatenate(pathMatrix);
        }
    }

    /**
     * `width << 7` turns an 8.8 width into a 16.16 half-width: 2.0 (0x200) gives 1.0 (0x10000). A
     * zero width leaves both offsets 0; otherwise x and y get the same transformed length.
     */
    public static void computePenOffset(TinyPoint pt, int width, TinyMatrix ctm) {
        pt.y = 0;
        pt.x = 0;
        int wHalf = width << 7;
        if (wHalf == 0) return;
        int offset = ctm.transformLength(wHalf);
        pt.y = offset;
        pt.x = offset;
    }

    private int computeDashOffset() {
        // Transformed by the current matrix; positive results are at least 0x10000
        int offset = dashOffset << 8;
        if (offset == 0) return offset;
        offset = matrix.transformLength(offset);
        if (offset > 0 && offset < 0x10000) offset = 0x10000;
        return offset;
    }

    /**
     * Works on a copy, so the caller's 8.8 array is not changed. Each entry goes to 16.16 and
     * through the matrix, zero entries stay zero, and null means no dashing.
     */
    private int[] computeDashArray() {
        if (dashArray == null) return null;
        int[] scaled = new int[dashArray.length];
        System.arraycopy(dashArray, 0, scaled, 0, dashArray.length);
        for (int i = 0; i < scaled.length; i++) {
            int v = scaled[i] << 8;
            if (v != 0) v = matrix.transformLength(v);
            if (v > 0 && v < 0x10000) v = 0x10000;
            scaled[i] = v;
        }
        return scaled;
    }

    /**
     * Runs one pass over a linked list of edges. Each edge is bucketed by its start row. Row by
     * row, new edges are added to the sorted active list and then the list is re-sorted. Spans are
     * opened and closed by the fill rule, and edges that end are dropped.
     */
    private final void scanEdges(Edge masterEdge) {
        int startRow = rowCount;
        // Clears the buckets left by the previous pass.
        while (--startRow >= 0) { if (edgeTable[startRow] != null) edgeTable[startRow] = null; }

        int activeCount = 0;
        TinyColor lastPaint = null;
        Edge lastEdge = null;

        Edge edge = masterEdge;
        while (edge != null) {
            // Only edges that overlap the scanned rows are kept. Edges that start above the top
            // row go into bucket 0, so they join on the first scanned row.
            if (edge.yStart <= scanBounds.ymax && edge.yEnd > scanBounds.ymin) {
                int bucket = edge.yStart - scanBounds.ymin;
                if (bucket < 0) bucket = 0;
                edge.nextInTable = edgeTable[bucket];
                edgeTable[bucket] = edge;
            }
            edge = edge.next;
        }

        // Starts at the first pixel row; it moves one row width for each pixel row, which is every
        // fourth sub-row with anti-aliasing.
        pixbuf.pixelOffset = pixbuf.width * activeBounds.ymin;

        for (currentRow = scanBounds.ymin; currentRow < scanBounds.ymax; currentRow++) {
            // Insert this row's bucket into the active list
            for (Edge newEdge = edgeTable[currentRow - scanBounds.ymin]; newEdge != null; newEdge = newEdge.nextInTable) {
                // Sets the edge's x position for the row it joins at.
                newEdge.initAt(currentRow);
                if (activeCount == activeCapacity) {
                    activeCapacity += 256;
                    Edge[] grown = new Edge[activeCapacity];
                    System.arraycopy(activeEdges, 0, grown, 0, activeCount);
                    activeEdges = grown;
                }
                int insertPos = activeCount;
                // Insertion keeps the list ordered; a new edge goes before existing edges with an
                // equal `xPixel`.
                while (insertPos != 0 && activeEdges[insertPos - 1].xPixel >= newEdge.xPixel) {
                    activeEdges[insertPos] = activeEdges[insertPos - 1];
                    insertPos--;
                }
                activeEdges[insertPos] = newEdge;
                activeCount++;
            }

            // Bubble sort, early exit
            int sorted = activeCount;
            while (--sorted >= 0) {
                boolean swapped = false;
                for (int j = 0; j < sorted; j++) {
                    if (activeEdges[j].xPixel > activeEdges[j + 1].xPixel) {
                        Edge tmp = activeEdges[j];
                        activeEdges[j] = activeEdges[j + 1];
                        activeEdges[j + 1] = tmp;
                        swapped = true;
                    }
                }
                if (!swapped) break;
            }

            if (antiAlias) {
                // With anti-aliasing, one node with count 0 covers the whole scan width at the
                // start of each pixel row; `advanceSpan` splits it as coverage arrives.
                if (spanList == null) { spanList = allocNode(); spanList.start = scanBounds.xmin; spanList.end = scanBounds.xmax; }
                spanCursor = spanList;
            }

            // Fill dispatch
            int writeIdx = 0;
            for (int j = 0; j < activeCount; j++) {
                Edge edge2 = activeEdges[j];
                // Even-odd: the span opens at the edge where parity turns on and is drawn at the
                // next edge, where it turns off.
                if (mode == 2) {
                    // even-odd: toggle parity
                    if (paint.visible != 0) {
                        paint.visible = 0;
                        if (paint == lastPaint) {
                            if (antiAlias) advanceSpan(lastEdge.xPixel, edge2.xPixel);
                            else emitPartialSpan(lastEdge, edge2, currentRow);
                            lastPaint = null; lastEdge = edge2;
                        }
                    } else {
                        paint.visible = 1;
                        if (lastPaint == null) { lastPaint = paint; lastEdge = edge2; }
                    }
                } else {
                    // nonzero: accumulate winding
                    if (paint.visible == 0) {
                        paint.visible += edge2.winding;
                        if (lastPaint == null) { lastPaint = paint; lastEdge = edge2; }
                    } else {
                        paint.visible += edge2.winding;
                        if (paint.visible == 0 && paint == lastPaint) {
                            if (antiAlias) advanceSpan(lastEdge.xPixel, edge2.xPixel);
                            else emitPartialSpan(lastEdge, edge2, currentRow);
                            lastPaint = null; lastEdge = edge2;
                        }
                    }
                }
                // Kept only if the edge still covers the next row; stepX() moves it there.
                if (edge2.yEnd > currentRow + 1) {
                    edge2.stepX();
                    activeEdges[writeIdx++] = edge2;
                }
            }
            activeCount = writeIdx;

            if (antiAlias) {
                // The fourth sub-row of each pixel row ends it; e.g. sub-row 43 completes pixel
                // row 43 >> 2 = 10.
                if ((currentRow & 3) == 3) {
                    fillSpans(currentRow >> 2);
                    // `fillSpans` has dropped `spanList`, so every pooled node can be reused.
                    trimNodePool();
                    pixbuf.pixelOffset += pixbuf.width;
                }
            } else {
                pixbuf.pixelOffset += pixbuf.width;
            }
        }
    }

    /**
     * `count` on a node is how many of the four sub-rows covered that interval. Whole pixels get
     * count * 255 / 4 through `coverage4x >> 18`, e.g. count 2 gives 127. Partial pixels sum
     * sub-column × count in `pendingCount` for one pixel at a time and are emitted by `>> 20`; 16
     * quarters give 255.
     */
    private final void fillSpans(int pixelRow) {
        int pendingCount = 0, pendingStart = 0x08000000;

        SpanNode node = spanList;
        while (true) {
            if (node.count > 0) {
                // Merge adjacent full-coverage spans
                if (node.count == 4) {
                    SpanNode next;
                    while ((next = node.next) != null && next.count >= 4) {
                        node.end = next.end;
                        node.next = next.next;
                    }
                }
                // Splits a sub-pixel x into pixel and quarter, e.g. 41 gives pixel 10, quarter 1.
                int startPx = node.start >> 2, startSub = node.start & 3;
                int endPx = node.end >> 2, endSub = node.end & 3;
                int coverage4x = node.count * (0xFF << 16);

                if (startPx == endPx) {
                    // Same pixel
                    if (pendingStart != startPx) {
                        // Moving on to a different pixel flushes the coverage gathered for the
                        // previous one.
                        if (pendingCount > 0) { emitSpan((pendingCount >> 20) & 0xFF, pendingStart, pendingStart + 1, pixelRow); pendingCount = 0; }
                        pendingStart = startPx;
                    }
                    pendingCount += (endSub - startSub) * coverage4x;
                } else {
                    // Left partial
                    if (startSub > 0) {
                        if (pendingStart != startPx) {
                            if (pendingCount > 0) { emitSpan((pendingCount >> 20) & 0xFF, pendingStart, pendingStart + 1, pixelRow); pendingCount = 0; }
                            pendingStart = startPx;
                        }
                        pendingCount += (4 - startSub) * coverage4x;
                        startPx++;
                    }
                    // Middle whole pixels
                    if (startPx < endPx)
                        emitSpan(node.count == 4 ? 255 : (coverage4x >> 18) & 0xFF, startPx, endPx, pixelRow);
                    // Right partial
                    if (endSub > 0) {
                        if (pendingStart != endPx) {
                            if (pendingCount > 0) { emitSpan((pendingCount >> 20) & 0xFF, pendingStart, pendingStart + 1, pixelRow); pendingCount = 0; }
                            pendingStart = endPx;
                        }
                        pendingCount += endSub * coverage4x;
                    }
                }
            }
            if (node.next == null) break;
            node = node.next;
        }
        // Cleared so the next pixel row starts with a fresh full-width node.
        spanList = null;
        if (pendingCount > 0) emitSpan((pendingCount >> 20) & 0xFF, pendingStart, pendingStart + 1, pixelRow);
    }

    /**
     * Adds one sub-row of coverage to `[startX, endX)`. Nodes are split at both ends, so only that
     * interval's counts rise, and the cursor is left after it for the next span on the same
     * sub-row.
     */
    private final void advanceSpan(int startX, int endX) {
        SpanNode node = spanCursor;
        if (node == null || node.start >= endX) return;
        // Skips nodes that end before the span; running off the list leaves nothing to mark on
        // this sub-row.
        while (node.end < startX) { if ((node = node.next) == null) { spanCursor = null; return; } }
        boolean seeking = true;
        SpanNode continuation = null;
        // A node that starts left of `startX` is split, and marking begins at its right part.
        if (node.start < startX) {
            continuation = splitSpan(node, startX);
            seeking = false;
        }
        while (true) {
            if (seeking) {
                if (node == null || node.start >= endX) {
                    // Done, advance cursor
                    spanCursor = node;
                    return;
                }
                // A node that extends past `endX` is split; only the left part is counted, and the
                // cursor moves to the right part.
                if (node.end > endX) {
                    // Split at endX
                    spanCursor = splitSpan(node, endX);
                    node.count++;
                    return;
                }
                node.count++;
                continuation = node.next;
                seeking = false;
            } else {
                node = continuation;
                seeking = true;
            }
        }
    }

    /**
     * `node` keeps `[start, x)` and the new node takes `[x, end)` with the same count, so the
     * coverage recorded so far is kept on both sides.
     */
    private final SpanNode splitSpan(SpanNode node, int x) {
        SpanNode newNode = allocNode();
        newNode.start = x;
        newNode.end = node.end;
        newNode.count = node.count;
        newNode.next = node.next;
        node.end = x;
        node.next = newNode;
        return newNode;
    }

    /**
     * Clamps x to `activeBounds` and scales coverage by `globalAlpha`, e.g. 255 at 128 gives 127.
     */
    private final void emitSpan(int coverage, int startX, int endX, int pixelRow) {
        if (startX < activeBounds.xmin) startX = activeBounds.xmin;
        if (endX > activeBounds.xmax) endX = activeBounds.xmax;
        int effectiveAlpha = (coverage * globalAlpha) >> 8;
        pixbuf.blendRow(paint, effectiveAlpha, startX, endX, pixelRow);
    }

    /**
     * Aliased span between two edges. x is rounded to eighths of a pixel by `(xFixed + 0x8000) >>
     * 13`. The first pixel takes the left mask, the pixels between take 255 and the last pixel
     * takes the right mask. When both edges fall in one pixel, that pixel gets the AND of both
     * masks.
     */
    private final void emitPartialSpan(Edge left, Edge right, int row) {
        int xL = (left.xFixed + (1 << 15)) >> 13, xR = (right.xFixed + (1 << 15)) >> 13;
        int leftEighths = xL & 7, rightEighths = xR & 7;
        int pixelStart = left.xPixel, pixelEnd = right.xPixel, coverage = 0;
        if (pixelEnd != pixelStart) {
            emitSpan(LEFT_MASKS[leftEighths], pixelStart, pixelStart + 1, row);
            if (pixelEnd > pixelStart + 1) emitSpan(255, pixelStart + 1, pixelEnd, row);
            coverage = RIGHT_MASKS[rightEighths];
            pixelStart = pixelEnd;
        } else {
            coverage = LEFT_MASKS[leftEighths] & RIGHT_MASKS[rightEighths];
        }
        emitSpan(coverage, pixelStart, pixelEnd + 1, row);
    }

    /**
     * The left mask is 0xFF shifted right by the eighth index, and the right mask is 0xFF shifted
     * left by seven minus the index, kept to 8 bits.
     */
    private static final int[] LEFT_MASKS = {0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01};
    private static final int[] RIGHT_MASKS = {0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF};

    private final void initNodePool() {
        poolCapacity = 512;
        nodePool = new SpanNode[poolCapacity];
        for (int i = 0; i < poolCapacity; i++) nodePool[i] = new SpanNode();
        poolUsed = 0;
    }

    /**
     * The pool grows by 128 fresh nodes when full. `count` and `next` are reset here, while
     * `start` and `end` are left for the caller to set.
     */
    private final SpanNode allocNode() {
        if (poolUsed == poolCapacity) {
            poolCapacity += 128;
            SpanNode[] grown = new SpanNode[poolCapacity];
            System.arraycopy(nodePool, 0, grown, 0, poolUsed);
            nodePool = grown;
            for (int i = poolUsed; i < poolCapacity; i++) nodePool[i] = new SpanNode();
        }
        SpanNode node = nodePool[poolUsed++];
        node.count = 0;
        node.next = null;
        return node;
    }

    /**
     * Once the pool has grown more than 128 past 512, only its first 512 nodes are kept; all nodes
     * are marked free either way.
     */
    private final void trimNodePool() {
        if (poolCapacity - 512 > 128) {
            poolCapacity = 512;
            SpanNode[] trimmed = new SpanNode[poolCapacity];
            System.arraycopy(nodePool, 0, trimmed, 0, poolCapacity);
            nodePool = trimmed;
        }
        poolUsed = 0;
    }

    /**
     * Drops an active-edge array that grew more than 256 beyond 512; its contents are not needed
     * between passes.
     */
    private final void trimEdgeTable() {
        if (activeCapacity - 512 > 256) { activeCapacity = 512; activeEdges = new Edge[activeCapacity]; }
    }
}
