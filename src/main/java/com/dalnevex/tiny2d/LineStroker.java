/*
 * Turns a TinyPath into scan-conversion edges, either for filling or for stroking. flattenPath
 * transforms each subpath into device space, flattens its curves into the shared segment buffer
 * and collects the resulting polygons in contours. closeContours turns contours straight into fill
 * edges. buildOutline instead optionally dashes the contours, strokes each one into quads plus cap
 * and join polygons held in outline, and turns those into stroke edges. Both routes end in
 * addEdge, which orients each non-horizontal edge downward and prepends it to fillEdges or
 * strokeEdges. initBuffers must run first, and the style fields must be set before buildOutline.
 */
package com.dalnevex.tiny2d;

/**
 * Stroke rendering engine.
 * Incrementally flattens the path, converts it to a set of edges
 * describing the outline of the stroke, creating the joins
 * according to the cap and join styles.
 */

final class LineStroker {

    /**
     * Recursion budget for curve flattening: a curve is halved at most fifteen times, because a
     * call with depth 1 emits its chord. It is static, so every stroker shares it.
     */
    private static int flattenDepth = 16;

    /**
     * Heads of singly linked edge lists built by addEdge. Because new edges are prepended, each
     * list holds its edges in reverse order of creation.
     */
    Edge strokeEdges;
    Edge fillEdges;
    /**
     * Stroke half width per axis, in 16.16 fixed point. When both components are below 1<<16,
     * buildOutline produces no stroke edges.
     */
    TinyPoint halfWidth;

    /**
     * 1 is butt (no cap), 2 is round, 3 is square; any other value draws no cap.
     */
    int capStyle;
    /**
     * 1 is miter and 2 is round; every other value gives a bevel.
     */
    int joinStyle;
    /**
     * 16.16 fixed point. buildOutline raises anything at or below 1<<16 to exactly 1<<16.
     */
    int miterLimit;
    /**
     * Lowest dot product of consecutive unit directions that still gets a miter; buildOutline
     * derives it from miterLimit.
     */
    int miterCutoff;

    /**
     * Dash lengths, compared against segment lengths measured in 16.16 fixed point; even indices
     * are drawn pieces and odd indices are gaps. isDashed sets this field to null when the pattern
     * is unusable.
     */
    int dashArray[];
    /**
     * Offset into the dash pattern, in the same units as dashArray, at which each contour starts.
     */
    int dashPhase;

    /**
     * Shared scratch path: flattening writes into it, buildCircle builds the circle in it, and
     * strokeContour replaces its arrays with a copy of the contour being stroked.
     */
    private PointPath segment;
    /**
     * Used only as the scratch buffer for one dash while dashContour cuts a contour.
     */
    private PointPath joinSegment;
    /**
     * Flattened circle centred on the origin, with a radius equal to the larger rounded half
     * width; it is built by buildCircle.
     */
    private PointPath circleSegment;
    /**
     * Output buffer of reverseCircleAt, overwritten on each call, so callers add it to outline
     * before the next call.
     */
    private PointPath reverseSegment;
    /**
     * Device-space polygons produced by flattenPath, one path per subpath with at least two
     * points.
     */
    public IntPointBuffer contours;
    /**
     * Polygons of the stroke (segment quads, joins and caps) that buildOutline converts into
     * stroke edges.
     */
    private IntPointBuffer outline;
    /**
     * Drawn dashes cut from contours; when dashing is on, this buffer replaces contours as the
     * stroking source.
     */
    private IntPointBuffer dashedContours;
    /**
     * The buffer that dashContour and strokeContour read from: contours, or dashedContours after
     * dashing.
     */
    private IntPointBuffer source;
    private TinyPoint scratchA, scratchB, scratchC, scratchD,
        scratchE;
    private TinyMatrix scratchMatrix;
    /**
     * Corners of the current segment quad, with index 4 repeating index 0 so the quad closes; the
     * miter code moves corner 1 or corner 2 in place.
     */
    private int outerX[];
    private int outerY[];
    /**
     * The two extra points of a join triangle; the third point is the quad corner at index 1 of
     * the outline.
     */
    private int edgeX[];
    private int edgeY[];


    public LineStroker() {}


    /**
     * Allocates every working buffer and the edge pool. It must run before flattenPath,
     * closeContours or buildOutline, because all of them read these fields without null checks.
     */
    public void initBuffers() {
        segment = new PointPath(128);
        joinSegment = new PointPath(16);
        contours = new IntPointBuffer();
        outline = new IntPointBuffer();
        dashedContours = new IntPointBuffer();
        source = null;

        halfWidth = new TinyPoint();
        scratchA = new TinyPoint(0, 0);
        scratchB = new TinyPoint(0, 0);
        scratchC = new TinyPoint(0, 0);
        scratchD = new TinyPoint(0, 0);
        scratchE = new TinyPoint(0, 0);

        outerX = new int[5];
        outerY = new int[5];
        edgeX = new int[2];
        edgeY = new int[2];

        // Edges come from a shared pool through Edge.acquire in addEdge.
        Edge.initPool( 256 );
    }

    /**
     * Drops the working buffers; initBuffers must run again before any further flattening or
     * stroking.
     */
    public void releaseBuffers() {
        segment = null;
        joinSegment = null;
        contours = null;
        dashedContours = null;
        outline = null;
        source = null;

        halfWidth = null;
        scratchA = null;
        scratchB = null;
        scratchC = null;
        scratchD = null;
        scratchE = null;

        outerX = null;
        outerY = null;
        edgeX = null;
        edgeY = null;
    }


    /**
     * Flattens the path in device space and collects its contours.
     */
    public void flattenPath(TinyPath path, TinyMatrix matrix) {
        // Walks path.types, where 1 is move, 2 is line, 3 is quadratic, 4 is cubic and 5 is close.
        // Each point is transformed into device space and appended to segment, and a subpath is
        // pushed into contours whenever a move, a close or the end of the path finishes it.
        int i, points;
        int opcode;
        PointPath polygon = null;

        // Clears the scratch points so that no earlier call leaves values in them.
        scratchA.y = scratchA.x = 0;
        scratchB.y = scratchB.x = 0;
        scratchC.y = scratchC.x = 0;
        scratchE.y = scratchE.x = 0;

        // contours holds only this path's subpaths; closeContours and buildOutline both read it
        // afterwards.
        contours.clear();

        points = path.numPoints();

        i = 0;
        while( i < points ) {
            opcode = path.types[i];
            switch( opcode ) {
                case 1:     // move to
                    // A move ends the current subpath: it is kept only if hasEnoughPoints accepts
                    // it, and then segment is cleared for the new one.
                    if( hasEnoughPoints(polygon) ) {
                        contours.addPath(polygon.xs, polygon.ys, polygon.count);
                    }
                    segment.clear();
                    polygon = segment;

                    scratchA.x = path.xcoords[i];
                    scratchA.y = path.ycoords[i];
                    matrix.transformToDev(scratchA, scratchB);

                    polygon.add(scratchB.x, scratchB.y);
                    i++;
                    break;

                case 2:     // line to
                    // A line or curve without a preceding move, or right after a close, starts a
                    // new, empty polygon rather than failing.
                    if( polygon == null ) {
                        segment.clear();
                        polygon = segment;
                    }

                    scratchA.x = path.xcoords[i];
                    scratchA.y = path.ycoords[i];
                    matrix.transformToDev(scratchA, scratchB);

                    polygon.add(scratchB.x, scratchB.y);
                    i++;
                    break;

                case 3:     // quadratic curve
                    if( polygon == null ) {
                        segment.clear();
                        polygon = segment;
                    }

                    // A curve starts at the previous stored point (i-1). A quadratic therefore
                    // reads indices i-1 through i+1, and this requires a point before it.
                    scratchA.x = path.xcoords[i-1];
                    scratchA.y = path.ycoords[i-1];
                    matrix.transformToDev(scratchA, scratchB);

                    scratchA.x = path.xcoords[i];
                    scratchA.y = path.ycoords[i];
                    matrix.transformToDev(scratchA, scratchC);

                    scratchA.x = path.xcoords[i+1];
                    scratchA.y = path.ycoords[i+1];
                    matrix.transformToDev(scratchA, scratchE);

                    // Shifting by 16 turns the device coordinates into 16.16 fixed point for the
                    // flattener, which appends its chord points straight to segment (the same
                    // object as polygon).
                    flattenQuad(scratchB.x<<16, scratchB.y<<16,
                                scratchC.x<<16, scratchC.y<<16,
                                scratchE.x<<16, scratchE.y<<16,
                                flattenDepth);
                    // Skips the control point and the end point that this quadratic consumed.
                    i += 2;
                    break;

                case 4:     // cubic curve
                    if( polygon == null ) {
                        segment.clear();
                        polygon = segment;
                    }

                    scratchA.x = path.xcoords[i-1];
                    scratchA.y = path.ycoords[i-1];
                    matrix.transformToDev(scratchA, scratchB);

                    scratchA.x = path.xcoords[i];
                    scratchA.y = path.ycoords[i];
                    matrix.transformToDev(scratchA, scratchC);

                    scratchA.x = path.xcoords[i+1];
                    scratchA.y = path.ycoords[i+1];
                    matrix.transformToDev(scratchA, scratchD);

                    scratchA.x = path.xcoords[i+2];
                    scratchA.y = path.ycoords[i+2];
                    matrix.transformToDev(scratchA, scratchE);

                    flattenCubic(scratchB.x<<16, scratchB.y<<16,
                                 scratchC.x<<16, scratchC.y<<16,
                                 scratchD.x<<16, scratchD.y<<16,
                                 scratchE.x<<16, scratchE.y<<16,
                                 flattenDepth);
                    // A cubic consumes two control points and an end point.
                    i += 3;
                    break;

                case 5:     // close
                    // polygon is null after an earlier close or before any drawing, so a repeated
                    // close is harmless.
                    if (polygon != null) {
                        polygon.close();
                    }
                    if( hasEnoughPoints(polygon) ) {
                        contours.addPath(polygon.xs, polygon.ys, polygon.count);
                    }
                    // Clearing polygon means the next line or curve opens a fresh segment instead
                    // of extending the closed one.
                    polygon = null;
                    i++;
                    break;

                default:    // Not currently supported.
                    i++;
                    break;
            }
        }
        // Flushes a final subpath that was never closed or followed by a move.
        if( hasEnoughPoints(polygon) ) {
            contours.addPath(polygon.xs, polygon.ys, polygon.count);
        }
    }

    /**
     * Adds the filled outline of every contour to fillEdges and closes any contour that is not
     * already closed.
     */
    void closeContours() {
        int i, j;

        // Works on contours directly, so it needs flattenPath to have run first; the edges are
        // sent to fillEdges.
        for( i = 0; i < contours.pathCount; i++ ) {

            int start = contours.pathStart[i];
            int maxindex = start + contours.pathLength[i];

            // Draw the outline of the path.
            for( j = start; j < maxindex-1; j++ ) {
                // One edge per consecutive pair of points. Zero-height pairs, such as duplicated
                // curve start points, are dropped inside addEdge.
                addEdge(contours.xs[j], contours.ys[j],
                        contours.xs[j+1], contours.ys[j+1],
                        false);
            }
    
            // implicitly close if not already closed
            if( !contours.isClosed(i) ) {
                addEdge(contours.xs[maxindex-1], contours.ys[maxindex-1],
                        contours.xs[start], contours.ys[start],
                        false);
            }
        }
    }

    /**
     * Build the edges describing the outline of the stroked path.
     */
    void buildOutline() {

        // Starts from the flattened contours; dashing may swap in dashedContours below.
        source = contours;

        // Clamp the miter limit to at least one.
        if( miterLimit <= (1<<16) ) {
            miterLimit = (1<<16);
            miterCutoff = 0;
        } else {
            // Calculate the cut-off for the unit directions' dot product from the miter limit.
            miterCutoff = TinyUtil.div(2*(1<<16), TinyUtil.mul(miterLimit,miterLimit)) -
                         (1<<16);
        }

        // Round caps or round joins need the flattened circle.
        if( capStyle == 2 || joinStyle == 2 ) {
            // The circle has to exist before strokeContour calls reverseCircleAt for caps or
            // joins, and it is sized from halfWidth.
            buildCircle();
        }
        // A stroke thinner than one unit on both axes is dropped here, before dashing or
        // outlining, and no stroke edges are added.
        if( halfWidth.x < (1<<16) && halfWidth.y < (1<<16) ) {
            return;
        }
        if( isDashed() ) {
            int dash;

            // Each contour is cut separately; the count is read before the loop, and every cut
            // appends to dashedContours.
            dashedContours.clear();
            dash = source.pathCount;

            outline.clear();

            for( int i = 0; i < dash; i++ ) {
                dashContour(i);
            }
            // From here on, strokeContour reads only the drawn dashes.
            source = dashedContours;
        }

        int i, count;

        int contour;

        count = source.pathCount;

        // Each strokeContour call appends its own quads, joins and caps to outline.
        outline.clear();
        for( contour = 0; contour < count; contour++ ) {
            strokeContour(contour);
        }

        // Every outline path becomes a chain of edges between consecutive points; the paths close
        // themselves, because the quads repeat their first point and the circles come from closed
        // flattening.
        for( i = 0; i < outline.pathCount; i++ ) {

            int start = outline.pathStart[i];
            int length = outline.pathLength[i];
            int end = start + length;

            for( int j = start; j < end-1; j++ ) {
                addEdge(outline.xs[j], outline.ys[j], outline.xs[j+1], outline.ys[j+1], true);
            }
        }
    }


    /**
     * Sums the pattern from the end. A negative length drops dashing at once, and so does a total
     * of zero or less, for example {0, 0}; in both cases dashArray is set to null, so later calls
     * see no pattern at all.
     */
    private boolean isDashed() {
        int len;
        int max;

        max = 0;
        if( dashArray != null ) {
            for( len = dashArray.length; len-- > 0; ) {
                if( dashArray[len] >= 0 ) {
                    max += dashArray[len];
                } else {
                    dashArray = null;
                    break;
                }
            }
            if( max <= 0 ) {
                dashArray = null;
            }
        }
        return dashArray != null;
    }

    private boolean hasEnoughPoints(PointPath p) {
        // A closed polygon needs three points to enclose anything; an open one needs two to form a
        // line.
        return p != null && p.count >= 2 && (!p.isClosed() || p.count >= 3);
    }

    private void dashContour(int contour) {

        int drawing;
        int dashIndex;
        int firstDash, len;

        int i, j, k;
        int x,y, ix,iy, dx,dy, d,t;

        // Index of the first dash this contour produces, kept so that the wraparound join below
        // touches only this contour's dashes.
        firstDash = dashedContours.pathCount;

        // A private copy of the contour with one spare slot, which is read point by point while it
        // is being cut.
        PointPath contour1 = new PointPath(0);
        // joinSegment is reused as the buffer for the dash under construction.
        PointPath contour2 = joinSegment;

        len = source.pathLength[contour];
        contour1.xs = new int[len+1];
        contour1.ys = new int[len+1];

        System.arraycopy(source.xs, source.pathStart[contour], contour1.xs, 0, len);
        System.arraycopy(source.ys, source.pathStart[contour], contour1.ys, 0, len);

        contour1.count = len;

        len = dashArray.length;

        i = dashIndex = 0;
        // drawing flips at every pattern step. 1 means the current piece is drawn and 0 means it is
        // a gap; the pattern always starts with a drawn piece.
        drawing = 1;

        // Find the on/off pair the dash phase falls in.
        while( i != dashPhase ) {
            // Example: with dashArray {10, 5} and dashPhase 12, the walk passes the first dash (i
            // becomes 10, drawing becomes 0) and stops in the gap, so d = 10 + 5 - 12 = 3 units of
            // gap remain. A negative phase stops at once and lengthens the first dash by its size.
            if( i + dashArray[dashIndex] > dashPhase ) {
                break;
            }
            i += dashArray[dashIndex];
            dashIndex++;
            if( dashIndex == len ) {
                dashIndex = 0;
            }
            drawing ^= 1;
        }
        // Work out how much space is left in the initial on/off pair.
        d = i + dashArray[dashIndex] - dashPhase;

        if( contour1.count > 1 ) {
            x = contour1.xs[0];
            y = contour1.ys[0];

            // Cut the contour into dashes.
            j = 1;
            // Each pass of this loop builds one dash or one gap, starting at the current cut point
            // (x, y), and alternates between the two.
            while( j < contour1.count ) {
                contour2.clear();

                // Add the first point.
                contour2.add(x, y);

                // Consumes whole source segments while the remaining length d covers them, and
                // cuts the segment that d ends in.
                while( d > 0 && j < contour1.count ) {
                    ix = contour1.xs[j];
                    iy = contour1.ys[j];
                    dx = ix - x;
                    dy = iy - y;
                    // Segment length in 16.16 fixed point. A zero length, from duplicate points,
                    // becomes 2 so that the division below cannot divide by zero, and the step
                    // still advances j.
                    k = TinyUtil.hypot(dx<<16,dy<<16);
                    if( k == 0 ) {
                        k = 2;
                    }
                    if( k <= d ) {
                        x = ix;
                        y = iy;
                        // Add the next point.
                        contour2.add(x, y);
                        d -= k;
                        j++;
                    } else {
                        // t is the fraction of the segment that d covers, so the cut point lies
                        // that far along (dx, dy).
                        t = TinyUtil.div(d,k);
                        x += TinyUtil.round(TinyUtil.mul(dx<<16,t));
                        y += TinyUtil.round(TinyUtil.mul(dy<<16,t));
                        // Add the next point.
                        contour2.add(x, y);
                        d = 0;
                    }
                }

                // If the dash has only one point and the caps are not
                // butt, extend it to a short line to be able to cap it
                if (capStyle != 1 && contour2.count == 1) {
                    // Chooses a neighbour for the direction of the extension: the next unconsumed
                    // point, or at the contour's end the last point, falling back to the one
                    // before it when the last point equals the cut point.
                    if (j < contour1.count) {
                        dx = contour1.xs[j];
                        dy = contour1.ys[j];
                    } else {
                        dx = contour1.xs[j - 1];
                        dy = contour1.ys[j - 1];
                        if (x == dx && y == dy && j > 1) {
                            dx = contour1.xs[j - 2];
                            dy = contour1.ys[j - 2];
                        }
                    }
                    dx -= x;
                    dy -= y;
                    if (dx != 0 || dy != 0) {
                        // Dividing both components by the larger one fixes the dominant axis to
                        // the same step length in every direction, while keeping the direction
                        // toward the neighbour.
                        int adx = TinyUtil.abs(dx);
                        int ady = TinyUtil.abs(dy);
                        adx = (adx < ady) ? ady : adx;
                        dx = TinyUtil.round(TinyUtil.div(dx << 13, adx));
                        dy = TinyUtil.round(TinyUtil.div(dy << 13, adx));
                        contour2.add(x + dx, y + dy);
                    }
                }

                // Copy an "on" dash to the dashed contour list.
                if( drawing != 0 ) {
                    // Gaps are built but never stored, so only drawn pieces reach the stroker.
                    dashedContours.addPath(contour2.xs, contour2.ys, contour2.count);
                }

                dashIndex++;
                if( dashIndex == len ) {
                    dashIndex = 0;
                }

                // Every piece after the first starts with the full pattern length; only the first
                // is shortened by the phase.
                d = dashArray[dashIndex];
                drawing ^= 1;

            }
        } else if( drawing != 0 ) {
            // A one-point contour is kept whole when the phase starts in a drawn piece, so that
            // strokeContour can still give it a round dot.
            dashedContours.addPath(contour1.xs, contour1.ys, contour1.count);
        }

        // If the contour was closed, join the last dash with the first one.
        if( dashedContours.pathCount - firstDash > 1) {
            // When the last stored dash ends exactly where the first dash starts, the contour
            // closes inside a dash. Those two dashes are merged into one, so the join at the start
            // point is stroked instead of being capped twice.
            int first = dashedContours.pathStart[firstDash];
            int last = dashedContours.usedLength - 1;
            if( dashedContours.xs[first] == dashedContours.xs[last] &&
                dashedContours.ys[first] == dashedContours.ys[last] ) {
                // The first dash's own start point is skipped, because it duplicates the last
                // dash's end point.
                for( i = first + 1; i < first + dashedContours.pathLength[firstDash]; i++ ) {
                    dashedContours.addPoint(dashedContours.xs[i], dashedContours.ys[i]);
                }
                dashedContours.removePath(firstDash);
            }
        }
    }

    private void strokeContour(int contour) {
        // Copies one source contour into segment, removes repeated points, detects closure, then
        // emits a quad for each segment plus the caps and joins into outline. At each step x0/y0
        // to x1/y1 is the current segment and dx1/dy1 is its unit direction.
        PointPath segment = this.segment;
        int i, len, src_len;
        int xs[], ys[];
        boolean closed = false;
        int length;
        int x0, y0, x1, y1, x2, y2;
        int dx0, dy0, dx1, dy1;
        int ax, ay, k;
        int ix1, iy1, ix2, iy2;

        len = source.pathLength[contour];
        // There is one spare slot so that a closed contour can repeat its second point after its
        // end.
        xs = segment.xs = new int[len+1];
        ys = segment.ys = new int[len+1];

        System.arraycopy(source.xs, source.pathStart[contour], xs, 0, len);
        System.arraycopy(source.ys, source.pathStart[contour], ys, 0, len);

        // Drop consecutive duplicate points.
        length = 0;
        // Compacts the points in place, so length ends as the index of the last kept point; for
        // example (0,0), (0,0), (5,0) becomes (0,0), (5,0) with length 1.
        for( i = 1; i < len; i++ ) {
            if( xs[length] != xs[i] || ys[length] != ys[i] ) {
                if( i != ++length ) {
                    xs[length] = xs[i];
                    ys[length] = ys[i];
                }
            }
        }

        // Example: the square (0,0), (10,0), (10,10), (0,10), (0,0) is closed. Its second point is
        // copied after the end, so the last segment also gets a join at the start vertex, and no
        // caps are drawn.
        if( length > 0 && xs[length] == xs[0] && ys[length] == ys[0] ) {
            closed = true;
            xs[length+1] = xs[1];
            ys[length+1] = ys[1];
        }

        // From here, length counts the points rather than indexing the last one.
        length++;

        // Nothing to stroke.
        if( length == 0 ) {
            return;
        }

        // If there's only one point, a stroke painted with a round brush needs to be rendered.
        if( length == 1 ) {
            // A lone point is drawn only as a round dot; butt and square caps have no direction to
            // extend, so nothing is drawn.
            if( capStyle == 2 ) {
                reverseCircleAt(xs[0], ys[0]);
                outline.addPath(reverseSegment.xs, reverseSegment.ys, reverseSegment.count);
            }
            return;
        }

        x0 = xs[0];
        y0 = ys[0];

        x1 = xs[1];
        y1 = ys[1];

        dx0 = (x1-x0);
        dy0 = (y1-y0);

        // Zero is replaced by 2 so that the division into a unit direction cannot divide by zero.
        src_len = TinyUtil.hypot(dx0<<16,dy0<<16);
        if( src_len == 0 ) {
            src_len = 2;
        }

        // Unit direction of the segment.
        dx1 = TinyUtil.div(dx0<<16,src_len);
        dy1 = TinyUtil.div(dy0<<16,src_len);

        // Offsets of the stroke edges from the centre line.
        ix1 = TinyUtil.round(TinyUtil.mul(halfWidth.x, dy1));
        // (-ix1, +iy1) is the perpendicular offset to one side of the centre line and (+ix1, -iy1)
        // the offset to the other, scaled separately by the x and y half widths.
        iy1 = TinyUtil.round(TinyUtil.mul(halfWidth.y, dx1));

        // A square cap moves the start point back along the direction by the half width, so the
        // first quad covers the cap.
        if( closed == false ) {
            switch( capStyle ) {
                case 2:     // round cap

                    reverseCircleAt(x0, y0);
                    outline.addPath(reverseSegment.xs, reverseSegment.ys, reverseSegment.count);
                    break;
                case 3:     // square cap
                    ix2 = TinyUtil.round(TinyUtil.mul(halfWidth.x, dx1));
                    iy2 = TinyUtil.round(TinyUtil.mul(halfWidth.y, dy1));
                    x0 -= ix2;
                    y0 -= iy2;
                    break;
            }
        }
        i = 1;

        // Iteration i strokes the segment that ends at point i; x1/y1 is always point i.
        while( i < length ) {
            // A closed path gets no end cap.
            if( (i == length-1) && (closed == false) ) {

                switch( capStyle ) {
                    case 2:     // round cap
                        reverseCircleAt(x1, y1);
                        outline.addPath(reverseSegment.xs, reverseSegment.ys, reverseSegment.count);
                        break;
                    case 3:     // square cap
                        ix2 = TinyUtil.round(TinyUtil.mul(halfWidth.x, dx1));
                        iy2 = TinyUtil.round(TinyUtil.mul(halfWidth.y, dy1));
                        x1 += ix2;
                        y1 += iy2;
                        break;
                }
            }

            // The quad runs down one side of the segment and back along the other, and repeats its
            // first corner so that it forms a closed polygon.
            outerX[4] = outerX[0] = x0 - ix1;
            outerY[4] = outerY[0] = y0 + iy1;
            outerX[1] = x1 - ix1;
            outerY[1] = y1 + iy1;
            outerX[2] = x1 + ix1;
            outerY[2] = y1 - iy1;
            outerX[3] = x0 + ix1;
            outerY[3] = y0 - iy1;

            outline.appendPath(outerX, outerY, 5, 7);

            // An open contour's last segment has no following segment to join to; a closed contour
            // joins back to its second point.
            if( i != length-1 || closed ) {

                // Next segment's unit direction (ax, ay) and offsets (ix2, iy2), computed in the
                // same way as for the current segment.
                x2 = xs[i+1];
                y2 = ys[i+1];
                dx0 = x2-x1;
                dy0 = y2-y1;
                src_len = TinyUtil.hypot(dx0<<16, dy0<<16);
                if( src_len == 0 ) {
                    src_len = 2;
                }
                ax  = TinyUtil.div(dx0<<16,src_len);
                ay  = TinyUtil.div(dy0<<16,src_len);
                ix2 = TinyUtil.round(TinyUtil.mul(halfWidth.x, ay));
                iy2 = TinyUtil.round(TinyUtil.mul(halfWidth.y, ax));

                // Collinear segments in the same direction need no join, because their quads
                // already meet edge to edge.
                if( ax != dx1 || ay != dy1 ) {
                    int cv, dot;

                    // Cross product of the current and next unit directions; its sign tells which
                    // way the contour turns, and so which side of the corner needs filling.
                    cv = TinyUtil.mul(ay, dx1) - TinyUtil.mul(ax, dy1);

                    switch( joinStyle ) {
                        case 2:     // round join
                            reverseCircleAt(x1, y1);
                            outline.addPath(reverseSegment.xs, reverseSegment.ys, reverseSegment.count);
                            break;
                        case 1:     // miter join

                            // Check if it exceeds the miter limit
                            dot = TinyUtil.mul(ax, dx1) + TinyUtil.mul(ay, dy1);
                            // With miterCutoff 0 (a miter limit of one or less), a miter is drawn
                            // only while the unit directions' dot product is not negative, meaning
                            // turns of up to 90 degrees; sharper turns fall through to a bevel.
                            if( dot >= miterCutoff ) {

                                // The sum of the two directions is divided into the gap between
                                // the offset corners, and the larger component is used below for
                                // precision; a zero sum is replaced by 2 so that nothing divides
                                // by zero.
                                int dxm = ax + dx1;
                                if (dxm == 0) {
                                    dxm = 2;
                                }
                                int dym = ay + dy1;
                                if (dym == 0) {
                                    dym = 2;
                                }
                                if(cv < 0) {
                                    // Concave join.
                                    edgeX[0] = x1 - ix2;
                                    edgeY[0] = y1 + iy2;
                                    edgeX[1] = x1;
                                    edgeY[1] = y1;
                                    if (Math.abs(dxm) >= Math.abs(dym)) {
                                        // If P is the current quad's corner and Q the next
                                        // segment's matching corner, the miter tip is P + k*d1 = Q
                                        // - k*a, so k = (Q - P) / (a + d1), taken on one axis.
                                        k = TinyUtil.div((edgeX[0] - outerX[1])<<16, dxm);
                                    } else {
                                        k  = TinyUtil.div((edgeY[0] - outerY[1])<<16, dym);
                                    }
                                    // Slides the quad's corner out to the miter tip and writes it
                                    // back into the appended outline, so the quad and the join
                                    // triangle together reach the point.
                                    outerX[1] += TinyUtil.round(TinyUtil.mul(k, dx1));
                                    outerY[1] += TinyUtil.round(TinyUtil.mul(k, dy1));
                                    outline.setPoint( 1, outerX[1], outerY[1]);
                                    outline.insertPoints(1, edgeX, edgeY, 2);
                                } else {
                                    // Convex join.
                                    edgeX[0] = x1;
                                    // The same construction on the other side, using corner 2 of
                                    // the quad and the next segment's corner on that side.
                                    edgeY[0] = y1;
                                    edgeX[1] = x1 + ix2;
                                    edgeY[1] = y1 - iy2;
                                    if (Math.abs(dxm) >= Math.abs(dym)) {
                                        k = TinyUtil.div((edgeX[1] - outerX[2])<<16, dxm);
                                    } else {
                                        k = TinyUtil.div((edgeY[1] - outerY[2])<<16, dym);
                                    }
                                    outerX[2] += TinyUtil.round(TinyUtil.mul(k, dx1));
                                    outerY[2] += TinyUtil.round(TinyUtil.mul(k, dy1));
                                    outline.setPoint(2, outerX[2], outerY[2]);
                                    outline.insertPoints(1, edgeX, edgeY, 2);
                                }
                                break;
                            }
                            // Past the miter limit a bevel join is drawn.
                        default:    // bevel join
                            // The triangle of the vertex and the next segment's offset corner on
                            // the turning side, closed by the quad's corner, fills the notch with
                            // a flat bevel.
                            if( cv < 0 ) {
                                edgeX[0] = x1 - ix2;
                                edgeY[0] = y1 + iy2;
                                edgeX[1] = x1;
                                edgeY[1] = y1;
                                
                            } else {
                                edgeX[0] = x1;
                                edgeY[0] = y1;
                                edgeX[1] = x1 + ix2;
                                edgeY[1] = y1 - iy2;
                            }
                            outline.insertPoints(1, edgeX, edgeY, 2);
                            break;
                    }
                }

                // The next segment becomes current, reusing the direction and offsets already
                // computed, so each vertex is measured only once.
                x0 = x1;
                y0 = y1;

                x1 = x2;
                y1 = y2;

                dx1 = ax;
                dy1 = ay;

                ix1 = ix2;
                iy1 = iy2;

            }
            i++;
        }
    }

    private void buildCircle() {

        int x, y, max_dimension;

        PointPath pc;
        TinyPath path;

        // Use the maximum of the half width dimensions.
        max_dimension = Math.max((halfWidth.x + (1<<15)) >> 16, (halfWidth.y + (1<<15)) >> 16);

        // The radius is the larger half width, rounded: for example, a half width of 3.5 (229376)
        // gives (229376 + 32768) >> 16 = 4, so the box runs from -4 to 4.
        x = 0 - max_dimension;
        y = 0 - max_dimension;

        // Create a circle so that it is flattened according to the max dimension.
        int i, points;
        int opcode;

        // The oval is flattened like any path: move and line points go in directly, and cubic
        // points are shifted into 16.16 fixed point for flattenCubic.
        path = TinyPath.ovalToPath(x, y, max_dimension<<1, max_dimension<<1);

        pc = null;

        scratchB.x = scratchB.y = 0;

        points = path.numPoints();

        for( i = 0; i < points; ) {

            opcode = path.types[i];
            switch( opcode ) {
                case 1:     // move to

                    // segment is used as scratch here. buildOutline calls this after flattenPath
                    // has handed its polygons to contours.
                    segment.clear();
                    pc = segment;

                    scratchB.x = path.xcoords[i];
                    scratchB.y = path.ycoords[i];

                    pc.add(scratchB.x, scratchB.y);
                    i++;
                    break;

                case 2:     // line to

                    scratchB.x = path.xcoords[i];
                    scratchB.y = path.ycoords[i];

                    pc.add(scratchB.x, scratchB.y);
                    i++;
                    break;

                case 4:     // cubic curve

                    // Curves start at the previous point, the same convention that flattenPath
                    // uses.
                    flattenCubic(path.xcoords[i-1]<<16, path.ycoords[i-1]<<16,
                                 path.xcoords[i]<<16, path.ycoords[i]<<16,
                                 path.xcoords[i+1]<<16, path.ycoords[i+1]<<16,
                                 path.xcoords[i+2]<<16, path.ycoords[i+2]<<16, flattenDepth);
                    i += 3;
                    break;

                case 5:     // close
                    pc.close();
                    i++;
                    break;

                default:    // Not currently supported.
                    i++;
                    break;
            }
        }
        
        // Closes the circle even when the oval path ends without a close opcode.
        pc.close();
        
        // Keep the flattened circle and a buffer for its translated copies.
        circleSegment = new PointPath(segment.xs, segment.ys, segment.count, segment.count);
        // reverseSegment gets room for exactly one translated copy of the circle.
        reverseSegment = new PointPath(segment.count);
    }
    
    /**
     * Writes the circle's points in reverse order, moved to (x, y), so the copy runs the opposite
     * way from circleSegment; for a count of 4, output 0 is circle point 3 plus (x, y). Each call
     * overwrites the previous result.
     */
    private PointPath reverseCircleAt(int x, int y) {
        reverseSegment.count = circleSegment.count;
        for( int i = 0, j = reverseSegment.count - 1; i < reverseSegment.count; i++, j-- ) {
            reverseSegment.xs[ i ] = circleSegment.xs[ j ] + x;
            reverseSegment.ys[ i ] = circleSegment.ys[ j ] + y;
        }
        return reverseSegment;
    }

    /**
     * Recursively halves a cubic given in 16.16 fixed point and appends the end points of each
     * final chord to segment, with x truncated and y rounded to whole rows.
     */
    private final void flattenCubic(int x0,int y0,int x1,int y1,
            int x2,int y2,int x3,int y3,
            int depth) {
        // Adding 1<<15 before the shift rounds the end-point y values to the nearest row.
        int startPix = (y0 + (1<<15)) >> 16;
        int endPix = (y3 + (1<<15)) >> 16;
        int h = endPix - startPix;
        boolean needsSplit = false;

        // Recursion budget exhausted: the chord is emitted as it is, however long it is.
        if( depth == 1 ) {
            segment.add(x0>>16, startPix);
            segment.add(x3>>16, endPix);
            return;
        }

        // Short enough in both directions: emit the chord and stop splitting.
        if( TinyUtil.abs(h) <= 8 ) {
            // A piece at most 8 rows tall and at most 8 units (1<<19) wide is emitted as one
            // chord; a piece that spans no row emits nothing, since it would give only a
            // horizontal edge.
            if( TinyUtil.abs(x0-x3) <= (1<<19) ) {
                if( h != 0 ) {
                    segment.add(x0>>16, startPix);
                    segment.add(x3>>16, endPix);
                }
                return;
            }
            // Only too wide: halves that span no scan line are skipped.
            needsSplit = true;
        }

        // Split the curve in the middle.
        int x00 = x0;
        int y00 = y0;
        int x30 = x3;
        int y30 = y3;

        // de Casteljau split at t = 1/2: xm/ym is the point on the curve, and each half keeps its
        // own two control points; the halvings truncate toward zero.
        int x12 = (x1+x2)/2;
        int y12 = (y1+y2)/2;
        int x23 = (x2+x3)/2;
        int y23 = (y2+y3)/2;
        int x01 = (x0+x1)/2;
        int y01 = (y0+y1)/2;
        int x012 = (x01+x12)/2;
        int y012 = (y01+y12)/2;
        int x123 = (x12+x23)/2;
        int y123 = (y12+y23)/2;
        int xm = (x012+x123)/2;
        int ym = (y012+y123)/2;

        if( needsSplit ) {
            int y1Pix = (ym + (1<<15))/(1<<16);
            // A half whose ends share a scan line can still bulge across others through its
            // control points, so their rows count too.
            int h1 = (y1Pix - startPix) | (TinyUtil.round(y01) - startPix)
                    | (TinyUtil.round(y012) - startPix);
            int h2;

            // h1 is zero only when the midpoint row and both control-point rows all equal the
            // start row; a nonzero difference in any term keeps the OR nonzero.
            if( h1 != 0 ) {
                flattenCubic(x00, y00, x01,y01, x012,y012, xm,ym, depth - 1);
            }

            h2 = (y30 - ym) | (TinyUtil.round(y123) - endPix) | (TinyUtil.round(y23) - endPix);

            if( h2 != 0 ) {
                flattenCubic(xm, ym, x123,y123, x23,y23, x30, y30, depth - 1);
            }

            // If neither half was flattened, write the end points.
            if( h1 == 0 && h2 == 0 ) {
                segment.add(x00>>16, startPix);
                segment.add(x30>>16, endPix);
            }
        } else {
            // Too tall or wide on both counts: both halves are always flattened.
            flattenCubic(x00, y00, x01,y01, x012,y012, xm,ym, depth - 1);
            flattenCubic(xm, ym, x123,y123, x23,y23, x30, y30, depth - 1);
        }
    }

    /**
     * The same scheme as flattenCubic for a quadratic, with one control point.
     */
    private final void flattenQuad(int x0,int y0,int x1,int y1,int x2,int y2,int depth) {
        int startPix = (y0 + (1<<15)) / (1<<16);
        int endPix = (y2 + (1<<15)) / (1<<16);
        int h = endPix - startPix;
        boolean needsSplit = false;

        if( depth == 1 ) {
            segment.add(x0>>16, startPix);
            segment.add(x2>>16, endPix);
            return;
        }

        // Short enough in both directions: emit the chord and stop splitting.
        if( TinyUtil.abs(h) <= 8 ) {
            if( TinyUtil.abs(x0-x2) <= (1<<19) ) {
                if( h != 0 ) {
                    segment.add(x0>>16, startPix);
                    segment.add(x2>>16, endPix);
                }
                return;
            }
            // Only too wide: halves that span no scan line are skipped.
            needsSplit = true;
        }

        // Split the curve in the middle.
        int x00 = x0;
        int y00 = y0;
        int x30 = x2;
        int y30 = y2;

        // Quadratic de Casteljau split at t = 1/2: (x01, y01) and (x12, y12) become the control
        // points of the two halves, and (xm, ym) is the shared point on the curve.
        int x12 = (x1+x2)/2;
        int y12 = (y1+y2)/2;
        int x01 = (x0+x1)/2;
        int y01 = (y0+y1)/2;
        int xm = (x12+x01)/2;
        int ym = (y12+y01)/2;

        if( needsSplit ) {
            int y1Pix = (ym + (1<<15))/(1<<16);
            // Unlike the cubic case, only the midpoint row is compared with the start row.
            int h1 = y1Pix - startPix;
            int h2;

            if( h1 != 0 ) {
                flattenQuad(x00, y00, x01,y01, xm,ym, depth - 1);
            }

            h2 = y30 - ym;
            if( h2 != 0 ) {
                flattenQuad(xm,ym, x12,y12, x30,y30, depth - 1);
            }

            // If neither half was flattened, write the end points.
            if( h1 == 0 && h2 == 0 ) {
                segment.add(x00>>16, startPix);
                segment.add(x30>>16, endPix);
            }
        } else {
            flattenQuad(x00, y00, x01, y01, xm, ym, depth - 1);
            flattenQuad(xm, ym, x12, y12, x30, y30, depth - 1);
        }
    }

    /**
     * Converts a line into an edge that runs downward in y, so that scanning can assume yStart <=
     * yEnd.
     */
    private void addEdge(int x1, int y1, int x2, int y2, boolean stroke) {
        Edge e = Edge.acquire();
        // winding records the original direction: +1 for a line drawn downward or level, -1 for
        // one drawn upward and then flipped.
        if( y1 <= y2 ) {
            e.xStart = x1;
            e.yStart = y1;
            e.xEnd = x2;
            e.yEnd = y2;
            e.winding = +1;
        } else {
            e.xStart = x2;
            e.yStart = y2;
            e.xEnd = x1;
            e.yEnd = y1;
            e.winding = -1;
        }
        // A horizontal edge crosses no scan line; the acquired edge is linked into neither list.
        if( e.yStart == e.yEnd ) {
            return; // no pixels are spanned, skip the edge.
        }
        // Prepending keeps insertion constant-time; stroke edges and fill edges go to separate
        // lists.
        if (stroke) {
            e.next = strokeEdges;
            strokeEdges = e;
        } else {
            e.next = fillEdges;
            fillEdges = e;
        }
    }

}
